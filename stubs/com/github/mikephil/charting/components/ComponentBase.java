// Stand-in for the chart library's chart part settings (the charting library is not served, see
// README): whether a part (axis, legend) is drawn, its text colour and horizontal offset.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {
    private boolean mEnabled = true;
    private int mTextColor = Color.DKGRAY;
    private float mXOffset = 5f;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setXOffset(float xOffset) { mXOffset = xOffset; }
    public float getXOffset() { return mXOffset; }
}
