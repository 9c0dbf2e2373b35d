/*
 * Shows a styled Google map on which the user picks a location by tapping the map, tapping a point
 * of interest or choosing a place through the hosting activity's autocomplete, and reports it to
 * LocationSelectionActivity.onLocationSelected. onViewCreated connects a GoogleApiClient, and the
 * map is requested only once that client connects, so onMapReady can read the last known location
 * and install the click listeners. Each selection path removes the old marker, cancels any pending
 * reverse-geocode, fills and slides in the info box, and places a reticle marker that Glide loads
 * asynchronously. mSelectionMarker and mIsInfoBoxVisible together drive the select button and back
 * handling, and both zoom the map out before leaving.
 */
package com.talvefen.liferpgmissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;

import java.io.IOException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocationSelectionFragment extends Fragment implements OnMapReadyCallback,
        SectionActions {

    public static final String TAG = "LocationSelection";

    public static final String MARKER_ICON_SELECTION = "Targeting Reticle.png";

    /**
     * In dp; onCreate converts it to pixels, so 24dp becomes 48px at a display density of 2.0.
     */
    public static final int MARKER_SIZE_SELECTION = 24;
    public static final int MAP_MARKER_RESOURCE = R.drawable.ic_map_reticle_3;
    /**
     * Used for the starting point, the current location and autocomplete picks, and when
     * recentring from a zoom below 15.
     */
    public static final int ZOOM_DEFAULT = 17;
    /**
     * Back and select both animate down to this level before handing off; a map already at 9 or
     * wider skips the animation.
     */
    public static final float ZOOM_OUT_TO_ON_EXIT = 9f;

    public static final String ARG_HAS_START = "arg_has_start";
    public static final String ARG_START_LAT = "arg_start_lat";
    public static final String ARG_START_LNG = "arg_start_lng";

    /**
     * Leaves room at the top of the map for the info box; 72dp is 144px at density 2.0.
     */
    public static final int MAP_PADDING_TOP_DP = 72;

    private GoogleMap mGoogleMap;
    private GoogleApiClient mGoogleApiClient;
    private boolean mHasStartingPos;
    private double mStartLat, mStartLng;

    /**
     * Null until a marker bitmap loads, and set back to null when back closes the info box. The
     * select button does nothing while it is null.
     */
    private Marker mSelectionMarker;

    /**
     * Unsubscribed before each new selection, so a slow result cannot overwrite the title of a
     * newer selection.
     */
    private Subscription mGeocodeSubscription;

    private int mMarkerSize;

    /* Info Box */
    private LinearLayout mInfoBox;
    /**
     * Set inside the animation callbacks, so it turns true when the slide-in starts and false only
     * when the slide-out ends.
     */
    private boolean mIsInfoBoxVisible = false;
    private TextView mInfoTitleTextView;
    private TextView mInfoDescriptionTextView;
    private ProgressBar mLoadingTitleProgressBar;

    public static LocationSelectionFragment newInstance() {
        return new LocationSelectionFragment();
    }

    public static LocationSelectionFragment newInstance(double lat, double lng) {
        LocationSelectionFragment fragment = new LocationSelectionFragment();

        Bundle args = new Bundle();
        // ARG_HAS_START marks the coordinates as given, since 0,0 is itself a valid position.
        args.putBoolean(ARG_HAS_START, true);
        args.putDouble(ARG_START_LAT, lat);
        args.putDouble(ARG_START_LNG, lng);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkerSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                MARKER_SIZE_SELECTION,
                getResources().getDisplayMetrics());

        Bundle args = getArguments();
        // Without arguments mHasStartingPos stays false and onMapReady places no initial marker.
        if (args != null) {
            mHasStartingPos = args.getBoolean(ARG_HAS_START);
            if (mHasStartingPos) {
                mStartLat = args.getDouble(ARG_START_LAT);
                mStartLng = args.getDouble(ARG_START_LNG);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_location_selection, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared first so a Glide callback arriving after destruction finds no map and adds no
        // marker.
        mGoogleMap = null;

        if (mGoogleApiClient != null) {
            // Detaches the client from the activity passed to enableAutoManage before the explicit
            // disconnect.
            mGoogleApiClient.stopAutoManage(getActivity());
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // enableAutoManage ties connecting and disconnecting to the activity. The map is requested
        // only in onConnected because focusCurrentLocation needs a connected client for
        // getLastLocation.
        mGoogleApiClient =
                new GoogleApiClient.Builder(getActivity())
                        .enableAutoManage(getActivity(),
                                new GoogleApiClient.OnConnectionFailedListener() {
                                    @Override
                                    public void onConnectionFailed(ConnectionResult connectionResult) {
                                    }
                                })
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                mapFragment.getMapAsync(LocationSelectionFragment.this);
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                            }
                        })
                        .addApi(LocationServices.API)
                        .build();
        mGoogleApiClient.connect();

        // Info Box
        mInfoBox = view.findViewById(R.id.infoBoxLayout);
        // Stays hidden until the first selection; showInfoBox makes it visible when its slide-in
        // starts.
        mInfoBox.setVisibility(View.GONE);
        mInfoTitleTextView = view.findViewById(R.id.infoTitleTextView);
        mInfoDescriptionTextView = view.findViewById(R.id.infoDescriptionTextView);
        mLoadingTitleProgressBar = view.findViewById(R.id.loadingTitleProgressBar);
        mLoadingTitleProgressBar.setVisibility(View.GONE);

        // Select button
        Button selectButton = view.findViewById(R.id.selectButton);
        // Confirming zooms out first and reports the marker position only when that finishes, so a
        // cancelled zoom reports nothing. Without a marker the click is ignored.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Clicked selection button");
                if (mSelectionMarker != null) {
                    Log.e(TAG, "Selection marker is not null");
                    zoomOutMap(new ZoomCompleted() {
                        @Override
                        public void onZoomCompleted() {
                            Log.e(TAG, "Zoomed out map");
                            ((LocationSelectionActivity)getActivity())
                                    .onLocationSelected(mSelectionMarker.getPosition());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        mGoogleMap.setBuildingsEnabled(false);

        // Setup padding at top for info box
        int topPadding = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                MAP_PADDING_TOP_DP,
                getResources().getDisplayMetrics());
        googleMap.setPadding(0,topPadding,0,0);

        // Disable the map toolbar
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(),
                R.raw.map_style_aubergine));

        // With fine location granted, the camera jumps to the last known location now. Otherwise
        // permission is requested, and onRequestPermissionsResult repeats this for request code 7
        // once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            focusCurrentLocation(googleMap);
        }
        else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    7);
        }

        googleMap.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {
            @Override
            public void onPoiClick(PointOfInterest pointOfInterest) {
                // A point of interest already has a name, so the title shows at once and no
                // geocode runs; a pending one from an earlier tap is cancelled.
                if (mSelectionMarker != null) mSelectionMarker.remove();
                if (mGeocodeSubscription != null) mGeocodeSubscription.unsubscribe();

                mInfoTitleTextView.setText(pointOfInterest.name);
                mLoadingTitleProgressBar.setVisibility(View.GONE);
                mInfoTitleTextView.setVisibility(View.VISIBLE);
                LatLng latLng = pointOfInterest.latLng;
                mInfoDescriptionTextView.setText(Utils.convertLatLngToDMS(
                        latLng.latitude, latLng.longitude));

                showInfoBox();

                generateMarker(latLng, MARKER_ICON_SELECTION, mMarkerSize);
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                if (mSelectionMarker != null) mSelectionMarker.remove();
                if (mGeocodeSubscription != null) mGeocodeSubscription.unsubscribe();

                // The title stays hidden behind a spinner until the reverse-geocode answers. On
                // error both are hidden, and only the DMS coordinates remain.
                mInfoTitleTextView.setText("");
                mLoadingTitleProgressBar.setVisibility(View.VISIBLE);
                mInfoDescriptionTextView.setText(Utils.convertLatLngToDMS(
                        latLng.latitude, latLng.longitude));
                mInfoDescriptionTextView.setVisibility(View.VISIBLE);
                mInfoTitleTextView.setVisibility(View.GONE);

                // The Geocoder call blocks on I/O, so it runs on the io scheduler. Results come
                // back on the main thread because they touch views. When no Geocoder is present,
                // an error is emitted.
                mGeocodeSubscription = Observable.create(new Observable.OnSubscribe<Address>() {
                    @Override
                    public void call(Subscriber<? super Address> subscriber) {
                        Geocoder geocoder = new Geocoder(getActivity());
                        if (Geocoder.isPresent()) {
                            try {
                                List<Address> addresses =
                                        geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                                // Only one address is requested, and its first address line
                                // becomes the title in onNext.
                                subscriber.onNext(addresses.get(0));
                                subscriber.onCompleted();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                            }
                        } else {
                            subscriber.onError(new IOException("Geocoder not present"));
                        }
                    }
                }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Address>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            mLoadingTitleProgressBar.setVisibility(View.GONE);
                            mInfoTitleTextView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(Address address) {
                            mLoadingTitleProgressBar.setVisibility(View.GONE);
                            mInfoTitleTextView.setText(address.getAddressLine(0));
                            mInfoTitleTextView.setVisibility(View.VISIBLE);
                        }
                    });

                // The box and marker appear at once; only the title fills in later.
                showInfoBox();

                generateMarker(latLng, MARKER_ICON_SELECTION, mMarkerSize);
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default handling of marker clicks.
                return false;
            }
        });

        mInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the box brings an off-screen marker back into view. A zoom of 15 or
                // closer is kept, so at zoom 16 the camera pans at 16, while at zoom 12 it
                // animates to 17.
                if (mSelectionMarker != null && mGoogleMap != null) {
                    LatLngBounds latLngBounds =
                            mGoogleMap.getProjection().getVisibleRegion().latLngBounds;

                    if (!latLngBounds.contains(mSelectionMarker.getPosition())) {
                        CameraPosition cp = mGoogleMap.getCameraPosition();
                        float currentZoom = cp.zoom;
                        if (currentZoom < 15) currentZoom = ZOOM_DEFAULT;
                        mGoogleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(mSelectionMarker.getPosition(),
                                        currentZoom));
                    }
                }
            }
        });

        // This runs after the permission check, so a starting point overrides the jump to the
        // current location when permission was already granted. A later grant still moves the
        // camera to the current location. The info box stays hidden for this marker.
        if (mHasStartingPos) {
            LatLng startLatLng = new LatLng(mStartLat, mStartLng);
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, ZOOM_DEFAULT));
            generateMarker(startLatLng, "", mMarkerSize);
        }
    }

    private void showInfoBox() {
        // Does nothing while the box is already visible, so repeated selections only update its
        // text.
        if (!mIsInfoBoxVisible) {
            ViewAnimator
                .animate(mInfoBox)
                    .slideLeft()
                    .duration(350)
                    .alpha(0.0f, 0.7f)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            mInfoBox.setVisibility(View.VISIBLE);
                            mIsInfoBoxVisible = true;
                        }
                    })
                .start();
        }
    }

    private void hideInfoBox() {
        if (mIsInfoBoxVisible) {
            ViewAnimator
                .animate(mInfoBox)
                    .translationX(0, -mInfoBox.getWidth())
                    .duration(350)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            mInfoBox.setVisibility(View.GONE);
                            mIsInfoBoxVisible = false;
                        }
                    })
                .start();
        }
    }

    private void focusCurrentLocation(GoogleMap googleMap) {
        // Accepts either fine or coarse permission, although onMapReady calls this only after
        // checking for fine.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.setMyLocationEnabled(true);

        // May return null, for example when no fix has been taken yet; the camera then stays where
        // it is.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        /* If the current location can be obtained, move the camera to that spot. */
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            final LatLng currLatLng = new LatLng(latitude, longitude);

            if (mGoogleMap != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, ZOOM_DEFAULT));
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 7: {
                // If returns with granted response:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    focusCurrentLocation(mGoogleMap);
                }
            }
        }
    }

    /**
     * Generates a selection marker on the google map at the given location, always using the
     * targeting reticle drawable. Adjusts the marker size based on the passed in maximum width
     * and height parameters.
     * @param location Where the marker should be placed.
     * @param markerResource Not used; the icon is always MAP_MARKER_RESOURCE.
     * @param maxDimension Maximum width and height of the marker
     */
    private void generateMarker(final LatLng location, String markerResource, final int maxDimension) {
        // Loading is asynchronous, so the marker appears after this returns. The callback removes
        // whatever marker exists at that moment, so overlapping loads leave a single marker.
        Glide.with(getActivity().getApplicationContext())
                .load(MAP_MARKER_RESOURCE)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(maxDimension, maxDimension) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap>
                            glideAnimation)
                    {
                        if (mGoogleMap != null) {
                            if (mSelectionMarker != null) mSelectionMarker.remove();
                            mSelectionMarker =
                                    mGoogleMap.addMarker(new MarkerOptions()
                                            .position(location)
                                            .flat(false)
                                            .anchor(0.5f,0.5f)
                                            .icon(BitmapDescriptorFactory.fromBitmap(resource)));
                        }
                    }
                });

    }

    /**
     * Callback for checking when the zoom is completed.
     */
    interface ZoomCompleted {
        void onZoomCompleted();
    }

    /**
     * Should be called whenever back button is pressed.
     * @return Returns true if backpressed was consumed by fragment.
     */
    @Override
    public boolean onBackPressed() {
        // Both steps can run on one press. With the box visible at zoom 17, the marker is removed,
        // the box hides, a zoom-out to 9 starts and true is returned. When the zoom finishes, the
        // activity's back handling runs again; the marker is now null and the zoom is 9, so this
        // returns false and the activity closes.
        boolean backpressConsumed = false;

        /* Hide the info box when back pressed first */
        if (mIsInfoBoxVisible && mSelectionMarker != null) {
            mSelectionMarker.remove();
            hideInfoBox();
            mSelectionMarker = null;
            backpressConsumed = true;
        }

        /* Zoom out to ZOOM_OUT_TO_ON_EXIT. If the zoom isn't complete, don't allow back press. */
        if (mGoogleMap != null && mGoogleMap.getCameraPosition().zoom > ZOOM_OUT_TO_ON_EXIT) {
            zoomOutMap(new ZoomCompleted() {
                @Override
                public void onZoomCompleted() {
                    getActivity().onBackPressed();
                }
            });
            backpressConsumed = true;
        }

        return backpressConsumed;
    }

    /**
     * Zooms out the map to ZOOM_OUT_TO_ON_EXIT level.
     */
    private void zoomOutMap(final ZoomCompleted zoomCompleted) {
        // Both callers reach this only once the map exists: the back path checks mGoogleMap, and
        // the select path needs a marker, which generateMarker adds only when a map is present.
        CameraPosition cp = mGoogleMap.getCameraPosition();
        float currentZoom = cp.zoom;
        Log.e(TAG, "Current zoom: " + currentZoom + ", zoom out level: " + ZOOM_OUT_TO_ON_EXIT);
        if (currentZoom > ZOOM_OUT_TO_ON_EXIT) {
            // Completion runs once, when the zoom-out animation finishes. An interrupted
            // animation completes nothing.
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_OUT_TO_ON_EXIT),
                    new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    zoomCompleted.onZoomCompleted();
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            // At or beyond the exit level, the callback runs immediately and synchronously.
            zoomCompleted.onZoomCompleted();
        }
    }

    /**
     * Through these SectionActions members, this screen adds no items and ignores database
     * changes.
     */
    @Override
    public boolean addsItem() {
        return false;
    }

    @Override
    public void addItem() {
        // Not needed here.
    }

    /**
     * Unlike a map tap, the camera jumps straight to the place at zoom 17 with no tilt, and no
     * geocode runs because the place already has a name. Without a map the box still shows, but no
     * marker is placed.
     */
    public void onPlaceSelected(Place place) {
        if (mSelectionMarker != null) mSelectionMarker.remove();
        if (mGeocodeSubscription != null) mGeocodeSubscription.unsubscribe();

        mInfoTitleTextView.setText(place.getName());
        mLoadingTitleProgressBar.setVisibility(View.GONE);
        mInfoTitleTextView.setVisibility(View.VISIBLE);
        LatLng latLng = place.getLatLng();
        mInfoDescriptionTextView.setText(Utils.converLatLngToDms(latLng));

        showInfoBox();

        if (mGoogleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(ZOOM_DEFAULT)
                    .tilt(0)
                    .build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mGoogleMap.moveCamera(cameraUpdate);

            generateMarker(latLng, "", mMarkerSize);
        }

    }

    @Override
    public void onDatabaseChanged() {
        // Not needed here.
    }
}
