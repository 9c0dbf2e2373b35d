// Stand-in for the old Places API's search screen (see README; declared in the app's manifest, as
// the library's own manifest would): a search field that returns the Place found as its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocompleteActivity extends Activity implements PlaceSelectionListener {
    private PlaceSearchField mSearchField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchField = new PlaceSearchField(this, this);
        setContentView(mSearchField);
        mSearchField.requestFocus();
    }

    @Override
    public void onPlaceSelected(Place place) {
        setResult(RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_NAME, place.getName())
                .putExtra(PlaceAutocomplete.EXTRA_LAT, place.getLatLng().latitude)
                .putExtra(PlaceAutocomplete.EXTRA_LNG, place.getLatLng().longitude));
        finish();
    }

    @Override
    public void onError(Status status) {
        mSearchField.setError(status.getStatusMessage());
    }
}
