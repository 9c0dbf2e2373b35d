// Stand-in for the chart library's line data set (the charting library is not served, see README).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet implements ILineDataSet {
    private int mCircleColor;
    private boolean mDrawHighlightIndicators = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        mCircleColor = getColor();
    }

    public void setCircleColor(int color) { mCircleColor = color; }
    @Override public int getCircleColor() { return mCircleColor; }
    public void setDrawHighlightIndicators(boolean enabled) { mDrawHighlightIndicators = enabled; }
    @Override public boolean isDrawHighlightIndicatorsEnabled() { return mDrawHighlightIndicators; }
}
