// Stand-in for the chart library's chart view base (the charting library is not served, see README):
// a plain View that keeps the data it is given and draws it simply on its Canvas (no animation).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected String mDescription = "";
    protected final Legend mLegend = new Legend();
    protected XAxis mXAxis = new XAxis();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(dp(10));
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() { return mData; }

    public void clear() {
        mData = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() == 0;
    }

    public void setDescription(String description) {
        mDescription = description != null ? description : "";
        invalidate();
    }

    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }

    /** The stand-in does not animate: the data is drawn at once. */
    public void animateXY(int durationX, int durationY, Easing.EasingOption easingX, Easing.EasingOption easingY) {
        invalidate();
    }

    public void animateY(int durationY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mDescription.isEmpty()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - dp(4), getHeight() - dp(4), mTextPaint);
        }
    }
}
