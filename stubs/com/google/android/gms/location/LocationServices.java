// Stand-in for Play services' LocationServices (play-services-location needs the Google Play
// services app, which this host lacks; see README). The last location is the newest fix Android's
// own LocationManager keeps for any enabled provider, or null. Callers hold a location permission.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    @SuppressLint("MissingPermission")
    public static final FusedLocationProviderApi FusedLocationApi = client -> {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    };
}
