// Stand-in for Play services' FusedLocationProviderApi (play-services-location needs the Google Play
// services app, which this host lacks; see README).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
}
