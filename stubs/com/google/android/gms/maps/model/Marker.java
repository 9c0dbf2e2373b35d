// Stand-in for Google Maps' Marker (see README): a marker the app put on the map, with its tag.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    /** The map that drew this marker: told when the marker moves or goes. */
    public interface Owner {
        void onMarkerChanged(Marker marker, boolean removed);
    }

    private final Owner mOwner;
    private LatLng mPosition;
    private Object mTag;
    private final MarkerOptions mOptions;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mOptions = options;
        mPosition = options.mPosition;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOwner.onMarkerChanged(this, false);
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public boolean isDraggable() {
        return mOptions.mDraggable;
    }

    public void remove() {
        mOwner.onMarkerChanged(this, true);
    }

    /** The marker's image, or null for the plain default pin. */
    public Bitmap getIconBitmap() {
        return mOptions.mIcon == null ? null : mOptions.mIcon.mBitmap;
    }

    public float getAnchorU() {
        return mOptions.mAnchorU;
    }

    public float getAnchorV() {
        return mOptions.mAnchorV;
    }
}
