// Stand-in for Google Play services Maps' SupportMapFragment: a support Fragment with a plain View (nothing is
// drawn) that hands its GoogleMap to getMapAsync's callback on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(getResources().getDisplayMetrics().density);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
