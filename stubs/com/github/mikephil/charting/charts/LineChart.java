// Stand-in for the chart library's line chart (the charting library is not served, see README): draws
// each data set as a line through its values over the x labels, with y labels, and tells its
// OnChartValueSelectedListener which value a tap selected. Keeps the older API's settings too
// (units, labels, grids) that ProfileActivity uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

public class LineChart extends Chart<LineData> {
    private final YLabels mAxisLeft = new YLabels();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawBorders;
    private boolean mDrawHorizontalGrid = true;
    private boolean mTouchEnabled = true;
    private boolean mHighlightEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private int mHighlightedIndex = -1;
    private String mUnit = "";
    private Integer mValueTextColor;
    private Float mValueTextSize;
    private OnChartValueSelectedListener mSelectionListener;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXAxis = new XLabels();
        // The library's line chart draws a right y axis by default; here it starts disabled and,
        // enabled or not, is never drawn.
        mAxisRight.setEnabled(false);
    }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public XLabels getXLabels() { return (XLabels) mXAxis; }
    public YLabels getYLabels() { return mAxisLeft; }

    public void setDrawBorders(boolean enabled) { mDrawBorders = enabled; invalidate(); }
    public void setDrawBorder(boolean enabled) { setDrawBorders(enabled); }
    public void setDrawLegend(boolean enabled) { mLegend.setEnabled(enabled); }
    /**
     * Passing true changes nothing here, while the library then fills the content area with its
     * grid background; false only clears this view's own background.
     */
    public void setDrawGridBackground(boolean enabled) { if (!enabled) setBackground(null); }
    public void setDrawVerticalGrid(boolean enabled) { mXAxis.setDrawGridLines(enabled); }
    public void setDrawHorizontalGrid(boolean enabled) { mDrawHorizontalGrid = enabled; }
    public void setUnit(String unit) { mUnit = unit != null ? unit : ""; }
    public void setValueTextColor(int color) { mValueTextColor = color; }
    public void setValueTextSize(float size) { mValueTextSize = size; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
    /**
     * Stored but never read: a value is selected only when a finger lifts, whereas the library
     * also moves the highlight while dragging when this is on.
     */
    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDragEnabled = enabled; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** The highest value of the data (0 without data). */
    public float getYChartMax() {
        // The library returns the top of its y axes, which includes the space kept above the data;
        // here it is the data maximum itself.
        return mData == null ? 0f : mData.getYMax();
    }

    private float contentLeft() { return dp(mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled() ? 40 : 12); }
    private float contentRight() { return getWidth() - dp(24); }
    private float contentTop() { return dp(16); }
    private float contentBottom() { return getHeight() - dp(mXAxis.isDrawLabelsEnabled() ? 24 : 12); }

    private int labelCount() {
        return mData == null ? 0 : Math.max(mData.getXVals().size(), 1);
    }

    private float xFor(int index) {
        int count = labelCount();
        float width = contentRight() - contentLeft();
        return count <= 1 ? contentLeft() + width / 2 : contentLeft() + index * width / (count - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) return;
        float left = contentLeft(), right = contentRight(), top = contentTop(), bottom = contentBottom();
        float min = mAxisLeft.getAxisMin(mData.getYMin());
        float max = Math.max(getYChartMax(), min + 1);
        float scale = (bottom - top) / (max - min);

        // Y labels and horizontal grid lines
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(mAxisLeft.getTextColor());
        mPaint.setAlpha(80);
        mTextPaint.setTextSize(dp(10));
        mTextPaint.setColor(mAxisLeft.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        int steps = mAxisLeft.isShowOnlyMinMaxEnabled() ? 1 : 4;
        for (int s = 0; s <= steps; s++) {
            float value = min + (max - min) * s / steps;
            float y = bottom - (value - min) * scale;
            if (mDrawHorizontalGrid) canvas.drawLine(left, y, right, y, mPaint);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(mAxisLeft.getFormattedLabel(value), left - mAxisLeft.getXOffset(), y + dp(4), mTextPaint);
            }
        }
        if (mAxisLeft.isDrawAxisLineEnabled()) canvas.drawLine(left, top, left, bottom, mPaint);
        if (mDrawBorders) canvas.drawRect(left, top, right, bottom, mPaint);

        // X labels and vertical grid lines
        mTextPaint.setColor(mXAxis.getTextColor());
        float labelY = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? getHeight() - dp(8) : dp(12);
        for (int i = 0; i < mData.getXVals().size(); i++) {
            float x = xFor(i);
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, top, x, bottom, mPaint);
            if (!mXAxis.isDrawLabelsEnabled() || i % (mXAxis.getSpaceBetweenLabels() + 1) != 0) continue;
            boolean first = i == 0, last = i == mData.getXVals().size() - 1;
            mTextPaint.setTextAlign(!mXAxis.isAvoidFirstLastClippingEnabled() ? Paint.Align.CENTER
                    : first ? Paint.Align.LEFT : last ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(mData.getXVals().get(i), x, labelY, mTextPaint);
        }

        // The lines, their points and values
        for (ILineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            boolean started = false;
            for (Entry e : set.getEntries()) {
                float x = xFor(e.getXIndex()), y = bottom - (e.getVal() - min) * scale;
                if (started) path.lineTo(x, y); else path.moveTo(x, y);
                started = true;
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getCircleColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(mValueTextColor != null ? mValueTextColor : set.getValueTextColor());
            mTextPaint.setTextSize(dp(mValueTextSize != null ? mValueTextSize : set.getValueTextSize()));
            for (Entry e : set.getEntries()) {
                float x = xFor(e.getXIndex()), y = bottom - (e.getVal() - min) * scale;
                canvas.drawCircle(x, y, dp(3), mPaint);
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(mAxisLeft.getFormattedLabel(e.getVal()) + mUnit, x, y - dp(6), mTextPaint);
                }
            }
            if (mHighlightedIndex >= 0 && set.isDrawHighlightIndicatorsEnabled()) {
                mPaint.setStrokeWidth(dp(1));
                canvas.drawLine(xFor(mHighlightedIndex), top, xFor(mHighlightedIndex), bottom, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No dragging or zooming is done here, which the library's line chart offers by default
        // when touch is on.
        if (!mTouchEnabled || isEmpty()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            selectNearest(event.getX());
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Selects the value whose x index lies nearest to the tapped x position. */
    private void selectNearest(float x) {
        int count = labelCount(), nearest = 0;
        for (int i = 1; i < count; i++) {
            if (Math.abs(xFor(i) - x) < Math.abs(xFor(nearest) - x)) nearest = i;
        }
        for (int d = 0; d < mData.getDataSets().size(); d++) {
            for (Entry e : mData.getDataSets().get(d).getEntries()) {
                if (e.getXIndex() != nearest) continue;
                // Tapping the value that is already selected selects it again here, while the
                // library clears the selection on such a repeated tap.
                if (mHighlightEnabled) mHighlightedIndex = nearest;
                invalidate();
                if (mSelectionListener != null) mSelectionListener.onValueSelected(e, d, new Highlight(nearest, d));
                return;
            }
        }
        mHighlightedIndex = -1;
        invalidate();
        if (mSelectionListener != null) mSelectionListener.onNothingSelected();
    }
}
