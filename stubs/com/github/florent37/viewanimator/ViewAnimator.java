// Stands in for com.github.florent37.viewanimator.ViewAnimator (not served): a chain of steps,
// each playing its views' animations together after the previous step ends, run with
// android.animation. Written from the app's calls only.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    static final long DEFAULT_DURATION = 300;

    final List<AnimationBuilder> mSteps = new ArrayList<>();
    AnimationListener.Start mStartListener;
    AnimationListener.Stop mStopListener;

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addStep(views);
    }

    AnimationBuilder addStep(View... views) {
        AnimationBuilder step = new AnimationBuilder(this, views);
        mSteps.add(step);
        return step;
    }

    public ViewAnimator start() {
        List<Animator> animators = new ArrayList<>();
        long offset = 0;
        for (AnimationBuilder step : mSteps) {
            // A step joined by andAnimate starts with the one before it and shares its timing.
            if (step.mWithPrevious) continue;
            long duration = DEFAULT_DURATION, delay = 0;
            for (AnimationBuilder part : step.group()) {
                if (part.mDuration >= 0) duration = part.mDuration;
                if (part.mStartDelay >= 0) delay = part.mStartDelay;
            }
            offset += delay;
            for (AnimationBuilder part : step.group()) {
                for (Animator animator : part.mAnimators) {
                    animator.setDuration(duration);
                    animator.setStartDelay(offset);
                    animators.add(animator);
                }
            }
            offset += duration;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mStartListener != null) mStartListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mStopListener != null) mStopListener.onStop();
            }
        });
        set.start();
        return this;
    }
}
