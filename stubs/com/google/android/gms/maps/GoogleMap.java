// Stand-in for Google Maps' GoogleMap (play-services-maps needs Google Play services, which this
// host lacks; see README). It keeps what the app sets (markers, camera, style, padding, controls,
// listeners) and lets input reach the listeners: the map view of SupportMapFragment turns taps,
// long-presses and drags into click(), longClick(), clickMarker() and dragStart/To/End(), and a
// test may call them directly.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {
    public static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest pointOfInterest);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final int[] mPadding = new int[4];
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private MapStyleOptions mMapStyle;
    private boolean mMyLocationEnabled, mBuildingsEnabled = true, mIndoorEnabled = true;
    private View mView;

    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnPoiClickListener mOnPoiClickListener;

    /** The view that draws this map (its size makes the projection). */
    void setView(View view) {
        mView = view;
    }

    private void redraw() {
        if (mView != null) mView.invalidate();
    }

    public final CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        redraw();
    }

    private void notifyCameraMoved() {
        if (mOnCameraIdleListener != null) mOnCameraIdleListener.onCameraIdle();
    }

    /** Moves at once; the camera listeners hear of it on the next pass of the main loop. */
    public final void moveCamera(CameraUpdate update) {
        setCamera(update.apply(mCameraPosition));
        mHandler.post(this::notifyCameraMoved);
    }

    /** Like moveCamera, but the whole move happens on the next pass of the main loop. */
    public final void animateCamera(final CameraUpdate update) {
        animateCamera(update, null);
    }

    /** As animateCamera, then tells the callback that the move finished. */
    public final void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
        mHandler.post(() -> {
            setCamera(update.apply(mCameraPosition));
            notifyCameraMoved();
            if (callback != null) callback.onFinish();
        });
    }

    public final Projection getProjection() {
        return new Projection(mCameraPosition, mView == null ? 0 : mView.getWidth(),
                mView == null ? 0 : mView.getHeight(),
                mView == null ? 1 : mView.getResources().getDisplayMetrics().density, mPadding.clone());
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final boolean setMapStyle(MapStyleOptions style) {
        mMapStyle = style;
        redraw();
        return true;
    }

    public final MapStyleOptions getMapStyle() {
        return mMapStyle;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public final void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        redraw();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    /** The markers now on the map, in the order they were added. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    @Override
    public void onMarkerChanged(Marker marker, boolean removed) {
        if (removed) mMarkers.remove(marker);
        redraw();
    }

    public final void clear() {
        mMarkers.clear();
        redraw();
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public final void setOnPoiClickListener(OnPoiClickListener listener) {
        mOnPoiClickListener = listener;
    }

    /** A tap on the map away from any marker. */
    public final void click(LatLng point) {
        if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(point);
    }

    /** A long-press on the map away from any marker. */
    public final void longClick(LatLng point) {
        if (mOnMapLongClickListener != null) mOnMapLongClickListener.onMapLongClick(point);
    }

    /** A tap on a named place. */
    public final void clickPoi(PointOfInterest pointOfInterest) {
        if (mOnPoiClickListener != null) mOnPoiClickListener.onPoiClick(pointOfInterest);
    }

    /** A tap on a marker. Unless the listener takes it, the camera centres on the marker. */
    public final void clickMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCameraPosition.zoom));
        }
    }

    /** A long-press on a draggable marker starts a drag. */
    public final void dragStart(Marker marker) {
        if (mOnMarkerDragListener != null) mOnMarkerDragListener.onMarkerDragStart(marker);
    }

    public final void dragTo(Marker marker, LatLng point) {
        marker.setPosition(point);
        if (mOnMarkerDragListener != null) mOnMarkerDragListener.onMarkerDrag(marker);
    }

    public final void dragEnd(Marker marker) {
        if (mOnMarkerDragListener != null) mOnMarkerDragListener.onMarkerDragEnd(marker);
    }

    /** A whole drag of a draggable marker to a point. */
    public final void dragMarker(Marker marker, LatLng point) {
        if (!marker.isDraggable()) return;
        dragStart(marker);
        dragTo(marker, point);
        dragEnd(marker);
    }
}
