// Stand-in for the chart library's highlight (the charting library is not served, see README): the
// x index and data set of the value a tap selected.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() { return mXIndex; }
    public int getDataSetIndex() { return mDataSetIndex; }
}
