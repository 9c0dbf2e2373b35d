package com.talvefen.liferpgmissions;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Expands or collapses a row and rotates its expand button
 */
public class RowResizer {
    public static final String TAG = "RowResizer";

    // Duration of the expansion animation in milliseconds
    public static final long ROW_RESIZE_DURATION_MS = 150;

    public interface ResizeOnBackPressAdapter {
        public void resizeExpandedRowOnBackPress();
    }

    // Views of the row being resized
    ViewGroup mButtonLayout;
    ExpandableLayout mExpandableLayout;
    ImageButton mExpandButton;

    public interface ResizeableItemViewHolder {
        /**
         * Expand a new selected row and collapse the old row
         */
        public void resizeRow(int newlySelectedRowIndex, int expandedRowIndex, OnRowResizeListener onRowResizeListener);
    }

    public RowResizer(ViewGroup buttonLayout,
                      ExpandableLayout expandableLayout, ImageButton expandButton) {
        mButtonLayout = buttonLayout;
        mExpandableLayout = expandableLayout;
        // ExpandableLayout takes its duration as an int, so the shared constant is cast; 150 fits
        // easily.
        mExpandableLayout.setDuration((int) ROW_RESIZE_DURATION_MS);
        mExpandButton = expandButton;
    }

    /**
     * Resize a new selected row and resize the old row
     *
     * @param position The current selected row's position
     * @param expandedPosition The position of the currently expanded row
     * @param onRowResizeListener Notified when the animation ends, may be null
     * @param onResizeStartListener Notified when the animation starts, may be null
     */
    public void resizeRow(int position,
                          int expandedPosition,

                          final OnRowResizeListener onRowResizeListener, final OnResizeStartListener onResizeStartListener) {

        // Toggle flips whatever state the layout is in, while the arrow direction below comes only
        // from the two positions, so callers must pass positions that match the current expansion.
        mExpandableLayout.toggle();

        //Rotate arrow on expand/collapse
        RotateAnimation ra;
        // A different row being selected means this row is expanding, so the arrow turns -180
        // degrees; the same row means it is collapsing and turns back 180.
        if(expandedPosition!=position) {
            ra = new RotateAnimation(0, -180,
                     Animation.RELATIVE_TO_SELF, 0.5f,
                     Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            ra = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }

        ra.setDuration(ROW_RESIZE_DURATION_MS);
        // Fill-before applies the start angle before the first frame. Fill-after is left off, so
        // the button returns to its layout orientation when the animation ends.
        ra.setFillEnabled(true);
        ra.setFillBefore(true);




        // The callbacks follow the arrow animation, not the layout toggle; both use the same
        // duration.
        ra.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (onResizeStartListener != null) {
                    onResizeStartListener.onResizeStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onRowResizeListener != null) {
                    onRowResizeListener.onRowResized();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        mExpandButton.startAnimation(ra);




    }

    /**
     * Notifies the caller of finishing the animation
     */
    public interface OnRowResizeListener {
        public void onRowResized();
    }

    /**
     * Notifies caller of start of animation
     */
    public interface OnResizeStartListener{
        public void onResizeStart();
    }
}
