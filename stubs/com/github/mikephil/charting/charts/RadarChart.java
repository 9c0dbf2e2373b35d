// Stand-in for the chart library's radar chart (the charting library is not served, see README): draws
// a web with one spoke per x label and each data set as a polygon whose corners sit at the values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

public class RadarChart extends Chart<RadarData> {
    private static final int WEB_RINGS = 4;
    /**
     * Never read while drawing: the scale runs from zero to the data maximum (at least 1), with
     * negative values at the centre, while the library's radar chart takes its scale from this y
     * axis.
     */
    private final YAxis mYAxis = new YAxis();
    private int mWebColor = Color.LTGRAY;
    private int mWebAlpha = 150;
    private float mWebLineWidth = 1f;
    private float mWebLineWidthInner = 0.5f;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() { return mYAxis; }
    public void setWebColor(int color) { mWebColor = color; }
    public void setWebAlpha(int alpha) { mWebAlpha = alpha; }
    public void setWebLineWidth(float width) { mWebLineWidth = width; }
    public void setWebLineWidthInner(float width) { mWebLineWidthInner = width; }
    /** The stand-in never rotates, so there is nothing to turn off. */
    public void setRotationEnabled(boolean enabled) { }

    private float pointX(float cx, float radius, int index, int count) {
        return cx + radius * (float) Math.cos(-Math.PI / 2 + 2 * Math.PI * index / count);
    }

    private float pointY(float cy, float radius, int index, int count) {
        return cy + radius * (float) Math.sin(-Math.PI / 2 + 2 * Math.PI * index / count);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) return;
        int count = Math.max(mData.getXVals().size(), 1);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - dp(56);
        float max = Math.max(mData.getYMax(), 1f);

        // The web: spokes and inner rings
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mWebColor);
        mPaint.setAlpha(mWebAlpha);
        mPaint.setStrokeWidth(dp(mWebLineWidth));
        for (int i = 0; i < count; i++) {
            canvas.drawLine(cx, cy, pointX(cx, radius, i, count), pointY(cy, radius, i, count), mPaint);
        }
        mPaint.setStrokeWidth(dp(mWebLineWidthInner));
        for (int ring = 1; ring <= WEB_RINGS; ring++) {
            float r = radius * ring / WEB_RINGS;
            for (int i = 0; i < count; i++) {
                canvas.drawLine(pointX(cx, r, i, count), pointY(cy, r, i, count),
                        pointX(cx, r, i + 1, count), pointY(cy, r, i + 1, count), mPaint);
            }
        }

        // Each data set as a polygon
        for (IRadarDataSet set : mData.getDataSets()) {
            Path path = new Path();
            boolean started = false;
            for (Entry e : set.getEntries()) {
                float r = radius * Math.max(e.getVal(), 0f) / max;
                float x = pointX(cx, r, e.getXIndex(), count), y = pointY(cy, r, e.getXIndex(), count);
                if (started) path.lineTo(x, y); else path.moveTo(x, y);
                started = true;
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                // Fixed at 85 whatever the data set asks for, whereas the library applies the data
                // set's own fill alpha, whose default is 85.
                mPaint.setAlpha(85);
                canvas.drawPath(path, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, mPaint);
            if (set.isDrawValuesEnabled()) {
                mTextPaint.setColor(set.getValueTextColor());
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                for (Entry e : set.getEntries()) {
                    float r = radius * Math.max(e.getVal(), 0f) / max;
                    canvas.drawText(String.valueOf(Math.round(e.getVal())),
                            pointX(cx, r, e.getXIndex(), count), pointY(cy, r, e.getXIndex(), count), mTextPaint);
                }
            }
        }

        // The x labels outside the web
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(dp(10));
            for (int i = 0; i < mData.getXVals().size(); i++) {
                canvas.drawText(mData.getXVals().get(i), pointX(cx, radius + dp(18), i, count),
                        pointY(cy, radius + dp(18), i, count) + dp(4), mTextPaint);
            }
        }
    }
}
