/*
 * Animates removed RecyclerView rows by sliding them sideways by the list's width, in the
 * direction given at construction, and leaves every other change to DefaultItemAnimator. Rows in
 * flight are tracked in a list so that cancelling, ending and the running check cover them along
 * with the base animations. The end listener resets the translation before the holder is reported
 * finished, so a recycled view comes back unshifted.
 */
package com.talvefen.liferpgmissions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Item animator whose removed rows slide out to the left across the list's width. The other
 * changes animate as in DefaultItemAnimator.
 */
public class SlideInOutLeftAnimator extends DefaultItemAnimator {

    private final RecyclerView mRecyclerView;
    private final int mDirection;
    /**
     * Holders whose slide has started and whose end listener has not yet run.
     */
    private final ArrayList<RecyclerView.ViewHolder> mRemoveAnimations = new ArrayList<>();

    public SlideInOutLeftAnimator(RecyclerView recyclerView) {
        this(recyclerView, -1);
    }

    /**
     * direction is -1 to slide out to the left, 1 to the right.
     */
    SlideInOutLeftAnimator(RecyclerView recyclerView, int direction) {
        mRecyclerView = recyclerView;
        mDirection = direction;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        mRemoveAnimations.add(holder);
        dispatchRemoveStarting(holder);
        view.animate().translationX(mDirection * mRecyclerView.getWidth()).setDuration(getRemoveDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        view.setTranslationX(0);
                        mRemoveAnimations.remove(holder);
                        dispatchRemoveFinished(holder);
                        if (!isRunning()) dispatchAnimationsFinished();
                    }
                }).start();
        // Returning false means the slide has already started here, leaving no pending work for
        // runPendingAnimations.
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        if (mRemoveAnimations.contains(item)) item.itemView.animate().cancel();
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Loops over a copy because cancelling runs the end listener, which removes the holder
        // from the tracked list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mRemoveAnimations)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !mRemoveAnimations.isEmpty() || super.isRunning();
    }
}
