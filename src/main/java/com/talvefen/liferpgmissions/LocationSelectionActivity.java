/*
 * Hosts a map fragment in which the user picks a point, and hands the chosen coordinates back to
 * the caller as an activity result. An optional starting point arrives as "lat"/"lng" extras and
 * is passed to the fragment, and places picked in the autocomplete fragment are forwarded to it
 * too. When the user confirms, the fragment calls onLocationSelected, which sets RESULT_OK with
 * the same keys and finishes. Back presses go to the fragment first, and the orientation lock
 * taken in onCreate is released in onDestroy.
 */
package com.talvefen.liferpgmissions;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;

public class LocationSelectionActivity extends AppCompatActivity implements ActivityIdentifier {

    public static final String TAG = "LocationSelectionAct";

    private LocationSelectionFragment mLocationSelectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        final double startLat, startLng;
        boolean hasStartLatLng = false;

        Bundle extras = getIntent().getExtras();
        // Any extras at all count as a starting point, and Bundle.getDouble yields 0.0 for a
        // missing key, so extras without "lat" and "lng" start at 0,0.
        if (extras != null) {
            startLat = extras.getDouble("lat");
            startLng = extras.getDouble("lng");
            hasStartLatLng = true;
        } else {
            startLat = 0.0f;
            startLng = 0.0f;
        }

        // Looking the fragment up by tag first lets a recreated activity reuse the restored
        // fragment instead of adding a second one to the container.
        mLocationSelectionFragment = (LocationSelectionFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_fragment_location_selection");
        if (mLocationSelectionFragment == null) {
            if (!hasStartLatLng) mLocationSelectionFragment = LocationSelectionFragment.newInstance();
            else mLocationSelectionFragment = LocationSelectionFragment.newInstance(startLat, startLng);

            ft.add(R.id.containerLayout, mLocationSelectionFragment,
                    "tag_fragment_location_selection");
        }
        ft.commit();

        // Autocomplete fragment setup
        SupportPlaceAutocompleteFragment autocompleteFragment =
                (SupportPlaceAutocompleteFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.placeAutoCompleteFragment);

        if (autocompleteFragment != null) {
            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    // The fragment moves the camera, fills the info box and places the marker for
                    // the chosen place.
                    if (mLocationSelectionFragment != null) {
                        mLocationSelectionFragment.onPlaceSelected(place);
                    }
                }

                @Override
                public void onError(Status status) {
                }
            });
        }

        // Disable orientation changes
        Utils.lockOrientation(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // A true return means the fragment used the press by closing the info box or starting a
        // zoom-out, so the activity must not finish yet.
        if (mLocationSelectionFragment != null) {
            if (mLocationSelectionFragment.onBackPressed()) return;
        }

        super.onBackPressed();
    }

    /**
     * Called by the fragment once its zoom-out finishes. The extras use the same keys this
     * activity reads on start, so a caller can pass the result back in as the next starting point.
     */
    public void onLocationSelected(LatLng latLng) {
        Intent i = new Intent();

        i.putExtra("lat", latLng.latitude);
        i.putExtra("lng", latLng.longitude);
        setResult(RESULT_OK, i);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unlockOrientation(this);
    }

    @Override
    public int getActivityIdentifier() {
        return ACTIVITY_OTHER;
    }

    @Override
    public void onCompleteMissionFromNotification(long id) {
        // Not needed here.
    }

    @Override
    public void onEditMissionFromNotification(long id) {
        // Not needed here.
    }
}
