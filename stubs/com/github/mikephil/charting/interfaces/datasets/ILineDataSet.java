// Stand-in for the chart library's line data set type (the charting library is not served, see README).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {
    int getCircleColor();
    boolean isDrawHighlightIndicatorsEnabled();
}
