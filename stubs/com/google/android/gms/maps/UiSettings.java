// Stand-in for Google Maps' UiSettings (see README): keeps the map controls the app switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mMapToolbarEnabled = true;
    boolean mTiltGesturesEnabled = true;
    boolean mZoomControlsEnabled;
    boolean mMyLocationButtonEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
