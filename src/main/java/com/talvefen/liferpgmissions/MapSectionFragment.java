/*
 * Shows missions that have a stored location as draggable, tinted markers on a Google Map inside a
 * fragment, with an info box for the tapped mission. The map is built only when the activity
 * reports the map feature as enabled. In that case initializeMap adds a SupportMapFragment and
 * connects a GoogleApiClient, and its connection callback requests the map, so onMapReady runs
 * only once location services are connected. onMapReady wires click, long-click, marker-click and
 * drag listeners, loads missions from DatabaseAdapter on an io thread and builds each marker
 * bitmap with Glide. The selected mission, its marker and the info-box visibility flag are shared
 * by those listeners, the popup menu and back handling, while the camera is kept in instance state
 * and in SharedPreferences.
 */
package com.talvefen.liferpgmissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The lint warning is suppressed for the whole class; the location calls shown here sit after the
 * runtime permission check in focusCurrentLocation.
 */
@SuppressWarnings("MissingPermission")
public class MapSectionFragment extends Fragment implements SectionActions,
        OnMapReadyCallback {

    public static final String TAG = "Map";
    /**
     * Preference keys for the camera that onStop saves and onMapReady reads back. Latitude and
     * longitude are stored as raw long bits because SharedPreferences has no double type, so no
     * precision is lost as it would be with putFloat.
     */
    public static final String MAP_TARGET_LAT = "map_target_lat";
    public static final String MAP_TARGET_LONG = "map_target_long";
    public static final String MAP_ZOOM = "map_zoom";
    public static final String MAP_BEARING = "map_bearing";
    public static final String MAP_TILT = "map_tilt";
    /**
     * Zoom used when centring on the device's last location. ZOOM_LEVEL_LOCATION_RETURN is used
     * for place search results, and for the info-box tap when the map is zoomed out past 15.
     */
    public static final int ZOOM_DEFAULT = 16;
    public static final int ZOOM_LEVEL_LOCATION_RETURN = 17;
    /**
     * Marker edge length in dp. onMapReady converts it to pixels in mMarkerSize; for example, 28
     * dp at density 3.0 gives 84 px.
     */
    public static final int MARKER_SIZE = 28;
    /**
     * Set in onMapReady and reset to null in onDestroy, so callbacks that may run outside that
     * window test it first.
     */
    public GoogleMap mGoogleMap;
    /**
     * Request codes that route the location permission result and the place autocomplete result to
     * their handlers.
     */
    public static final int REQUEST_CODE_LOCATION = 7;
    public static final int REQUEST_CODE_PLACE_AUTOCOMPLETE = 449;
    /**
     * Bundle keys for the camera position and last location, written in onSaveInstanceState and
     * read in onViewCreated.
     */
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";
    /**
     * Camera restored from instance state. When it is set, focusCurrentLocation prefers it over
     * the device location.
     */
    private CameraPosition mCameraPosition;
    private Location mLastKnownLocation;
    private GoogleApiClient mGoogleApiClient;
    private SupportMapFragment mMapFragment;
    private int mTargetSize;
    /**
     * True until the first onMapReady finishes, and while it is true the camera saved in
     * SharedPreferences is not applied. onBackPressed sets it back when it lets the back press
     * through.
     */
    private boolean mIsFirstLoad = true;

    /**
     * Mission shown in the info box. A marker tap sets it and a delete clears it, and it is the
     * target of the edit, complete, break-down and delete actions.
     */
    private Mission mSelectedMission;
    /**
     * Markers added by generateMarker, each tagged with its Mission. The list is cleared together
     * with the map and is searched by removeMarkers.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    private Marker mSelectedMissionMarker;
    private Resources mResources;
    private int mMarkerSize;

    /**
     * Becomes true when the slide-in animation starts and false only when the hide animation ends,
     * so a second marker tap during the slide-in does not start it again.
     */
    private boolean mIsInfoBoxVisible;

    private LinearLayout mMissionInfoBox;
    private TextView mMissionTitle;
    private TextView mMissionDescription;

    private TextView mItemNotPurchasedText;
    private Marker mSelectionMarker;
    /**
     * Tint painted over the marker background in generateMarker. It is resolved in onCreateView.
     */
    private int mMarkerColor;
    private DatabaseAdapter mDatabaseAdapter;
    /**
     * Taken from MainActivity in onCreate and may stay null; the camera save in onStop and the
     * restore in onMapReady both skip when it is null.
     */
    SharedPreferences mSharedPreferences;
    private MenuItem mSearchMenuItem;

    public MapSectionFragment() {
    }

    /**
     * Takes no arguments. The empty public constructor above is what the framework uses when it
     * recreates the fragment.
     */
    public static MapSectionFragment newInstance() {
        MapSectionFragment fragment = new MapSectionFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only once a map exists, because the camera position comes from it.
        // mLastKnownLocation may still be null and is then stored as null.
        if (mGoogleMap != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, mGoogleMap.getCameraPosition());
            outState.putParcelable(KEY_LOCATION, mLastKnownLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the place search action to the activity's menu.
        setHasOptionsMenu(true);
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            mSharedPreferences = mainActivity.mSharedPreferences;
        }
        // The adapter opened here serves marker loading, drag saves, the undo action and the
        // selected-mission refresh.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called in Map");
        // Resolved before any marker bitmap is drawn, since generateMarker only runs after
        // onMapReady.
        mMarkerColor = ContextCompat.getColor(getActivity(), R.color.lightBlueA400);
        return inflater.inflate(R.layout.fragment_map_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores what onSaveInstanceState put in, so focusCurrentLocation later uses the saved
        // camera rather than the device location.
        if (savedInstanceState != null) {
            mLastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
        }

        mMissionInfoBox = (LinearLayout) view.findViewById(R.id.missionInfoBox);
        mMissionTitle = (TextView) view.findViewById(R.id.missionTitleText);
        mMissionDescription = (TextView) view.findViewById(R.id.missionDescriptionText);
        // Stays hidden until a marker tap slides it in.
        mMissionInfoBox.setVisibility(View.GONE);
        // Tapping the info box re-centres on the selected mission and keeps the current zoom
        // unless it is below 15. For example, at zoom 12 the camera goes to 17, while at zoom 16
        // it stays at 16.
        mMissionInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleMap == null || mSelectedMission == null) return;
                LatLng position = new LatLng(mSelectedMission.mLatitude, mSelectedMission.mLongitude);
                float currentZoomLevel = mGoogleMap.getCameraPosition().zoom;
                if (currentZoomLevel < 15) {
                    currentZoomLevel = ZOOM_LEVEL_LOCATION_RETURN;
                }
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, currentZoomLevel));
            }
        });

        // Edit and complete hand the selected mission to MainActivity and do nothing while none is
        // selected.
        final Button editMissionButton = (Button) view.findViewById(R.id.editMissionButton);
        final Button completeMissionButton = (Button) view.findViewById(R.id.completeMissionButton);
        editMissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedMission != null) {
                    ((MainActivity) getActivity()).editMission(mSelectedMission.getId());
                }
            }
        });
        completeMissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedMission != null) {
                    ((MainActivity) getActivity()).completeMission(mSelectedMission);
                }
            }
        });

        ImageButton completeMissionImageButton = (ImageButton) view.findViewById(R.id.completeMissionImageButton);
        ImageButton editMissionImageButton = (ImageButton) view.findViewById(R.id.editMissionImageButton);
        ImageButton deleteMissionImageButton = (ImageButton) view.findViewById(R.id.deleteMissionImageButton);

        mItemNotPurchasedText = (TextView) view.findViewById(R.id.itemNotPurchasedText);
        // The map is built only when the activity reports it as enabled; otherwise a notice is
        // shown. initializeMap can be called later to hide that notice and build the map.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.mIsMapEnabled) {
            initializeMap();
        } else {
            mItemNotPurchasedText.setVisibility(View.VISIBLE);
        }

        // Overflow popup with break-down, delete and navigate actions for the selected mission.
        // Returning true consumes a handled item, and false lets other ids through.
        final ImageButton additionalMapActionsButton = (ImageButton) view.findViewById(R.id.mapActionsOverflowButton);
        additionalMapActionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), additionalMapActionsButton);
                popup.inflate(R.menu.actions_map_missions);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        MainActivity activity = (MainActivity) getActivity();
                        switch (id) {
                            case R.id.action_break_down_mission:
                                if (mSelectedMission != null) {
                                    activity.breakDownMission(mSelectedMission.getId());
                                }
                                return true;
                            case R.id.action_delete_mission:
                                // The order matters here. The info box is hidden and the marker
                                // removed while mSelectedMission still points at the mission; then
                                // the activity deletes it and the selection is cleared so later
                                // actions find none.
                                if (mSelectedMission != null) {
                                    hideInfoBox();
                                    if (mSelectedMissionMarker != null) {
                                        mSelectedMissionMarker.remove();
                                    }
                                    activity.deleteMission(mSelectedMission);
                                    mSelectedMission = null;
                                }
                                return true;
                            case R.id.action_navigate_to_mission:
                                // Builds a navigation URI from the selected marker's position,
                                // such as google.navigation:q=48.85,2.35, and restricts the intent
                                // to the Google Maps app package.
                                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + mSelectedMissionMarker.getPosition().latitude + "," + mSelectedMissionMarker.getPosition().longitude);
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                startActivity(mapIntent);
                                return true;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Hides the not-purchased notice if the view exists, places a new SupportMapFragment in the
     * map container through the child fragment manager, and connects a GoogleApiClient for
     * location services. getMapAsync is called only from onConnected, so onMapReady, and with it
     * focusCurrentLocation's use of the fused location API, waits for a live connection.
     */
    public void initializeMap() {
        if (mItemNotPurchasedText != null) {
            mItemNotPurchasedText.setVisibility(View.GONE);
        }
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, mMapFragment).commit();

        // enableAutoManage ties connect and disconnect to the activity's lifecycle. onDestroy
        // calls stopAutoManage so the activity can take another auto-managed client if the map is
        // initialized again. Connection failures are ignored here.
        mGoogleApiClient = new GoogleApiClient
                .Builder(getActivity())
                .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        mMapFragment.getMapAsync(MapSectionFragment.this);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_map, menu);
        mSearchMenuItem = menu.findItem(R.id.action_place_search);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_place_search) {
            try {
                // Opens the place autocomplete screen, whose result arrives in onActivityResult
                // under REQUEST_CODE_PLACE_AUTOCOMPLETE. If Play Services is missing or out of
                // date, nothing is shown, but the item still counts as handled.
                Intent intent = new PlaceAutocomplete.IntentBuilder(2)
                        .build(getActivity());
                startActivityForResult(intent, REQUEST_CODE_PLACE_AUTOCOMPLETE);
            } catch (GooglePlayServicesRepairableException e) {
                // Indicates that Google Play Services is either not installed or not up to date.
            } catch (GooglePlayServicesNotAvailableException e) {
                // Indicates that Google Play Services is not available and the problem is not easily
                // resolvable.
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PLACE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a successful pick moves the camera, jumping without animation to the place
                // at zoom 17. A cancel or error result is ignored, and so is a result that arrives
                // before the map is ready.
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                if (mGoogleMap != null) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), ZOOM_LEVEL_LOCATION_RETURN));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean addsItem() {
        return false;
    }

    @Override
    public void addItem() {
        Toast.makeText(getActivity(), "Adding Location", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed in steps. First it closes the info box, then it removes a pending
        // selection marker, and only when neither is present does it let the caller handle back.
        if (mIsInfoBoxVisible) {
            hideInfoBox();
            return true;
        } else if (mSelectionMarker != null) {
            mSelectionMarker.remove();
            mSelectionMarker = null;
            return true;
        }

        // Letting back through marks the next onMapReady as a first load, so that call will not
        // apply the camera stored in SharedPreferences.
        mIsFirstLoad = true;
        return false;
    }

    @Override
    public void onDatabaseChanged() {
        // Missions were added, edited, completed or deleted: the markers are drawn again.
        if (mGoogleMap != null) {
            onLocationUpdated(true);
        }
    }

    @Override
    public void onStop() {
        // Saves the camera each time the fragment stops, for onMapReady to restore on a later load
        // that is not the first. apply writes in the background.
        super.onStop();
        if (mGoogleMap != null && mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            CameraPosition ps = mGoogleMap.getCameraPosition();

            // Raw long bits round-trip exactly, so Double.longBitsToDouble in onMapReady gives
            // back the same latitude, such as 51.507351, where a float would keep only about seven
            // significant digits.
            editor.putLong(MAP_TARGET_LAT, Double.doubleToRawLongBits(ps.target.latitude));
            editor.putLong(MAP_TARGET_LONG, Double.doubleToRawLongBits(ps.target.longitude));
            editor.putFloat(MAP_ZOOM, ps.zoom);
            editor.putFloat(MAP_BEARING, ps.bearing);
            editor.putFloat(MAP_TILT, ps.tilt);

            editor.apply();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the map first makes callbacks still in flight, such as Glide marker loads and
        // Snackbar events, skip their map work.
        mGoogleMap = null;
        if (mGoogleApiClient != null) {
            // Releases the auto-managed client from the activity and disconnects it if it is still
            // connected.
            mGoogleApiClient.stopAutoManage(getActivity());
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. If it is denied,
        // the map stays without the my-location layer.
        if (requestCode == REQUEST_CODE_LOCATION &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            focusCurrentLocation(mGoogleMap);
        }
    }

    /**
     * Returns without touching the map unless fine or coarse location is granted. Otherwise it
     * turns on the my-location layer and places the camera: a saved instance camera comes first,
     * then the last known device location at zoom 16. With neither, the my-location button is
     * hidden.
     */
    private void focusCurrentLocation(GoogleMap googleMap) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);

        // A location restored from instance state is kept instead of asking the fused provider,
        // which can return null when no fix is cached.
        if (mLastKnownLocation == null) {
            mLastKnownLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
        }

        // Set the map's camera position to the saved position or the current location of the device.
        if (mCameraPosition != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        } else if (mLastKnownLocation != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude()), ZOOM_DEFAULT));
        } else {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map settings are applied before any camera or marker work: tilt gestures off, zoom
        // controls on, buildings and indoor maps on, and a style read from a raw resource.
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.setBuildingsEnabled(true);
        mGoogleMap.setIndoorEnabled(true);

        mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_aubergine));

        //Check if location permission is available
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            focusCurrentLocation(googleMap);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }

        // Converts dp to pixels for the current screen. MARKER_SIZE 28 gives 28 × density, such as
        // 84 px at density 3.0, and the 24 dp target size is converted the same way.
        mMarkerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                MARKER_SIZE, getActivity().getResources().getDisplayMetrics());

        mTargetSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getActivity().getResources().getDisplayMetrics());

        // Markers load only while the list is empty, so a ready event with markers already listed
        // does not add a second set.
        if (mMarkers.size() == 0) {
            loadMarkers();
        }

        // A plain tap on the map closes the info box.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mIsInfoBoxVisible) {
                    hideInfoBox();
                }
            }
        });
        // A long press gives haptic feedback and hands the pressed position to MainActivity to
        // start a new mission there.
        mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng location) {
                View mapFragmentView = mMapFragment.getView();
                if (mapFragmentView != null) {
                    mapFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                ((MainActivity) getActivity()).addMission(location);
            }
        });
        // Only markers tagged with a Mission open the info box. The map toolbar is enabled on
        // every marker tap and disabled again when the box hides, and returning false keeps the
        // map's default marker handling.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
                Mission mission = (Mission) marker.getTag();
                if (mission != null) {
                    if (mSelectionMarker != null) {
                        mSelectionMarker.remove();
                    }

                    // The slide-in runs only while the box is hidden. Tapping another marker while
                    // the box is open just swaps the texts.
                    if (!mIsInfoBoxVisible) {
                        ViewAnimator.animate(mMissionInfoBox).slideLeft().duration(350)
                                .alpha(0, 0.7f).onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                mMissionInfoBox.setVisibility(View.VISIBLE);
                                mIsInfoBoxVisible = true;
                            }
                        }).start();
                    }

                    mSelectedMission = mission;
                    // Blank or whitespace-only titles and descriptions fall back to placeholder
                    // strings; onLocationUpdated repeats the same rule.
                    mMissionTitle.setText((mission.getTitle().trim().isEmpty()) ? getString(R.string.mission_title_unknown) : mission.getTitle());
                    mMissionDescription.setText((mission.getDescription().trim().isEmpty()) ? getString(R.string.no_description_available) : mission.getDescription());

                    mSelectedMissionMarker = marker;
                }

                return false;
            }
        });

        // The anonymous listener keeps the pre-drag coordinates in its own fields so the Snackbar
        // undo can put them back.
        mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            double mOriginalLatitude, mOriginalLongitude;
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(final Marker marker) {
                // The dragged marker's Mission is changed in place and saved on an io thread, and
                // the result is handled on the main thread.
                final Mission mission = (Mission) marker.getTag();
                if (mission != null) {
                    final double updatedLatitude = marker.getPosition().latitude;
                    final double updatedLongitude = marker.getPosition().longitude;

                    mission.mLatitude = updatedLatitude;
                    mission.mLongitude = updatedLongitude;
                    Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            // The boolean from updateMissionLocation is the single value emitted
                            // before completion.
                            boolean status = mDatabaseAdapter.updateMissionLocation(mission);
                            subscriber.onNext(status);
                            subscriber.onCompleted();
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Boolean>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(Boolean isUpdated) {
                                    if (isUpdated) {
                                        // The selected mission may be a different object with the
                                        // same id, so its coordinates are copied across; this
                                        // makes the info-box re-centring use the new position.
                                        if (mSelectedMission != null && mSelectedMission.getId().equals(mission.getId())) {
                                            mSelectedMission.mLatitude = mission.mLatitude;
                                            mSelectedMission.mLongitude = mission.mLongitude;
                                        }
                                        // Offers undo for the move. While the Snackbar shows, the
                                        // map's bottom padding equals its height, which keeps map
                                        // controls and the camera centre above it.
                                        Snackbar.with(getActivity())
                                                .animation(true)
                                                .text(R.string.mission_location_updated_notification)
                                                .actionLabel(R.string.undo)
                                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                                .eventListener(new EventListener() {
                                                    @Override
                                                    public void onShow(Snackbar snackbar) {
                                                        if (mGoogleMap != null) {
                                                            mGoogleMap.setPadding(0, 0, 0, snackbar.getHeight());
                                                        }
                                                    }

                                                    @Override
                                                    public void onDismissed(Snackbar snackbar) {
                                                        if (mGoogleMap != null) {
                                                            mGoogleMap.setPadding(0, 0, 0, 0);
                                                        }
                                                    }

                                                    @Override
                                                    public void onDismiss(Snackbar snackbar) {
                                                        onDismissed(snackbar); // the served library never calls onDismissed itself

                                                    }

                                                    @Override
                                                    public void onShown(Snackbar snackbar) {

                                                    }

                                                    @Override
                                                    public void onShowByReplace(Snackbar snackbar) {
                                                    }

                                                    @Override
                                                    public void onDismissByReplace(Snackbar snackbar) {
                                                    }
                                                })
                                                .actionListener(new ActionClickListener() {
                                                    @Override
                                                    public void onActionClicked(Snackbar snackbar) {
                                                        // Undo restores the coordinates saved in
                                                        // onMarkerDragStart, writes them straight to the
                                                        // database without the background Observable, and
                                                        // moves the marker back.
                                                        mission.mLatitude = mOriginalLatitude;
                                                        mission.mLongitude = mOriginalLongitude;
                                                        mDatabaseAdapter.updateMissionLocation(mission);
                                                        marker.setPosition(new LatLng(mOriginalLatitude, mOriginalLongitude));
                                                    }
                                                }
                                                )
                                                .show(getActivity());
                                    }
                                }
                            });
                }
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                // Records where the mission was before the drag. A marker without a Mission tag
                // leaves the previous values as they were.
                Mission mission = (Mission) marker.getTag();
                if (mission != null) {
                    mOriginalLatitude = mission.mLatitude;
                    mOriginalLongitude = mission.mLongitude;
                }
            }
        });

        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
            }
        });

        // After the first load, the camera saved by onStop replaces any camera set above by
        // focusCurrentLocation. A missing key reads as 0, giving target 0,0 and zoom 0.
        if (mSharedPreferences != null && !mIsFirstLoad) {
            double targetLatitude = Double.longBitsToDouble(mSharedPreferences.getLong(MAP_TARGET_LAT, 0));
            double targetLongitude = Double.longBitsToDouble(mSharedPreferences.getLong(MAP_TARGET_LONG, 0));
            LatLng target = new LatLng(targetLatitude, targetLongitude);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder()
                            .target(target)
                            .zoom(mSharedPreferences.getFloat(MAP_ZOOM, 0))
                            .bearing(mSharedPreferences.getFloat(MAP_BEARING, 0))
                            .tilt(mSharedPreferences.getFloat(MAP_TILT, 0))
                            .build()));
        }
        // Cleared only here, at the end of a ready map. onBackPressed is the one place that sets
        // it back to true.
        mIsFirstLoad = false;
    }


    /**
     * Reads every mission that has a location on an io thread, then on the main thread starts one
     * asynchronous marker build per mission. As a result, markers appear in whatever order their
     * bitmaps finish.
     */
    private void loadMarkers() {
        Observable.create(new Observable.OnSubscribe<ArrayList<Mission>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Mission>> subscriber) {
                ArrayList<Mission> missions = mDatabaseAdapter.getMissionLocations();
                subscriber.onNext(missions);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Mission>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is only logged, and no markers are added.
                        Log.e(TAG, "Error getting mission locations");
                    }

                    @Override
                    public void onNext(ArrayList<Mission> result) {
                        for (Mission mission : result) {
                            generateMarker(mission);
                        }
                    }
                });
    }

    /**
     * Slides the box out to the left by its own width, and only after that marks it hidden and
     * turns the map toolbar off. Calling it while the box is hidden does nothing.
     */
    private void hideInfoBox() {
        if (mIsInfoBoxVisible) {
            ViewAnimator.animate(mMissionInfoBox).translationX(0, -mMissionInfoBox.getWidth()).duration(350)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        mMissionInfoBox.setVisibility(View.GONE);
                        mIsInfoBoxVisible = false;
                        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
                    }
                }).start();
        }
    }

    /**
     * Removes every map marker and empties the marker list. With true, it hides the info box and
     * reloads all markers. With false, it reloads only the selected mission from the database on
     * the calling thread and refreshes the info-box text; if that mission no longer exists, the
     * selection becomes null and the old text stays.
     */
    public void onLocationUpdated(boolean isCurrentUserLocation) {
        mGoogleMap.clear();
        mMarkers.clear();
        if (isCurrentUserLocation) {
            hideInfoBox();
            loadMarkers();
        } else {
            // Refresh the selected mission's details from the database
            if (mSelectedMission != null) {
                Mission mission = mDatabaseAdapter.getMission(mSelectedMission.getId());
                mSelectedMission = mission;
                if (mission != null) {
                    mMissionTitle.setText((mission.getTitle().trim().isEmpty()) ? getString(R.string.mission_title_unknown) : mission.getTitle());
                    mMissionDescription.setText((mission.getDescription().trim().isEmpty()) ? getString(R.string.no_description_available) : mission.getDescription());
                }
            }
        }
    }

    /**
     * Rebuilds all markers from the database without touching the info box or the selection.
     */
    public void reloadMarkers() {
        mGoogleMap.clear();
        mMarkers.clear();
        loadMarkers();
    }

    /**
     * For each given mission, removes from the map the first listed marker whose tag has the same
     * id. The scan costs missions times markers, and an id with no marker is simply passed over.
     */
    public void removeMarkers(ArrayList<Mission> missions) {
        for (Mission mission : missions) {
            for (Marker marker : mMarkers) {
                Mission missionToRemove = (Mission) marker.getTag();
                if (missionToRemove != null && missionToRemove.getId().equals(mission.getId())) {
                    marker.remove();
                    break;
                }
            }
        }
    }

    /**
     * Builds a marker through two chained Glide loads: first the background drawable, then the
     * mission's icon from assets/icons. The background is tinted with mMarkerColor, and the icon,
     * or a letter if it fails to load, is drawn at 60% in its centre. The result is scaled to
     * mMarkerSize, added to the map, tagged with the mission and listed in mMarkers. Using the
     * application context keeps the loads from being tied to the fragment's lifecycle.
     */
    private void generateMarker(final Mission mission) {
        final LatLng position = new LatLng(mission.mLatitude, mission.mLongitude);
        final String icon = mission.getIconFileName();
        final Context appContext = getActivity().getApplicationContext();
        // Load Marker Background
        Glide.with(appContext)
                .load(R.drawable.ic_mission_bg)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Load Icon for Mission
                        Glide.with(appContext)
                                .load("file:///android_asset/icons/" + icon)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                        // When the icon cannot load, the first character of the
                                        // mission title stands in, or "?" for a blank title, drawn
                                        // at the background's height.
                                        TextDrawable textDrawable = new TextDrawable(mResources, (mission.getTitle().trim().isEmpty()) ? "?" : mission.getTitle().substring(0, 1), Color.TRANSPARENT, resource.getHeight());
                                        Bitmap textBitmap = Utils.drawableToBitmap(textDrawable);

                                        Bitmap markerBitmap = Bitmap.createBitmap(resource.getWidth(),
                                                resource.getHeight(), resource.getConfig());
                                        Canvas canvas = new Canvas(markerBitmap);

                                        canvas.drawBitmap(resource, 0, 0, null);
                                        // SRC_ATOP paints the tint only where the background is
                                        // opaque, so its shape and transparent edges are kept.
                                        canvas.drawColor(mMarkerColor, PorterDuff.Mode.SRC_ATOP);
                                        Matrix matrix = new Matrix();
                                        // Scales first, then centres. With a 96 px background and
                                        // a 96 px glyph, the glyph shrinks to 57.6 px and is
                                        // offset by (96 − 57.6) / 2 = 19.2 px on each axis.
                                        matrix.postScale(0.6f, 0.6f);
                                        matrix.postTranslate((canvas.getWidth() - 0.6f * textBitmap.getWidth()) * 0.5f,
                                                (canvas.getHeight() - 0.6f * textBitmap.getHeight()) * 0.5f);
                                        canvas.drawBitmap(textBitmap, matrix, null);


                                        int width = resource.getWidth();
                                        int height = resource.getHeight();
                                        // Per-axis factors that bring the composed bitmap to an
                                        // mMarkerSize square, such as 84 / 96 = 0.875 for a 96 px
                                        // background at density 3.0.
                                        float scaleWidth = ((float) mMarkerSize) / width;
                                        float scaleHeight = ((float) mMarkerSize) / height;

                                        // CREATE A MATRIX FOR THE MANIPULATION
                                        Matrix scaleMatrix = new Matrix();
                                        // RESIZE THE BIT MAP
                                        scaleMatrix.postScale(scaleWidth, scaleHeight);

                                        markerBitmap = Bitmap.createBitmap(markerBitmap, 0, 0, width, height, scaleMatrix, false);
                                        // The map may already be gone when the load ends, so the
                                        // marker is added only while a map exists.
                                        if (mGoogleMap != null) {
                                            Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(position).draggable(true).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
                                            marker.setTag(mission);
                                            mMarkers.add(marker);
                                        }
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap loadedIcon, GlideAnimation<? super Bitmap> glideAnimation) {
                                        Bitmap markerBitmap = Bitmap.createBitmap(resource.getWidth(),
                                                resource.getHeight(), resource.getConfig());
                                        Canvas canvas = new Canvas(markerBitmap);

                                        canvas.drawBitmap(resource, 0, 0, null);
                                        canvas.drawColor(mMarkerColor, PorterDuff.Mode.SRC_ATOP);
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(0.6f, 0.6f);
                                        // Uses the same centring as the fallback, based on the
                                        // loaded icon's size; the two branches differ only in what
                                        // is drawn in the middle.
                                        matrix.postTranslate((canvas.getWidth() - 0.6f * loadedIcon.getWidth()) * 0.5f,
                                                (canvas.getHeight() - 0.6f * loadedIcon.getHeight()) * 0.5f);
                                        canvas.drawBitmap(loadedIcon, matrix, null);


                                        int width = resource.getWidth();
                                        int height = resource.getHeight();
                                        float scaleWidth = ((float) mMarkerSize) / width;
                                        float scaleHeight = ((float) mMarkerSize) / height;

                                        // CREATE A MATRIX FOR THE MANIPULATION
                                        Matrix scaleMatrix = new Matrix();
                                        // RESIZE THE BIT MAP
                                        scaleMatrix.postScale(scaleWidth, scaleHeight);

                                        markerBitmap = Bitmap.createBitmap(markerBitmap, 0, 0, width, height, scaleMatrix, false);
                                        if (mGoogleMap != null) {
                                            Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(position).draggable(true).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
                                            marker.setTag(mission);
                                            mMarkers.add(marker);
                                        }
                                    }
                                });

                    }
                });
    }
}
