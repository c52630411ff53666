// Stand-in for Google Maps Android utility library clustering: holds the items and, on cluster() (run on each
// camera idle), shows each as a marker with its title and snippet; it does not group nearby items.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, T> shown = new HashMap<>();
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        for (Marker marker : shown.keySet()) {
            marker.remove();
        }
        shown.clear();
        for (T item : items) {
            shown.put(map.addMarker(new MarkerOptions().position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet())), item);
        }
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = shown.get(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
