/*
 * Map cluster item for one user: position, title and snippet serve the clustering library's
 * ClusterItem interface, while id, name and image describe the user. The two-argument constructor
 * leaves the user fields null or zero and the title and snippet empty.
 */
package water.maken.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class UserClusterItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    private String userName;
    private int userId;
    private String userImage;
    private Location location;

    private double distance;

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public UserClusterItem(double lat, double lng, String title, String snippet, int userId, String userImage, String userName) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
        this.userId = userId;
        this.userImage = userImage;
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserImage() {
        return userImage;
    }

    /**
     * On the first call it builds a Location with provider "gps" from the position and caches it;
     * the position is final, so the cached value always matches it.
     */
    public Location getLocation() {
        if (location != null)
            return location;
        location = new Location("gps");
        location.setLatitude(getPosition().latitude);
        location.setLongitude(getPosition().longitude);
        return location;
    }

    public UserClusterItem(double lat, double lng) {
        mTitle = "";
        mSnippet = "";
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }


}
