// Stands in for Google Maps' MapFragment (com.google.android.gms.maps): its view is a text view
// that its GoogleMap writes to; getMapAsync hands that map to each callback, on the main thread,
// once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MapFragment extends Fragment {
    private final ArrayList<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    public void getMapAsync(OnMapReadyCallback callback) {
        mWaiting.add(callback);
        if (mMap != null) handOver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        mMap = new GoogleMap(view);
        handOver();
        return view;
    }

    private void handOver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            while (mMap != null && !mWaiting.isEmpty()) mWaiting.remove(0).onMapReady(mMap);
        });
    }
}
