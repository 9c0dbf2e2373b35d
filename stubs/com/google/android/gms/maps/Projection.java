// Stand-in for Google Maps' Projection (see README): converts between points on the map's view and
// latitude/longitude, with the Web Mercator projection at the camera's target and zoom.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth, mHeight;
    private final int[] mPadding;
    private final double mScale;

    /**
     * Only the camera's target and zoom are used; tilt and bearing are ignored, so points fall as
     * on a flat, north-up map, while Google Maps' projection follows the camera's tilt and
     * bearing.
     */
    Projection(CameraPosition camera, int width, int height, float density, int[] padding) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
        // The world is 256 dp wide at zoom 0 and doubles with each zoom level.
        mScale = 256 * density * Math.pow(2, camera.zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double rad = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI);
    }

    private double centerX() {
        return mPadding[0] + (mWidth - mPadding[0] - mPadding[2]) / 2.0;
    }

    private double centerY() {
        return mPadding[1] + (mHeight - mPadding[1] - mPadding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(mCamera.target.longitude);
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = worldY(location.latitude) - worldY(mCamera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * mScale), (int) Math.round(centerY() + dy * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(mCamera.target.longitude) + (point.x - centerX()) / mScale;
        double y = worldY(mCamera.target.latitude) + (point.y - centerY()) / mScale;
        double longitude = ((x * 360) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        // Only latLngBounds is filled in, from the view's bottom-left and top-right corners;
        // Google Maps' VisibleRegion also gives the four corner points.
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, 0))));
    }
}
