// Stand-in for the chart library's radar data set type (the charting library is not served, see README).
package com.github.mikephil.charting.interfaces.datasets;

public interface IRadarDataSet extends IDataSet {
    int getFillColor();
    boolean isDrawFilledEnabled();
}
