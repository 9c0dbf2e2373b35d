// Stands in for com.github.florent37.viewanimator.AnimationBuilder (not served): the animations of
// one step of a ViewAnimator chain on its views. Written from the app's calls only.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the animators of one step of a ViewAnimator chain, one per view and property, with the
 * step's duration and start delay, which stay at -1 while unset. andAnimate and thenAnimate both
 * append a new step to the ViewAnimator's shared mSteps list; andAnimate marks its step to run
 * with the previous one, and group() uses that mark to gather a step with the steps joined after
 * it. Listeners and start are passed on to the ViewAnimator.
 */
public class AnimationBuilder {

    final ViewAnimator mViewAnimator;
    final View[] mViews;
    final List<Animator> mAnimators = new ArrayList<>();
    long mDuration = -1, mStartDelay = -1;
    boolean mWithPrevious, mDp;

    AnimationBuilder(ViewAnimator viewAnimator, View[] views) {
        mViewAnimator = viewAnimator;
        mViews = views;
    }

    /** This step and the steps joined to it by andAnimate. */
    List<AnimationBuilder> group() {
        List<AnimationBuilder> group = new ArrayList<>();
        int i = mViewAnimator.mSteps.indexOf(this);
        group.add(this);
        for (i++; i < mViewAnimator.mSteps.size() && mViewAnimator.mSteps.get(i).mWithPrevious; i++) {
            group.add(mViewAnimator.mSteps.get(i));
        }
        return group;
    }

    public AnimationBuilder dp() {
        mDp = true;
        return this;
    }

    private AnimationBuilder property(String name, boolean inDp, float... values) {
        for (View view : mViews) {
            float[] pixels = values.clone();
            if (inDp && mDp) {
                float density = view.getResources().getDisplayMetrics().density;
                for (int i = 0; i < pixels.length; i++) pixels[i] *= density;
            }
            mAnimators.add(ObjectAnimator.ofFloat(view, name, pixels));
        }
        return this;
    }

    public AnimationBuilder translationX(float... x) {
        return property("translationX", true, x);
    }

    public AnimationBuilder translationY(float... y) {
        return property("translationY", true, y);
    }

    public AnimationBuilder alpha(float... alpha) {
        return property("alpha", false, alpha);
    }

    public AnimationBuilder scale(float... scale) {
        property("scaleX", false, scale);
        return property("scaleY", false, scale);
    }

    public AnimationBuilder fadeIn() {
        return alpha(0, 1);
    }

    /** Slides the views in from their width to the left of their place. */
    public AnimationBuilder slideLeft() {
        for (View view : mViews) {
            mAnimators.add(ObjectAnimator.ofFloat(view, "translationX", -view.getWidth(), 0));
        }
        return this;
    }

    public <V extends View> AnimationBuilder custom(final AnimationListener.Update<V> update, float... values) {
        for (final View view : mViews) {
            ValueAnimator animator = ValueAnimator.ofFloat(values);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onAnimationUpdate(ValueAnimator animation) {
                    update.update((V) view, (Float) animation.getAnimatedValue());
                }
            });
            mAnimators.add(animator);
        }
        return this;
    }

    public AnimationBuilder duration(long duration) {
        mDuration = duration;
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        mStartDelay = startDelay;
        return this;
    }

    public AnimationBuilder andAnimate(View... views) {
        AnimationBuilder step = mViewAnimator.addStep(views);
        step.mWithPrevious = true;
        return step;
    }

    public AnimationBuilder thenAnimate(View... views) {
        return mViewAnimator.addStep(views);
    }

    public AnimationBuilder onStart(AnimationListener.Start startListener) {
        mViewAnimator.mStartListener = startListener;
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        mViewAnimator.mStopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        return mViewAnimator.start();
    }
}
