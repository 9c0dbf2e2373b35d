// Stand-in for the chart library's data set view (the charting library is not served, see README):
// what the stand-in charts read from a data set when they draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet {
    List<Entry> getEntries();
    int getColor();
    float getLineWidth();
    boolean isDrawValuesEnabled();
    int getValueTextColor();
    float getValueTextSize();
}
