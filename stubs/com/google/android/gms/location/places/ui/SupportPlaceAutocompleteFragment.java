// Stand-in for the old Places API's SupportPlaceAutocompleteFragment (see README): a search field;
// the typed text, once submitted, becomes a Place through Android's Geocoder.
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class SupportPlaceAutocompleteFragment extends Fragment implements PlaceSelectionListener {
    private PlaceSelectionListener mListener;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new PlaceSearchField(inflater.getContext(), this);
    }

    @Override
    public void onPlaceSelected(Place place) {
        if (mListener != null) mListener.onPlaceSelected(place);
    }

    @Override
    public void onError(Status status) {
        if (mListener != null) mListener.onError(status);
    }
}
