// Stands in for com.github.florent37.viewanimator.AnimationListener (not served): the listeners
// the app passes to ViewAnimator, written from its callers.
package com.github.florent37.viewanimator;

import android.view.View;

public class AnimationListener {

    public interface Start {
        void onStart();
    }

    public interface Stop {
        void onStop();
    }

    public interface Update<V extends View> {
        void update(V view, float value);
    }
}
