// Stand-in for the chart library's line chart data (the charting library is not served, see README).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {
    public LineData(List<String> xVals, List<? extends ILineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
