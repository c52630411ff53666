/*
 * Lets the user pick a single position on a map and return it to the caller. An existing position
 * may arrive as lat and lon string extras; otherwise the camera opens on a default centre with no
 * marker. A long press places or moves the one marker, shows save (and delete, if allowed) and
 * hides exit. Saving returns the marker's coordinates as strings with RESULT_OK. Deleting clears
 * the map and restores the exit button, and exiting returns a delete flag with RESULT_OK when a
 * position was loaded at start, or RESULT_CANCELED otherwise.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import water.maken.tools.MapTools;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;

public class SetPositionActivity extends AppCompatActivity implements
        OnMapReadyCallback {
    SupportMapFragment mapFragment;
    private final float DEFAULT_ZOOM = 5.2f;
    /**
     * Compared by reference in onMapReady, so a position parsed from the extras counts as saved
     * even if its value equals this one.
     */
    private final LatLng START_POSITION = MapTools.ITALY_LATLNG;
    private GoogleMap gMap;
    private LatLng savedPosition;
    private Marker my_marker;
    private LoadingView loadingView;
    private LinearLayout helpLayout;
    private Button deletePosition;
    private Button savePosition;
    private Button exitButton;
    /**
     * Read from the show_delete_position extra, true when that extra is absent; stays false when
     * there are no extras at all.
     */
    private boolean showDeletePosition;
    /**
     * Set only when the map opens on a position from the extras; Exit uses it to decide whether to
     * report a deletion.
     */
    private boolean hasSettedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_user_position);
        MapTools.canShowMap(this, true);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.map);
        // The map loads asynchronously; gMap stays null until onMapReady runs.
        mapFragment.getMapAsync(this);
        setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>", getString(R.string.action_bar_title_color), getString(R.string.set_position))));
        Bundle bundle = getIntent().getExtras();
        savedPosition = START_POSITION;
        // Both coordinates must be present, and a coordinate whose text equals the string form of
        // -10000.0 makes the extras count as no position; e.g. lat "45.4" with lon "-10000.0"
        // keeps the default.
        if (bundle != null && bundle.containsKey("lat") && bundle.containsKey("lon")
                && (!bundle.getString("lat").equalsIgnoreCase(String.valueOf(-10000.0))
                && !bundle.getString("lon").equalsIgnoreCase(String.valueOf(-10000.0)))){
            savedPosition = new LatLng(Double.parseDouble(bundle.getString("lat")),
                    Double.parseDouble(bundle.getString("lon")));
        }
        helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        deletePosition = (Button) findViewById(R.id.remove_position);
        savePosition = (Button) findViewById(R.id.save_position);
        exitButton = (Button) findViewById(R.id.exit);
        if (bundle != null) showDeletePosition = bundle.getBoolean("show_delete_position", true);
        loadingView = new LoadingView(this);
        loadingView.setOnRetryClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        loadingView.ShowLoading();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        loadingView.HideLoading();
        gMap = googleMap;
        gMap.getUiSettings().setMapToolbarEnabled(true);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setZoomGesturesEnabled(true);
        // The camera centres on the saved position or the default, at the same zoom either way.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(savedPosition, DEFAULT_ZOOM));
        if (savedPosition != START_POSITION) {
            addMarker(savedPosition);
            hasSettedPosition = true;
        }
        gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                HideHelp();
                addMarker(latLng);
            }
        });
    }

    /**
     * Creates the marker on first use and only moves it afterwards, so at most one user marker
     * exists; each call also records latLng as the position SavePosition will return.
     */
    private void addMarker(LatLng latLng) {
        if (my_marker == null) {
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            // The hue is given in degrees on the colour wheel, from 0 to 360.
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(210));
            my_marker = gMap.addMarker(markerOptions);
            my_marker.setTitle(getString(R.string.mine_position));
        }
        my_marker.setPosition(latLng);
        my_marker.showInfoWindow();
        if (showDeletePosition) deletePosition.setVisibility(View.VISIBLE);
        savePosition.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.GONE);
        savedPosition = latLng;
    }

    public void ToggleHelp(View v) {
        helpLayout.setVisibility(helpLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    private void HideHelp() {
        helpLayout.setVisibility(View.GONE);
    }

    public void DeletePosition(View v) {
        // clear removes every marker, so my_marker is reset to let the next long press create a
        // new one.
        gMap.clear();
        my_marker = null;
        deletePosition.setVisibility(View.GONE);
        savePosition.setVisibility(View.GONE);
        exitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns savedPosition: the last long-pressed point, or the position from the extras if none
     * was pressed.
     */
    public void SavePosition(View v) {
        Intent intent = new Intent();
        intent.putExtra("lat", String.valueOf(savedPosition.latitude));
        intent.putExtra("lon", String.valueOf(savedPosition.longitude));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void Exit(View v) {
        Intent intent = new Intent();
        // A position loaded from the extras is reported as deleted on exit even if delete was
        // never pressed; with none loaded the result is cancelled.
        if (hasSettedPosition) {
            setResult(Activity.RESULT_OK, intent);
            intent.putExtra("delete", true);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }
}
