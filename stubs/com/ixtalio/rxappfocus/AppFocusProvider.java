// Stand-in for the RxAppFocus library's AppFocusProvider (not served): tells, through the
// Application's activity lifecycle callbacks, whether the app is in the foreground and which of
// its activities is on screen.
package com.ixtalio.rxappfocus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class AppFocusProvider {
    private final BehaviorSubject<Boolean> mAppFocus = BehaviorSubject.create(false);
    private Activity mVisibleActivity;
    private int mStartedActivities;

    public AppFocusProvider(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
                mVisibleActivity = activity;
                mAppFocus.onNext(true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mVisibleActivity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities = Math.max(0, mStartedActivities - 1);
                if (mVisibleActivity == activity)
                    mVisibleActivity = null;
                if (mStartedActivities == 0)
                    mAppFocus.onNext(false);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mVisibleActivity == activity)
                    mVisibleActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    // Emits the current state on subscription, then each change (true = in the foreground).
    public Observable<Boolean> getAppFocus() {
        return mAppFocus.distinctUntilChanged();
    }

    // The activity last started or resumed that has not stopped since, or null.
    public Activity getVisibleActivity() {
        return mVisibleActivity;
    }
}
