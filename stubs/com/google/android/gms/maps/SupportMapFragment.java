// Stand-in for Google Maps' SupportMapFragment (play-services-maps needs Google Play services, which
// this host lacks; see README). It hands its GoogleMap to getMapAsync callers and shows it as a plain
// view: the style's first colour as background and the markers at their projected points. A tap
// reaches the marker or map click listener, a long-press the long-click listener or starts dragging
// a draggable marker, a swipe pans, a pinch or double tap zooms.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface view = new MapSurface(inflater.getContext(), mMap);
        mMap.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap.setView(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverMap();
    }

    /** The callback gets the map on a later pass of the main loop, once the map is shown. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (getView() != null) deliverMap();
    }

    private void deliverMap() {
        new Handler(Looper.getMainLooper()).post(() -> {
            while (getView() != null && !mPendingCallbacks.isEmpty()) {
                mPendingCallbacks.remove(0).onMapReady(mMap);
            }
        });
    }

    private static final class MapSurface extends View {
        private static final Pattern COLOR = Pattern.compile("\"color\"\\s*:\\s*\"(#[0-9a-fA-F]{6})\"");
        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector mGestures;
        private final ScaleGestureDetector mScaleGestures;
        private final float mDensity;
        private Marker mDraggedMarker;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mDensity = getResources().getDisplayMetrics().density;
            // Taps, long presses, swipes, pinches and double taps are handled here, but no
            // two-finger rotate or tilt gesture is, while Google Maps changes the bearing and tilt
            // with those.
            mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Marker marker = markerAt(e);
                    if (marker != null) mMap.clickMarker(marker);
                    else mMap.click(pointAt(e.getX(), e.getY()));
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    zoomBy(1);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    Marker marker = markerAt(e);
                    if (marker != null && marker.isDraggable()) {
                        mDraggedMarker = marker;
                        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                        mMap.dragStart(marker);
                    } else if (marker == null) {
                        mMap.longClick(pointAt(e.getX(), e.getY()));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    CameraPosition cp = mMap.getCameraPosition();
                    LatLng target = pointAt(getWidth() / 2f + dx, getHeight() / 2f + dy);
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(target, cp.zoom, cp.tilt, cp.bearing)));
                    return true;
                }
            });
            mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                    return true;
                }
            });
        }

        private void zoomBy(float amount) {
            mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + amount));
        }

        private LatLng pointAt(float x, float y) {
            return mMap.getProjection().fromScreenLocation(new Point((int) x, (int) y));
        }

        /** The topmost marker whose image covers the touched point. */
        private Marker markerAt(MotionEvent e) {
            List<Marker> markers = mMap.getMarkers();
            Projection projection = mMap.getProjection();
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                float[] box = box(marker, projection.toScreenLocation(marker.getPosition()));
                if (e.getX() >= box[0] && e.getX() <= box[2] && e.getY() >= box[1] && e.getY() <= box[3]) {
                    return marker;
                }
            }
            return null;
        }

        /** left, top, right, bottom of the marker's image placed by its anchor. */
        private float[] box(Marker marker, Point at) {
            Bitmap icon = marker.getIconBitmap();
            float w = icon != null ? icon.getWidth() : 24 * mDensity;
            float h = icon != null ? icon.getHeight() : 24 * mDensity;
            float left = at.x - marker.getAnchorU() * w, top = at.y - marker.getAnchorV() * h;
            return new float[]{left, top, left + w, top + h};
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mDraggedMarker != null) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    mMap.dragTo(mDraggedMarker, pointAt(event.getX(), event.getY()));
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    Marker marker = mDraggedMarker;
                    mDraggedMarker = null;
                    mMap.dragEnd(marker);
                }
                return true;
            }
            mScaleGestures.onTouchEvent(event);
            return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The first "#rrggbb" colour found anywhere in the style's JSON fills the whole view,
            // whatever feature it was written for, while Google Maps applies each style rule to
            // its own map features.
            int background = Color.rgb(0xE5, 0xE3, 0xDF);
            MapStyleOptions style = mMap.getMapStyle();
            Matcher matcher = style == null ? null : COLOR.matcher(style.getJson());
            if (matcher != null && matcher.find()) background = Color.parseColor(matcher.group(1));
            canvas.drawColor(background);

            // Nothing but markers is drawn over that colour: no tiles, roads, labels or controls
            // as Google Maps draws them.
            Projection projection = mMap.getProjection();
            for (Marker marker : mMap.getMarkers()) {
                float[] box = box(marker, projection.toScreenLocation(marker.getPosition()));
                Bitmap icon = marker.getIconBitmap();
                if (icon != null) {
                    canvas.drawBitmap(icon, box[0], box[1], null);
                } else {
                    mPaint.setColor(Color.rgb(0xEA, 0x43, 0x35));
                    // A marker with no icon becomes a red circle 24 dp across rather than Google
                    // Maps' pin-shaped default marker.
                    canvas.drawCircle((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, (box[2] - box[0]) / 2, mPaint);
                }
            }
        }
    }
}
