/*
 * Blends two colors channel by channel, with the fraction given as a percentage from 0 to 100.
 * setStartColor and setEndColor must both be called before getInterpolatedColor, or the arrays are
 * null. The result is always opaque because of Color.rgb, so any alpha is dropped.
 */
package com.talvefen.liferpgmissions;

import android.graphics.Color;

public class ColorInterpolator {

    private float[] mStartColor;
    private float[] mEndColor;

    private float[] decomposeRGB(int color) {

        return new float[] { Color.red(color), Color.green(color),
                Color.blue(color) };
    }

    public void setStartColor(int color) {

        mStartColor = decomposeRGB(color);
    }

    public void setEndColor(int color) {

        mEndColor = decomposeRGB(color);
    }

    public int getInterpolatedColor(float fraction) {

        return interpolateRGB(mStartColor, mEndColor, fraction);
    }

    public int interpolateRGB(float[] startColor, float[] endColor, float fraction) {

        float sr = startColor[0], sg = startColor[1], sb = startColor[2], er = endColor[0], eg = endColor[1], eb = endColor[2];

        // The percentage becomes a 0–1 factor: a start red of 200, an end red of 100 and a
        // fraction of 25 give 0.25, a difference of -100, and a red of 200 - 25 = 175.
        fraction /= 100;

        // The differences are truncated to int before they are scaled.
        int sRed = (int) (er - sr);
        int sGreen = (int) (eg - sg);
        int sBlue = (int) (eb - sb);

        int interpolatedRed = (int) (sr + sRed * fraction);
        int interpolatedGreen = (int) (sg + sGreen * fraction);
        int interpolatedBlue = (int) (sb + sBlue * fraction);

        return Color.rgb(interpolatedRed, interpolatedGreen, interpolatedBlue);
    }
}
