// Stand-in for RxPermissions, RxJava 1 flavour (not served; see README). It asks for Android
// permissions through the activity's own permission request, made by a small headless fragment
// added to the activity, and tells the answer as an Observable: true when all were granted.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;

public class RxPermissions {
    private static final String TAG_FRAGMENT = "com.tbruyelle.rxpermissions.request";
    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks when subscribed, unless all are already granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(subscriber -> {
            boolean granted = true;
            for (String permission : permissions) granted &= isGranted(permission);
            if (granted || !(mContext instanceof FragmentActivity)) {
                subscriber.onNext(granted);
                subscriber.onCompleted();
                return;
            }
            requestFragment((FragmentActivity) mContext).ask(permissions, answer -> {
                subscriber.onNext(answer);
                subscriber.onCompleted();
            });
        });
    }

    /** For each item of the source (e.g. a click), asks and emits the answer. */
    public Observable.Transformer<Object, Boolean> ensure(final String... permissions) {
        return source -> source.concatMap(item -> request(permissions));
    }

    private static RequestFragment requestFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(TAG_FRAGMENT);
        if (fragment == null) {
            fragment = new RequestFragment();
            fm.beginTransaction().add(fragment, TAG_FRAGMENT).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    public static class RequestFragment extends Fragment {
        private final Map<Integer, Action1<Boolean>> mPending = new HashMap<>();
        private int mNextRequestCode = 1;

        void ask(String[] permissions, Action1<Boolean> answer) {
            int requestCode = mNextRequestCode++;
            mPending.put(requestCode, answer);
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Action1<Boolean> answer = mPending.remove(requestCode);
            if (answer == null) return;
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            answer.call(granted);
        }
    }
}
