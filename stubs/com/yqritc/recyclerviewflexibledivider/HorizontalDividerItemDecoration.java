// Stand-in for HorizontalDividerItemDecoration (com.yqritc recyclerview-flexibledivider, not served;
// see README): draws the theme's list divider under each row, inside the row's bottom edge or in
// a gap below it, and under the last row only when asked.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final int mSize;
    private final boolean mShowLastDivider;
    private final boolean mPositionInsideItem;

    private HorizontalDividerItemDecoration(Builder builder) {
        TypedArray a = builder.mContext.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        mDivider = divider != null ? divider : new ColorDrawable(0x1F000000);
        mSize = Math.max(1, mDivider.getIntrinsicHeight());
        mShowLastDivider = builder.mShowLastDivider;
        mPositionInsideItem = builder.mPositionInsideItem;
    }

    public static class Builder {
        private final Context mContext;
        private boolean mShowLastDivider;
        private boolean mPositionInsideItem;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder showLastDivider() {
            mShowLastDivider = true;
            return this;
        }

        public Builder positionInsideItem(boolean positionInsideItem) {
            mPositionInsideItem = positionInsideItem;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }

    private boolean hasDivider(int position, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null
                && (mShowLastDivider || position < adapter.getItemCount() - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean gap = !mPositionInsideItem && hasDivider(parent.getChildAdapterPosition(view), parent);
        outRect.set(0, 0, 0, gap ? mSize : 0);
    }

    /**
     * This stub paints dividers in onDrawOver, so they land on top of the rows; the library's
     * decoration draws them in onDraw, underneath the rows' own content.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent.getChildAdapterPosition(child), parent)) continue;
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            int top = mPositionInsideItem ? bottom - mSize : bottom;
            mDivider.setBounds(left, top, right, top + mSize);
            mDivider.draw(c);
        }
    }
}
