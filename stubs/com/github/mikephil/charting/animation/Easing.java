// Stand-in for the chart library's easing options (the charting library is not served, see README):
// only names the easing a chart animation is asked for; the stand-in charts draw at once.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
