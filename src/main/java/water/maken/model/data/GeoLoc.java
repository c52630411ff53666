/*
 * Holds a latitude and longitude pair and lazily derives an Android Location and a Maps LatLng
 * from it, caching each one on the first request. Coordinates come from the setters, from a JSON
 * object with Lat and Lng keys, or default to -1, -1. The setters do not clear the caches, so
 * coordinates changed after the first getLocation or getLatLng call are not reflected in them.
 */
package water.maken.model.data;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLoc {

    //Latitude and longitude location
    private double Latitude;
    private double Longitude;
    private Location location;
    private LatLng latLng;



    public Location getLocation()
    {
        if(location != null)
            return location;
        // GPS_PROVIDER only labels the Location built here; no location fix is requested.
        location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());

        return location;
    }

    public float distanceFromInMeters(Location location)
    {
        // Uses the cached Location, so the result is based on the coordinates held when
        // getLocation first ran.
        return this.getLocation().distanceTo(location);
    }

    public LatLng getLatLng()
    {
        if(latLng == null)
            latLng = new LatLng(getLatitude(),getLongitude());
        return latLng;
    }


    public GeoLoc() {
        this.Latitude = -1;
        this.Longitude = -1;
    }

    public GeoLoc(JSONObject jGeoloc) {

        try {

            // The JSON constructor does not apply the -1 defaults. If Lat is missing, both values
            // stay 0.0; if only Lng is missing, the latitude is set and the longitude stays 0.0.
            setLatitude(jGeoloc.getDouble("Lat"));
            setLongitude(jGeoloc.getDouble("Lng"));

            } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public double getLatitude() {
        return Latitude;
    }

    /**
     * The int is divided by 1e6 in double arithmetic, so 45123456 becomes 45.123456.
     */
    public void setLatitude(int latitude) {
        this.Latitude =  latitude/1e6;
    }

    public void setLatitude(double latitude) {
        this.Latitude = latitude;
    }
    
    


    public double getLongitude() {
        return Longitude;
    }

    /**
     * Same scaling as the int latitude setter: -7654321 becomes -7.654321.
     */
    public void setLongitude(int longitude) {
        this.Longitude = longitude/1e6;
    }

    public void setLongitude(double longitude) {
        this.Longitude = longitude;
    }


    public String toString()
    {
        return "Lat:"+ this.getLatitude()+"\nLon:"+this.getLongitude();
    }
}
