/*
 * Shows one user's position on a Google map. It can overlay the signed-in user's own position, the
 * distance and a line between the two, and lets the signed-in user change or delete their stored
 * position. The target user comes from the "userId" extra. When that id matches the locally stored
 * user, that object is used at once; otherwise it is fetched with a "get_user" request. Either way
 * setUpMap then requests the map and onMapReady places the marker. The fields gMap, userMarker,
 * my_marker, polyline and meAdded are shared by the toggle handler, setMyPosition and the
 * position-update callbacks, which rely on onMapReady having set gMap and userMarker.
 */
package water.maken.emozioni;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.EmozioniApplication;
import water.maken.constats.MapConstants;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.model.data.GeoLoc;
import water.maken.tools.DeviceTools;
import water.maken.tools.MapTools;
import water.maken.tools.SnackBarUtils;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;

public class MapFullScreenActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap gMap;
    private User me;
    private int userID;
    private LoadingView loadingView;
    /**
     * User whose position is shown: the stored user itself on your own map, or the user parsed
     * from the get_user response; null until one of these is set.
     */
    private User userLoaded;
    /**
     * Marker of userLoaded returned by MapTools.onMapReady; when it is null the distance toggle
     * refuses to turn on.
     */
    private Marker userMarker;
    /**
     * Your own marker and the line to the viewed user, both created lazily by setMyPosition and
     * then only shown or hidden.
     */
    private Marker my_marker;
    private Polyline polyline;
    /**
     * True once my_marker and polyline exist for the current stored position; a position update
     * resets it so the next toggle draws them again from the new coordinates.
     */
    private boolean meAdded;
    private ToggleButton my_positionbtn;
    private Button editMyPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_full_screen);
        // getInt returns 0 when the key is absent; this id decides whether the map is your own and
        // which user get_user fetches.
        userID=getIntent().getExtras().getInt("userId");
        loadingView=new LoadingView(this);
        loadingView.addViewHS(findViewById(R.id.map_layout));
        me= User.LoadUserInSharedSettings();
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        editMyPosition=(Button)findViewById(R.id.btn_edit_add_my_position);
        my_positionbtn=(ToggleButton)findViewById(R.id.btn_my_position);
        // The edit button appears only with a stored user, which is why editMyPosition can
        // dereference me without a check.
        editMyPosition.setVisibility(me!=null?View.VISIBLE:View.GONE);
        editMyPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyPosition();
            }
        });
        // The loading view stays up until onMapReady hides it, or until a failed get_user replaces
        // it with a retry prompt.
        loadingView.ShowLoading();
        if(me!=null){
            if(me.getId()==userID) {
                //In questo caso ho tutte le info riguardanti me
                userLoaded= me;
                setUpMap();
            } else {
                //Carico i dati relativi all'user, compresa la posizione
                if(me.getGeoLoc()!=null){
                    //mostro il bottone per vedere la mia posizione
                    my_positionbtn.setVisibility(View.VISIBLE);
                    // The distance toggle is wired only when viewing someone else and the stored
                    // user has a position, since setMyPosition reads me's GeoLoc.
                    my_positionbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ToggleButton b=(ToggleButton)view;
                            // userMarker exists only once the viewed user is on the map with a
                            // position, which setMyPosition needs; until then the toggle stays off.
                            if(userMarker==null){
                                b.setChecked(false);
                                return;
                            }
                            setMyPosition(b.isChecked());
                        }
                    });
                }
                LoadRemoteUser();
            }
        } else {
            // Without a stored user the target is always fetched, and the edit button stays gone.
            LoadRemoteUser();
        }
    }

    /**
     * Sends the current coordinates as strings. The delete option is offered only on your own map.
     * Request code SELECT_MAP must match the case in onActivityResult.
     */
    private void editMyPosition() {
        Intent intent=new Intent(this,SetPositionActivity.class);
        // Without a stored position no extras are sent, so SetPositionActivity gets neither
        // coordinates nor the delete flag.
        if(me.getGeoLoc()!=null){
            intent.putExtra("lat",String.valueOf(me.getGeoLoc().getLatitude()));
            intent.putExtra("lon",String.valueOf(me.getGeoLoc().getLongitude()));
            intent.putExtra("show_delete_position",userID==me.getId());
        }
        startActivityForResult(intent, MapConstants.SELECT_MAP);
    }

    @Override
    /**
     * cancellare o salvare la posizione
     * */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case MapConstants.SELECT_MAP : {
                // Deletion is checked first and returns, so a delete result is never also parsed
                // as new coordinates by HandleSetPosition.
                if(MapTools.handleDeletedPosition(resultCode, data)){
                    RestRequest al=RestController.getRestRequest("update_user_position");
                    al.addValue("token", Token.getToken());
                    // delete=1 asks the server to clear the position; no coordinates are posted.
                    al.addValue("delete","1");
                    RestController.executePostRequestWithParams(al, new IRestRequestListener() {
                        @Override
                        public void onPostExecute(JSONObject insResponse, boolean isError) {
                            if(!isError){
                                userMarker.remove();
                                // The cleared position is written back to shared settings so later
                                // loads of the stored user carry no GeoLoc.
                                me.setGeoLoc(null);
                                me.StoreUserInSharedSettings();
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), R.string.ok_update_user, Snackbar.LENGTH_SHORT);
                                snackbar.getView()
                                        .setBackgroundColor(ContextCompat.getColor(EmozioniApplication.getContext(), R.color.ok));
                                snackbar.show();
                            } }

                        @Override
                        public void onError(VolleyError error, JSONObject response) {}
                    });
                    return;
                }
                // coord holds latitude at index 0 and longitude at index 1, matching the lat and
                // lon values posted below; null skips the request.
                final double[] coord=MapTools.HandleSetPosition(resultCode, data);
                if(coord!=null){
                    RestRequest al=RestController.getRestRequest("update_user_position");
                    al.addValue("token", Token.getToken());
                    al.addValue("lat",String.valueOf(coord[0]));
                    al.addValue("lon",String.valueOf(coord[1]));
                    RestController.executePostRequestWithParams(al, new IRestRequestListener() {
                        @Override
                        public void onPostExecute(JSONObject insResponse, boolean isError) {
                            if(!isError){
                                try {
                                    // The server reports success through the boolean "update", and
                                    // when it is false its "error" text is shown. A missing key or
                                    // a null response throws and lands in the catch below.
                                    if(insResponse.getBoolean("update")) {
                                        // The new position is stored locally before me is reloaded
                                        // from shared settings, so me reflects what was persisted.
                                        me.setGeoLoc(new GeoLoc());
                                        me.getGeoLoc().setLatitude(coord[0]);
                                        me.getGeoLoc().setLongitude(coord[1]);
                                        me.StoreUserInSharedSettings();
                                        // Unchecking the toggle keeps it in step with the overlay,
                                        // which is discarded below and must be rebuilt from the
                                        // new coordinates.
                                        my_positionbtn.setChecked(false);
                                        me= User.LoadUserInSharedSettings();
                                        // On your own map the viewed marker is the stored user, so
                                        // it is redrawn at the new spot and the camera zooms to it
                                        // at 10.4. On someone else's map only the old overlay of
                                        // your position is removed.
                                        if(userID==me.getId()) {
                                            if (userMarker != null)
                                                userMarker.remove();
                                            userMarker = MapTools.onMapReady(gMap, me);
                                            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(me.getGeoLoc().getLatLng(), 10.4f));
                                        } else {
                                            if (my_marker != null)
                                                my_marker.remove();
                                            meAdded=false;
                                            if (polyline != null)
                                                polyline.remove();
                                        }
                                        // Clearing these makes the next toggle-on take the
                                        // !meAdded branch in setMyPosition and draw a fresh marker
                                        // and line.
                                        my_marker=null;
                                        polyline=null;
                                        meAdded=false;
                                        SnackBarUtils.getOkSnackBar(findViewById(R.id.root_view),
                                                getString(R.string.ok_update_user),
                                                Snackbar.LENGTH_SHORT).show();
                                    } else{
                                        SnackBarUtils.getErrorSnackBar(findViewById(R.id.root_view),
                                                insResponse.getString("error"),
                                                Snackbar.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SnackBarUtils.getErrorSnackBar(findViewById(R.id.root_view),
                                            getString(R.string.error),
                                            Snackbar.LENGTH_SHORT).show();
                                }
                            } }
                    });
                }
            } break;
        }
    }

    /**
     * Shows or hides the overlay of your position. The first time it is turned on, it adds a green
     * marker (hue 120), measures the distance to the viewed user and draws a line between them;
     * later toggles only change visibility.
     */
    private void setMyPosition(boolean checked) {
        if(checked) {
            if(!meAdded) {
                //mostro la posizione mia con la distanza
                MarkerOptions options=new MarkerOptions().position(me.getGeoLoc().getLatLng());
                options.icon(BitmapDescriptorFactory.defaultMarker((float) 120));
                my_marker=gMap.addMarker(options);
                my_marker.setTitle(me.getUsername());
                my_marker.setFlat(false);
                my_marker.showInfoWindow();
                meAdded=true;
                // The distance is in metres, taken from your GeoLoc to the viewed user's location.
                float dist=me.getGeoLoc().distanceFromInMeters(userLoaded.getGeoLoc().getLocation());
                String dist_km;
                // Below one kilometre the value stays in metres with two decimals in the default
                // locale, e.g. 523.456 gives "523.46 m". From 1000 upward it is shown in km with
                // up to two optional decimals, e.g. 2500 gives "2.5 km" and 150000 gives "150 km".
                if(dist<1000){
                    dist_km=String.format("%.2f",dist)+(" m");
                } else{
                    DecimalFormat df=new DecimalFormat("##.##");
                    dist_km=(df.format(dist/(double)1000))+" km";
                }
                String chkBox_text=getString(R.string.distance)+String.format(" (%s)",dist_km);
                // Setting both textOn and the current text makes the label show the distance now
                // and every time the toggle is on again.
                my_positionbtn.setTextOn(chkBox_text);
                my_positionbtn.setText(chkBox_text);
                final PolylineOptions rectOptions = new PolylineOptions()
                        .add(me.getGeoLoc().getLatLng())
                        .add(userLoaded.getGeoLoc().getLatLng());
                rectOptions.color(ContextCompat.getColor(this, R.color.line_between_markers));
                rectOptions.width(2);
                polyline=gMap.addPolyline(rectOptions);
            }
            my_marker.setVisible(true);
            polyline.setVisible(true);
            //aggiorno la mappa per far vedere questi due punti
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(me.getGeoLoc().getLatLng());
            builder.include(userLoaded.getGeoLoc().getLatLng());
            LatLngBounds bounds = builder.build();
            // The bounds of both points are fitted into a box of 0.8 times the first and 0.5 times
            // the second entry of getScreenSizeInPixel, with no padding; for 1080 and 1920 that is
            // 864 by 960 pixels.
            CameraUpdate c=CameraUpdateFactory.newLatLngBounds(bounds,(int)(0.8*(double)DeviceTools.getScreenSizeInPixel()[0]),
                    (int)(0.5*(double)DeviceTools.getScreenSizeInPixel()[1]),0);
            gMap.animateCamera(c);
        } else{
            // Turning off hides rather than removes the overlay, so turning on again reuses it,
            // and the camera returns to the viewed user at zoom 10.4.
            my_marker.setVisible(false);
            polyline.setVisible(false);
            userMarker.showInfoWindow();
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 10.4f));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:{
                // The toolbar's up arrow simply closes this screen.
                finish();
            }   return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the viewed user with "get_user", sending id_user and token. On success it builds
     * userLoaded and continues to setUpMap; when the listener reports an error it shows a retry
     * prompt whose button calls this method again.
     */
    private void LoadRemoteUser() {
        RestRequest rr=RestController.getRestRequest("get_user");
        rr.addValue("id_user", String.valueOf(userID));
        rr.addValue("token", Token.getToken());
        RestController.executeRestRequest(rr, new IRestRequestListener() {
            @Override
            public void onInBackgound(JSONObject response) {
            }

            @Override
            public void onPostExecute(JSONObject insResponse, boolean isError) {
                if(!isError){
                    // A response without "user" ends here, leaving the loading view shown.
                    if(insResponse==null || !insResponse.has("user")){
                        return;
                    }
                    userLoaded=new User(insResponse);
                    // The write-to-user panel, with the user's image and a bold name, is shown
                    // only when User.isUserSync() is true.
                    if(User.isUserSync()){
                        //attivo la possibilità di scrivere all'utente
                        SimpleDraweeView img=(SimpleDraweeView)findViewById(R.id.user_image);
                        img.setImageURI(userLoaded.getImageUrl(false));
                        findViewById(R.id.layout_write_to_user).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.tv_write_to_user)).setText(
                                StringUtils.fromHtml(String.format("%s <b>%s</b>",getString(R.string.write_to), userLoaded.getUsername())));
                    }
                    setUpMap();
                    return;
                }
                loadingView.ShowRetry(getString(R.string.error_post_loading));
                loadingView.setOnRetryClickListner(null);
                loadingView.setOnRetryClickListner(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadRemoteUser();
                    }
                });
            }

            @Override
            public void onError(VolleyError error, JSONObject response) {
            }
        });
    }

    /**
     * Sets the title to the viewed user's name in the color from action_bar_title_color, then
     * requests the map, with onMapReady continuing once it is available. userLoaded must be set
     * before this runs.
     */
    private void setUpMap() {
        setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color),
                userLoaded.getUsername())));
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // gMap is assigned here first; setMyPosition and the position-update callbacks use it
        // afterwards.
        this.gMap=googleMap;
        loadingView.HideLoading();
        // MapTools.onMapReady places the viewed user's marker; a null result leads below to a wide
        // view of ITALY_LATLNG at zoom 5.4.
        userMarker =MapTools.onMapReady(gMap, userLoaded);
        gMap.getUiSettings().setAllGesturesEnabled(true);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(true);
        if(userMarker ==null)
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapTools.ITALY_LATLNG,5.4f));

    }

    /**
     * Opens DialogMsgToUser for userLoaded; the View parameter is not used.
     */
    public void writeToUser(View view) {
        (new DialogMsgToUser(this,userLoaded)).show();
    }
}
