// Stand-in for the older chart library generation's x labels (the charting library is not served,
// see README): the same settings as the x axis under the older names. Used by ProfileActivity.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.XAxis;

public class XLabels extends XAxis {
    public enum XLabelPosition { TOP, BOTTOM }

    public void setPosition(XLabelPosition position) {
        setPosition(XAxisPosition.valueOf(position.name()));
    }
}
