// Stand-in for the chart library's data set (the charting library is not served, see README): the
// entries of one line or polygon, its label and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet implements IDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 1f;
    private boolean mDrawValues = true;
    private int mValueTextColor = Color.DKGRAY;
    private float mValueTextSize = 9f;

    public DataSet(List<Entry> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<Entry>();
        mLabel = label;
    }

    @Override public List<Entry> getEntries() { return mEntries; }
    public String getLabel() { return mLabel; }
    public void setColor(int color) { mColor = color; }
    @Override public int getColor() { return mColor; }
    public void setLineWidth(float width) { mLineWidth = width; }
    @Override public float getLineWidth() { return mLineWidth; }
    public void setDrawValues(boolean drawValues) { mDrawValues = drawValues; }
    @Override public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setValueTextColor(int color) { mValueTextColor = color; }
    @Override public int getValueTextColor() { return mValueTextColor; }
    /** Size in dp. */
    public void setValueTextSize(float size) { mValueTextSize = size; }
    @Override public float getValueTextSize() { return mValueTextSize; }
}
