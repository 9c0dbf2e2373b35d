// Stand-in for the chart library's radar chart data (the charting library is not served, see README).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarData extends ChartData<IRadarDataSet> {
    public RadarData(List<String> xVals, List<? extends IRadarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
