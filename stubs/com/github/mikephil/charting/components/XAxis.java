// Stand-in for the chart library's x axis (the charting library is not served, see README): the
// settings the stand-in charts read when they draw the x labels and vertical grid lines.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private boolean mDrawLabels = true;
    private boolean mDrawGridLines = true;
    private boolean mAvoidFirstLastClipping;
    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mSpaceBetweenLabels = 0;

    public void setDrawLabels(boolean drawLabels) { mDrawLabels = drawLabels; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public void setDrawGridLines(boolean drawGridLines) { mDrawGridLines = drawGridLines; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setAvoidFirstLastClipping(boolean avoid) { mAvoidFirstLastClipping = avoid; }
    public boolean isAvoidFirstLastClippingEnabled() { return mAvoidFirstLastClipping; }
    public void setPosition(XAxisPosition position) { mPosition = position; }
    public XAxisPosition getPosition() { return mPosition; }
    /** Labels skipped between two drawn labels when they do not fit. */
    public void setSpaceBetweenLabels(int labels) { mSpaceBetweenLabels = labels; }
    public int getSpaceBetweenLabels() { return mSpaceBetweenLabels; }
}
