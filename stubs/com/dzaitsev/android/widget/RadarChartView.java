// Stand-in for the radar chart view widget (com.dzaitsev.android.widget is not served, see README):
// a plain View that keeps the axes it is given (name -> value) and draws a web with one spoke per
// axis, the values as a filled polygon, and the axis names.
package com.dzaitsev.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a radar chart from the axes map. onDraw spaces n spokes evenly, clockwise from the top,
 * through x and y, and joins them in four rings. It scales each value against the largest value,
 * which is at least 1, and uses negative values as 0; the values form a polygon that is filled and
 * then outlined. Each axis name is written 20 dp past its spoke tip, and nothing is drawn while no
 * axes are set.
 */
public class RadarChartView extends View {
    private static final int RINGS = 4;
    private final Map<String, Float> mAxis = new LinkedHashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarChartView(Context context) {
        this(context, null);
    }

    public RadarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    /** Sets the axes in drawing order, clockwise from the top. */
    public void setAxis(Map<String, Float> axis) {
        mAxis.clear();
        mAxis.putAll(axis);
        invalidate();
    }

    public Map<String, Float> getAxis() {
        return mAxis;
    }

    private float x(float cx, float r, int i, int n) {
        return cx + r * (float) Math.cos(-Math.PI / 2 + 2 * Math.PI * i / n);
    }

    private float y(float cy, float r, int i, int n) {
        return cy + r * (float) Math.sin(-Math.PI / 2 + 2 * Math.PI * i / n);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = mAxis.size();
        if (n == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 64 * density;
        List<String> names = new ArrayList<>(mAxis.keySet());
        float max = 1f;
        for (Float value : mAxis.values()) max = Math.max(max, value);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(density);
        mPaint.setColor(Color.argb(120, 255, 255, 255));
        for (int i = 0; i < n; i++) {
            canvas.drawLine(cx, cy, x(cx, radius, i, n), y(cy, radius, i, n), mPaint);
            for (int ring = 1; ring <= RINGS; ring++) {
                float r = radius * ring / RINGS;
                canvas.drawLine(x(cx, r, i, n), y(cy, r, i, n), x(cx, r, i + 1, n), y(cy, r, i + 1, n), mPaint);
            }
        }

        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float r = radius * Math.max(mAxis.get(names.get(i)), 0f) / max;
            if (i == 0) path.moveTo(x(cx, r, i, n), y(cy, r, i, n)); else path.lineTo(x(cx, r, i, n), y(cy, r, i, n));
        }
        path.close();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(110, 255, 171, 64));
        canvas.drawPath(path, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.rgb(255, 171, 64));
        canvas.drawPath(path, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < n; i++) {
            float r = radius + 20 * density;
            canvas.drawText(names.get(i), x(cx, r, i, n), y(cy, r, i, n) + 4 * density, mPaint);
        }
    }
}
