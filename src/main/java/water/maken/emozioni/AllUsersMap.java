/*
 * Shows every user's position on a Google map as clustered markers, with the current user as a
 * separate green marker and a button to change that position. onCreate checks MapTools.canShowMap
 * and requests the map. onMapReady sets up the ClusterManager and calls loadAllUserPosition, whose
 * callbacks store the raw JSON rows in usersFromRemote and the stored user in me. buildCluster
 * then turns those rows into UserClusterItems and setUpCluster places them. Tapping an item fills
 * a profile panel and records currentItem for ViewUser. editMyPosition opens SetPositionActivity,
 * and onActivityResult posts the new coordinates and, on success, reruns buildCluster and
 * setUpCluster over the same cached rows.
 */
package water.maken.emozioni;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestArrayListener;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import water.maken.EmozioniApplication;
import water.maken.constats.MapConstants;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.model.UserClusterItem;
import water.maken.tools.MapTools;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;

public class AllUsersMap extends AppCompatActivity implements OnMapReadyCallback {


    private GoogleMap gMap;
    private User me;
    /**
     * Raw rows of the last fetch, kept so buildCluster can rerun after a position change without a
     * new request.
     */
    private List<JSONObject> usersFromRemote;
    private ClusterManager<UserClusterItem> mClusterManager;
    /**
     * Added with gMap.addMarker rather than through the cluster manager, so it is never merged
     * into a cluster; buildCluster removes it before each rebuild.
     */
    private Marker meMarker;
    private Button editMyPosition;
    private LoadingView loadingView;
    /**
     * Last tapped cluster item; null until one is tapped, and read by ViewUser.
     */
    private UserClusterItem currentItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_all_users);

        loadingView=new LoadingView(this);
        loadingView.addViewHS(findViewById(R.id.map_layout));

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        editMyPosition=(Button)findViewById(R.id.btn_edit_add_my_position);
        // Hidden until the fetch ends and me is known, because editMyPosition dereferences me.
        editMyPosition.setVisibility(View.GONE);
        editMyPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMyPosition();
            }
        });
        // Stays up until loadAllUserPosition's onPostExecute hides it.
        loadingView.ShowLoading();
        setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>", getString(R.string.action_bar_title_color), getString(R.string.all_users_position))));


        // getMapAsync later calls onMapReady, which is where the data load starts, so nothing is
        // fetched when canShowMap returns false and the activity finishes.
        if(MapTools.canShowMap(this, true)){
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }else{
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap=googleMap;
        gMap.getUiSettings().setAllGesturesEnabled(true);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(true);
        gMap.getUiSettings().setZoomControlsEnabled(true);

        // The manager draws and clusters all other users; its items are added later by
        // setUpCluster.
        mClusterManager = new ClusterManager<UserClusterItem>(this, gMap);
        mClusterManager
                .setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<UserClusterItem>() {
                    @Override
                    public boolean onClusterItemClick(UserClusterItem uci) {
                        // Fills the profile panel for the tapped user and remembers the item for
                        // ViewUser.
                        SimpleDraweeView imageView=(SimpleDraweeView) findViewById(R.id.user_image);
                        imageView.setImageURI(uci.getUserImage());

                        findViewById(R.id.layout_view_user).setVisibility(View.VISIBLE);
                        TextView viewProfileMessage=(TextView) findViewById(R.id.tv_view_user_profile);
                        String htmlText=String.format(getString(R.string.ask_view_profile), uci.getUserName());
                        viewProfileMessage.setText(StringUtils.fromHtml(htmlText));
                        currentItem=uci;
                        // Returning false leaves the click unconsumed, so the map's default marker
                        // handling still runs.
                        return false;
                    }
                });
        // The cluster manager reclusters when the camera stops and receives marker clicks; without
        // the second listener onClusterItemClick would never be reached.
        gMap.setOnCameraIdleListener(mClusterManager);
        gMap.setOnMarkerClickListener(mClusterManager);


        loadAllUserPosition();

    }

    private void loadAllUserPosition(){

        // Not cancelable, so the user waits until onPostExecute or onError dismisses it.
        final ProgressDialog progress=new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(R.string.loading_users_positions));
        progress.show();
        RestRequest restRequest = net_utils.maken.com.netutils.RestController.getRestRequest("all_users_position");
        restRequest.addValue("token", Token.getToken());
        RestController.executeRestRequestArray(restRequest, new IRestRequestArrayListener() {

            List<UserClusterItem> positions;

            @Override
            public void onError(VolleyError volleyError) {

                // A failure calls only onError, so the dialog is closed here and the user can leave.
                progress.dismiss();
            }

            @Override
            public void onPreExecute(JSONArray array) {

                Log.v("ALL USERS POSIZION", String.valueOf(array.length()));
            }

            @Override
            public void onInBackgound(JSONArray array) {
                try {
                    if (array != null) {
                        // me is read from shared settings here, before buildCluster needs it to
                        // skip the current user's row and to compute distances.
                        me = User.LoadUserInSharedSettings();
                        // A fresh list replaces the rows of any earlier fetch.
                        usersFromRemote=new ArrayList<JSONObject>();
                        for (int i = 0; i<array.length(); i++) {
                            JSONObject obj=array.getJSONObject(i);
                            usersFromRemote.add(obj);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                progress.dismiss();
                // buildCluster works over the usersFromRemote list filled in onInBackgound.
                positions=buildCluster();

                // With no other users nothing is placed, not even the own green marker, because
                // that marker is also drawn by setUpCluster.
                if(positions!=null && positions.size()>0)
                    setUpCluster(positions);

                loadingView.HideLoading();
                // The edit button appears only when a stored user exists, which editMyPosition
                // relies on.
                editMyPosition.setVisibility(me!=null?View.VISIBLE:View.GONE);
            }
        });
    }

    /**
     * Rebuilds all items from usersFromRemote. It first clears the previous items and the own
     * marker so that repeated calls do not duplicate them, then skips the row whose IdUser equals
     * me's id. The text passed as distance is the Username unless me has a position, in which case
     * it becomes the localized distance label. A row with a missing or mistyped field is logged by
     * the catch and dropped, and the loop goes on with the next row.
     */
    private List<UserClusterItem> buildCluster(){
        if(mClusterManager!=null)mClusterManager.clearItems();
        if(meMarker!=null)meMarker.remove();
        List<UserClusterItem> items = new ArrayList<UserClusterItem>();
        for(JSONObject user : usersFromRemote ) {
            try {
                String distance=user.getString("Username");
                if(me!=null){
                    //dont add me
                    if(me.getId()==user.getInt("IdUser"))
                        continue;
                    if(me!=null && me.getGeoLoc()!=null){
                        Location location=new Location("gps");

                        location.setLatitude(user.getDouble("Lat"));
                        location.setLongitude(user.getDouble("Lng"));

                        float distanceMeters=me.getGeoLoc().distanceFromInMeters(location);
                        // formatting distance
                        DecimalFormat df = new DecimalFormat("##.##");
                        // Example: 12500 m gives 12.5, which the pattern ##.## prints as 12.5 km;
                        // the pattern keeps at most two decimals and drops trailing zeros.
                        String dis=df.format(Double.valueOf(distanceMeters)/Double.valueOf(1000)) + " km";

                        // Below one kilometre the value is shown in meters, always with two
                        // decimals: 850 gives 850.00 m, with the separator of the default locale.
                        if(distanceMeters<1000){
                            dis=String.format("%.2f m", distanceMeters);

                        }
                        distance=getString(R.string.distance_from_you) + String.format(" %s",dis);
                    }

                }

                items.add(new UserClusterItem(user.getDouble("Lat"),
                        user.getDouble("Lng"),
                        user.getString("Username"),
                        distance,
                        user.getInt("IdUser"),
                        user.getString("UserIcon"),
                        user.getString("Username")));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }


        return items;
    }

    /**
     * Passes the current position, when there is one, so SetPositionActivity can start from it;
     * without a position the intent carries no extras.
     */
    private void editMyPosition(){
        Intent intent = new Intent(this, SetPositionActivity.class);
        if(me.getGeoLoc()!=null){
            intent.putExtra("lat", String.valueOf(me.getGeoLoc().getLatitude()));
            intent.putExtra("lon", String.valueOf(me.getGeoLoc().getLongitude()));
            intent.putExtra("show_delete_position", false);
        }
        // Request code SELECT_MAP is the value onActivityResult checks.
        startActivityForResult(intent, MapConstants.SELECT_MAP);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==MapConstants.SELECT_MAP){
            // Index 0 is sent as lat and index 1 as lon; a null result sends nothing.
            final double[] coords=MapTools.HandleSetPosition(resultCode, data);
            if(coords!=null){

                RestRequest restRequest = net_utils.maken.com.netutils.RestController.getRestRequest("update_user_position");
                restRequest.addValue("token", Token.getToken());
                restRequest.addValue("lat", String.valueOf(coords[0]));
                restRequest.addValue("lon", String.valueOf(coords[1]));

                RestController.executePostRequestWithParams(restRequest, new IRestRequestListener() {
                    List<UserClusterItem> positions;
                    String error;

                    @Override
                    public void onInBackgound(JSONObject result) {
                        try {
                            // On success the new position is written to the stored user and me is
                            // reloaded from storage, so later reads see exactly what was stored;
                            // otherwise the server's error text is kept for the snackbar.
                            if (result.getBoolean("update")) {
                                me.setGeoLoc(new water.maken.model.data.GeoLoc());
                                me.getGeoLoc().setLatitude(coords[0]);
                                me.getGeoLoc().setLongitude(coords[1]);
                                me.StoreUserInSharedSettings();
                                me=User.LoadUserInSharedSettings();

                            }
                            else{
                                error=result.getString("error");
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A parse failure still leaves a generic error text for onPostExecute
                            // to show.
                            error=getString(R.string.error);
                        }
                    }

                    @Override
                    public void onPostExecute(JSONObject result, boolean hasErrors) {
                       // Success needs both a clean request and no error recorded in
                       // onInBackgound.
                       if(!hasErrors && error == null){
                           Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), R.string.ok_update_user, Snackbar.LENGTH_SHORT);
                           snackbar.getView().setBackgroundColor(ContextCompat.getColor(EmozioniApplication.getContext(), R.color.ok));
                           snackbar.show();
                            // Rebuilding from the cached rows recomputes every distance from the
                            // new position and redraws the own marker there.
                            positions=buildCluster();
                           setUpCluster(positions);
                       }
                        else{
                           Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), error, Snackbar.LENGTH_SHORT);
                           snackbar.getView().setBackgroundColor(ContextCompat.getColor(EmozioniApplication.getContext(), R.color.ko_sb));
                           snackbar.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws the own green marker when me has a position, then centers the camera on
     * MapTools.ITALY_LATLNG at zoom 5.4 and hands the positions to the cluster manager. Callers
     * run buildCluster first, which removes the previous own marker.
     */
    private void setUpCluster(List<UserClusterItem> positions) {


        if (me != null && me.getGeoLoc() != null) {
            MarkerOptions markerOptions=new MarkerOptions().position(me.getGeoLoc().getLatLng());
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            meMarker = gMap.addMarker(markerOptions);
            meMarker.setTitle(getString(R.string.you));
            meMarker.showInfoWindow();
        }

        if (positions == null) return;
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapTools.ITALY_LATLNG, 5.4f));
        mClusterManager.addItems(positions);
    }

    /**
     * Takes a View, the signature an XML android:onClick handler needs, and opens the profile
     * dialog for currentItem, so an item must have been tapped first.
     */
    public void ViewUser(View v){

        final DialogViewProfile dvp=new DialogViewProfile(this,
                currentItem.getUserName(),
                currentItem.getUserImage(),
                    currentItem.getUserId());

        dvp.show();


    }
}
