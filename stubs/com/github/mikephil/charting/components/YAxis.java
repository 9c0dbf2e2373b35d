// Stand-in for the chart library's y axis (the charting library is not served, see README): the
// settings and label formatter the stand-in charts read when they draw the value labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends ComponentBase {
    private boolean mDrawLabels = true;
    private boolean mDrawAxisLine = true;
    private boolean mShowOnlyMinMax;
    private Float mAxisMinValue;
    private YAxisValueFormatter mValueFormatter;

    public void setDrawLabels(boolean drawLabels) { mDrawLabels = drawLabels; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public void setDrawAxisLine(boolean drawAxisLine) { mDrawAxisLine = drawAxisLine; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setShowOnlyMinMax(boolean showOnlyMinMax) { mShowOnlyMinMax = showOnlyMinMax; }
    public boolean isShowOnlyMinMaxEnabled() { return mShowOnlyMinMax; }
    public void setAxisMinValue(float min) { mAxisMinValue = min; }
    public void resetAxisMinValue() { mAxisMinValue = null; }

    /** The axis minimum that was set, else the lower of 0 and the data's minimum. */
    public float getAxisMin(float dataMin) { return mAxisMinValue != null ? mAxisMinValue : Math.min(0f, dataMin); }

    public void setValueFormatter(YAxisValueFormatter formatter) { mValueFormatter = formatter; }

    public String getFormattedLabel(float value) {
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value, this) : String.valueOf(Math.round(value));
    }
}
