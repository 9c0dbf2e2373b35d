// Stand-in for Play services' GoogleApiClient (play-services-base needs the Google Play services app,
// which this host lacks: the served client never connects and shows its "get Google Play services"
// dialog; see README). There is no service to reach, so connect() succeeds on the next pass of the
// main loop. With enableAutoManage the client connects while the activity is started and
// disconnects when it stops, telling its ConnectionCallbacks each time.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private FragmentActivity mAutoManagedActivity;
    private LifecycleEventObserver mLifecycleObserver;
    private boolean mConnecting, mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        if (builder.mAutoManageActivity != null) {
            mAutoManagedActivity = builder.mAutoManageActivity;
            mLifecycleObserver = (source, event) -> {
                if (event == Lifecycle.Event.ON_START) connect();
                else if (event == Lifecycle.Event.ON_STOP) disconnect();
            };
            mAutoManagedActivity.getLifecycle().addObserver(mLifecycleObserver);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private FragmentActivity mAutoManageActivity;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageActivity = activity;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnecting || mConnected) return;
        mConnecting = true;
        mHandler.post(() -> {
            if (!mConnecting) return;
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Disconnects the client and stops following the activity's lifecycle. */
    public void stopAutoManage(FragmentActivity activity) {
        disconnect();
        if (mAutoManagedActivity == activity && activity != null) {
            activity.getLifecycle().removeObserver(mLifecycleObserver);
            mAutoManagedActivity = null;
        }
    }
}
