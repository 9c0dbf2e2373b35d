// Stand-in for the older chart library generation's value formatter (the charting library is not
// served, see README): turns a value into its label. Used by ProfileActivity.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
