// Stands in for Google Maps' GoogleMap (com.google.android.gms.maps), a map renderer fed by map
// servers: it keeps the camera and the markers it is given and shows them as text in the view of
// its MapFragment; a tap on that view is a map click at the camera's target.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    private final TextView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<LatLng> mMarkers = new ArrayList<LatLng>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;

    GoogleMap(TextView view) {
        mView = view;
        show();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The stand-in knows no location of its own to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        mView.setOnClickListener(v -> listener.onMapClick(mTarget));
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options.getPosition());
        show();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) mTarget = update.mTarget;
        if (!Float.isNaN(update.mZoom)) mZoom = update.mZoom;
        show();
    }

    /** Moves at once: the stand-in draws no frames in between. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void show() {
        StringBuilder text = new StringBuilder("Map: " + mTarget + ", zoom " + mZoom);
        for (LatLng marker : mMarkers) text.append("\nMarker: ").append(marker);
        mView.setText(text);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
