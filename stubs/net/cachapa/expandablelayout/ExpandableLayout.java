// Stand-in for ExpandableLayout (net.cachapa, not served; see README): a layout that shows its
// content (expanded) or hides it (collapsed, height 0 and gone), at once or growing/shrinking over
// its duration. It starts collapsed.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    private int mDuration = 300;
    private boolean mExpanded;
    private float mExpansion;
    private ValueAnimator mAnimator;

    public ExpandableLayout(Context context) {
        super(context);
    }

    /**
     * The attribute set goes only to FrameLayout: unlike the library, which reads its own XML
     * settings such as duration and starting expanded state, this stub ignores them.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        setExpanded(!mExpanded, true);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        mExpanded = expanded;
        if (mAnimator != null) mAnimator.cancel();
        float target = expanded ? 1 : 0;
        if (!animate) {
            setExpansion(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mExpansion, target);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(animation -> setExpansion((float) animation.getAnimatedValue()));
        mAnimator.start();
    }

    private void setExpansion(float expansion) {
        mExpansion = expansion;
        setVisibility(expansion == 0 ? GONE : VISIBLE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mExpansion));
    }
}
