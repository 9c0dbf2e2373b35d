package com.talvefen.liferpgmissions;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws a short text, such as a title's first letter or an emoji, centered in its bounds. It
 * stands in for an icon that is missing or still loading.
 */
public class TextDrawable extends Drawable {

    private final String mText;
    private final Paint mPaint;
    private final Rect mTextBounds = new Rect();

    /**
     * The text size is given in a TypedValue unit, e.g. COMPLEX_UNIT_DIP (1) with 48, or
     * COMPLEX_UNIT_PX (0) with a height in pixels.
     */
    public TextDrawable(Resources resources, String text, int unit, float size) {
        mText = text;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The baseline is placed so that the measured glyphs sit in the middle of the bounds.
        float y = bounds.exactCenterY() - mTextBounds.exactCenterY();
        canvas.drawText(mText, bounds.exactCenterX(), y, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(Math.max(mPaint.measureText(mText), mTextBounds.width()));
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
