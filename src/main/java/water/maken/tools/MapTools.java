package water.maken.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;
import water.maken.model.User;

/**
 * Map helpers: availability, the user's marker, results of SetPositionActivity, distances.
 */
public class MapTools {

    public static final LatLng ITALY_LATLNG = new LatLng(41.87194, 12.56738);

    private static final float USER_ZOOM = 10.4f;

    /**
     * True when Google Play services (which draws the maps) is usable. Otherwise, with showError,
     * the system dialog that lets the user fix it is shown.
     */
    public static boolean canShowMap(Activity activity, boolean showError) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS)
            return true;
        if (showError) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 0);
            if (dialog != null)
                dialog.show();
        }
        return false;
    }

    /**
     * Puts the user's marker on the map and centres the camera on it. Null, with nothing drawn,
     * when the user has no position.
     */
    public static Marker onMapReady(GoogleMap map, User user) {
        if (user == null || user.getGeoLoc() == null)
            return null;
        Marker marker = map.addMarker(new MarkerOptions().position(user.getGeoLoc().getLatLng()));
        marker.setTitle(user.getUsername());
        marker.showInfoWindow();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(user.getGeoLoc().getLatLng(), USER_ZOOM));
        return marker;
    }

    /**
     * {lat, lon} saved by SetPositionActivity, or null when none was saved.
     */
    public static double[] HandleSetPosition(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("lat") == null || data.getStringExtra("lon") == null)
            return null;
        return new double[]{Double.parseDouble(data.getStringExtra("lat")), Double.parseDouble(data.getStringExtra("lon"))};
    }

    /**
     * True when SetPositionActivity reports the position as deleted.
     */
    public static boolean handleDeletedPosition(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("delete", false);
    }

    /**
     * "<distance_from_you> 850.00 m" or "... 2.35 km" from the stored user's position; "" when the
     * stored user has none.
     */
    public static String computeDistanceFromMe(double lat, double lon) {
        User me = User.LoadUserInSharedSettings();
        if (me == null || me.getGeoLoc() == null)
            return "";
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        float meters = me.getGeoLoc().distanceFromInMeters(location);
        String distance = meters < 1000 ? String.format("%.2f m", meters) : new DecimalFormat("##.##").format(meters / 1000d) + " km";
        return EmozioniApplication.getContext().getString(R.string.distance_from_you) + " " + distance;
    }
}
