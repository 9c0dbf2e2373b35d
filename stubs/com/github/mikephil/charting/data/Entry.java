// Stand-in for the chart library's data point (the charting library is not served, see README): a
// value at an x index (the index of its label).
package com.github.mikephil.charting.data;

public class Entry {
    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() { return mVal; }
    public int getXIndex() { return mXIndex; }
}
