// Stand-in for the older chart library generation's y labels (the charting library is not served,
// see README): the same settings as the y axis under the older names. Used by ProfileActivity.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YLabels extends YAxis {
    public void setFormatter(final ValueFormatter formatter) {
        setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return formatter.getFormattedValue(value);
            }
        });
    }
}
