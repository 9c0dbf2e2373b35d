// Part of the stand-in for the old Places API (see README): a search field that turns the typed
// text into a Place through Android's Geocoder, and tells its listener on the main thread.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

class PlaceSearchField extends EditText {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PlaceSelectionListener mListener;

    PlaceSearchField(Context context, PlaceSelectionListener listener) {
        super(context);
        mListener = listener;
        setSingleLine();
        setHint(android.R.string.search_go);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnEditorActionListener((view, actionId, event) -> {
            search(getText().toString().trim());
            return true;
        });
    }

    /**
     * Unlike the Places library, which asks Google's Places service and suggests places while
     * typing, this stub only looks up the submitted text with Android's Geocoder and keeps the
     * first address.
     */
    void search(final String text) {
        if (text.isEmpty()) return;
        if (!Geocoder.isPresent()) {
            mListener.onError(new Status(CommonStatusCodes.API_NOT_CONNECTED, "No geocoder on this device"));
            return;
        }
        final Geocoder geocoder = new Geocoder(getContext());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    mMainHandler.post(() -> deliver(text, addresses));
                }

                @Override
                public void onError(String message) {
                    mMainHandler.post(() -> mListener.onError(new Status(CommonStatusCodes.ERROR, message)));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(text, 1);
                    mMainHandler.post(() -> deliver(text, addresses));
                } catch (IOException e) {
                    mMainHandler.post(() -> mListener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
                }
            }).start();
        }
    }

    private void deliver(String text, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            mListener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + text));
            return;
        }
        Address address = addresses.get(0);
        CharSequence name = address.getFeatureName() != null ? address.getFeatureName()
                : address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : text;
        mListener.onPlaceSelected(new Place(name, new LatLng(address.getLatitude(), address.getLongitude())));
    }
}
