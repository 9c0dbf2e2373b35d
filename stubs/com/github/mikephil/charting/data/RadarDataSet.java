// Stand-in for the chart library's radar data set (the charting library is not served, see README).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet implements IRadarDataSet {
    private int mFillColor;
    private boolean mDrawFilled;

    public RadarDataSet(List<Entry> entries, String label) {
        super(entries, label);
        mFillColor = getColor();
    }

    public void setFillColor(int color) { mFillColor = color; }
    @Override public int getFillColor() { return mFillColor; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    @Override public boolean isDrawFilledEnabled() { return mDrawFilled; }
}
