/*
 * Represents a user account parsed from a server JSON reply, and persists the logged-in user in
 * Settings under fixed keys so later sessions can rebuild it. StoreUserInSharedSettings writes
 * those keys and sets the store_user flag. LoadUserInSharedSettings returns null unless that flag
 * is set, and LogoutFromSharedSetting clears the flag along with the saved location, profile data,
 * image files and their Fresco cache entries. Counters such as total likes come from a Stats JSON
 * object, read with defaults when it or a key is missing. Profile images are downloaded to fixed
 * local paths through RestController.
 */
package water.maken.model;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.login.LoginManager;

import java.io.File;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestImageDownload;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.enums.UserLoginType;
import water.maken.model.data.GeoLoc;
import water.maken.tools.ImageTools;
import water.maken.tools.Settings;
import water.maken.tools.Tools;

public class User {


    //#region MEMBERS
    private int Id;
    private String Username;
    private String IconUrl;
    private String ImageUrl;
    private boolean Enabled;
    private String RegistrationDate;
    private String UserEmail;
    private String UserDescription;
    public UserLoginType getLoginType() {
        return loginType;
    }

    private UserLoginType loginType;
    private boolean Sync;
    public boolean isEnabled() {
        return Enabled;
    }

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    /**
     * Each Stats counter gives 0 when Stats is null or lacks the key.
     */
    public int getTotalLikes() {
        return getIntStats("likes");
    }

    public int getTotalDislikes() {
        return getIntStats("dislikes");
    }

    public int getTotalPosts() {
        return getIntStats("posts");
    }

    public int getTotalComments() { return getIntStats("comments"); }

    public int getTotalViews() {
        return getIntStats("views");
    }

    /**
     * Raw statistics object, from the server or from the stored JSON text; null for a User built
     * with the empty constructor.
     */
    private JSONObject Stats;

    public boolean isNotifyPosts() {
        return NotifyPosts;
    }

    public boolean isNotifyVoteComments() {
        return NotifyVoteComments;
    }

    private boolean NotifyPosts;
    private boolean NotifyVoteComments;


    public User() {
    }

    /**
     * Expects the profile under a nested "user" object. A missing key throws JSONException, which
     * is silently ignored, so fields after that key keep their defaults.
     */
    public User(JSONObject obj) {
        try {
            JSONObject userObj = obj.getJSONObject("user");
            Username = userObj.getString("Username");
            Id = userObj.getInt("Id");
            IconUrl = userObj.getString("IconUrl");
            ImageUrl = userObj.getString("ImageUrl");
            Enabled = userObj.getBoolean("Enabled");

            // The literal text "null", in any letter case, becomes a real null so the icon
            // fallback in getImageUrl applies.
            if (ImageUrl != null)
                ImageUrl = (ImageUrl.equalsIgnoreCase("null")) ? null : ImageUrl;

            // LoginType is optional; a missing key maps id 0 through UserLoginType.valueOf.
            loginType = UserLoginType.valueOf(userObj.optInt("LoginType",0));
            UserEmail = userObj.getString("Email");
            RegistrationDate = userObj.getString("RegistrationDate");
            UserDescription = userObj.getString("UserDescription");
            // Both notify flags are read as strings, and only "1" means true.
            NotifyPosts = userObj.getString("NotifyPosts").equals("1") ? true : false;
            NotifyVoteComments = userObj.getString("NotifyVoteComments").equals("1") ? true : false;
            Stats = userObj.getJSONObject("Stats");
            if (userObj.getJSONObject("GeoPos") != null)
                GeoLoc = new GeoLoc(userObj.getJSONObject("GeoPos"));
        } catch (JSONException e) {
        }
    }

    /**
     * Evicts the local file's URI from Fresco's cache before returning it, so a newly downloaded
     * profile image replaces the cached one; returns null when no file exists at that path.
     */
    public Uri getProfileImageUri() {
        File file = new File(Constats.LOGGED_USER_IMAGE_PATH);
        Uri uriImage = Uri.fromFile(file);
        Fresco.getImagePipeline().evictFromCache(uriImage);
        if (file.exists())
            return uriImage;
        return null;
    }

    private String getStringStats(String field) {
        if (Stats != null)
            return Stats.optString(field, "");
        return "";
    }

    private int getIntStats(String field) {
        if (Stats != null)
            return Stats.optInt(field, 0);
        return 0;
    }

    private GeoLoc GeoLoc;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    public void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public GeoLoc getGeoLoc() {
        return GeoLoc;
    }

    public void setGeoLoc(water.maken.model.data.GeoLoc geoLoc) {
        GeoLoc = geoLoc;
    }

    /**
     * Reads registration_date from Stats rather than the RegistrationDate field, returning "" when
     * absent.
     */
    public String getRegistrationDate() {
        return getStringStats("registration_date");
    }

    public void setRegistrationDate(String registrationDate) {
        RegistrationDate = registrationDate;
    }

    /**
     * With hasFallback, a missing image falls back to a non-empty icon: ImageUrl null and IconUrl
     * "a.png" returns "a.png", while IconUrl "" or a false flag returns ImageUrl as is.
     */
    public String getImageUrl(boolean hasFallback) {
        if (hasFallback && ImageUrl == null && IconUrl != null && IconUrl.length() > 0)
            return IconUrl;
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    @Override
    public String toString() {
        return (getUsername() +
                "\n " + getIconUrl() +
                "\n " + getImageUrl(true) +
                "\n " + getRegistrationDate()
        );

    }

    public String getUserEmail() {
        return UserEmail;
    }

    public void setUserEmail(String userEmail) {
        UserEmail = userEmail;
    }

    public boolean isSync() {
        return Sync;
    }

    public void setSync(boolean sync) {
        Sync = sync;
    }

    public String getUserDescription() {
        return UserDescription;
    }

    public void setUserDescription(String userDescription) {
        UserDescription = userDescription;
    }

    @Deprecated
    public void StoreUserInSharedSettings(Context c) {
        StoreUserInSharedSettings();
    }

    /**
     * Writes every persisted key and sets store_user near the end. Coordinates are stored as text
     * with "-1" meaning no location, and Stats as JSON text ("{}" when absent); loginType must be
     * set, since its id is written.
     */
    public void StoreUserInSharedSettings() {
        Settings istance = Settings.getIstance();
        istance.setInt("user_id", getId());
        istance.setString("user_username", getUsername());
        istance.setBoolean("enabled", isEnabled());
        istance.setString("email", getUserEmail());
        istance.setString("user_latitude_v2", getGeoLoc() != null ? String.valueOf(getGeoLoc().getLatitude()) : "-1");
        istance.setString("user_longitude_v2", getGeoLoc() != null ? String.valueOf(getGeoLoc().getLongitude()) : "-1");
        istance.setString("user_description", getUserDescription());
        istance.setString("stats", (Stats != null) ? Stats.toString() : "{}");
        istance.setBoolean("store_user", true);
        istance.setInt("login_type", loginType.getId() );
    }

    @Deprecated
    public void setUserAsync(Context c) {
        Settings.getIstance().setBoolean("store_user", false);
    }

    /**
     * Clears only the store_user flag; the saved fields remain, but LoadUserInSharedSettings will
     * return null.
     */
    public void setUserAsync() {
        Settings.getIstance().setBoolean("store_user", false);
    }

    public static String getUsernameStored() {
        // only usernames of native accounts are returned
        if (Settings.getIstance().getInt("login_type", water.maken.enums.UserLoginType.PESCA_SUB.getId()) != water.maken.enums.UserLoginType.PESCA_SUB.getId())
            return "";
        return Settings.getIstance().getString("user_username", "");
    }

    @Deprecated
    public static User LoadUserInSharedSettings(Context c) {
        boolean store_user = Settings.getIstance().getBoolean("store_user", false);
        if (!store_user)
            return null;
        return LoadUserInSharedSettings();
    }

    /**
     * Rebuilds a User from the keys StoreUserInSharedSettings wrote, or returns null when
     * store_user is false; IconUrl, ImageUrl and RegistrationDate are not restored.
     */
    public static User LoadUserInSharedSettings() {

        Settings istance = Settings.getIstance();

        boolean store_user = istance.getBoolean("store_user", false);

        if (!store_user)
            return null;

        User usr = new User();
        usr.setId(istance.getInt("user_id", -1));
        usr.setUsername(istance.getString("user_username", ""));
        usr.setUserEmail(istance.getString("email", ""));
        usr.setUserDescription(istance.getString("user_description", ""));
        usr.setEnabled(istance.getBoolean("enabled", false));
        usr.loginType = UserLoginType.valueOf( istance.getInt("login_type", UserLoginType.PESCA_SUB.getId()));
        String lati, longi;
        lati = istance.getString("user_latitude_v2", null);
        longi = istance.getString("user_longitude_v2", null);

        // The text keys user_latitude_v2 and user_longitude_v2 take precedence, and a stored "-1"
        // on either means no location. The older integer keys are read only when either text key
        // is absent, with -1 again meaning none.
        if (lati != null && longi != null) {

            if (Double.valueOf(lati) != -1 && Double.valueOf(longi) != -1) {
                usr.setGeoLoc(new GeoLoc());
                usr.getGeoLoc().setLatitude(Double.valueOf(lati));
                usr.getGeoLoc().setLongitude(Double.valueOf(longi));
            }
        } else {
            int lat = istance.getInt("user_latitude", -1);
            int longt = istance.getInt("user_longitude", -1);
            if (lat != -1 && longt != -1) {
                usr.setGeoLoc(new GeoLoc());
                usr.getGeoLoc().setLatitude(lat);
                usr.getGeoLoc().setLongitude(longt);
            }
        }
        // Any exception while parsing the stored stats text leaves an empty Stats object instead.
        try {

            usr.Stats = new JSONObject(istance.getString("stats", null));
        } catch (Exception e) {
            usr.Stats = new JSONObject();
            e.printStackTrace();
        }
        return usr;
    }

    /**
     * Does nothing when no user is stored. Otherwise it logs out of Facebook for Facebook logins,
     * resets the stored location keys in both formats along with description, email and stats,
     * deletes both profile image files and evicts their URIs from Fresco so no stale cached image
     * is shown.
     */
    public static void LogoutFromSharedSetting() {
        User usr = User.LoadUserInSharedSettings();
        if (usr == null)
            return;
        if (usr.loginType == UserLoginType.FACEBOOK) {
            try {
                LoginManager.getInstance().logOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Settings istance = Settings.getIstance();
        istance.setBoolean("store_user", false);
        istance.setInt("user_latitude", -1);
        istance.setInt("user_longitude", -1);
        istance.setString("user_latitude_v2", null);
        istance.setString("user_longitude_v2", null);
        istance.setString("user_description", null);
        istance.setString("email", null);
        istance.getBoolean("enabled", false);
        istance.setString("stats", null);
        Tools.DeleteFile(Constats.LOGGED_USER_IMAGE_PATH);
        Tools.DeleteFile(Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + Constats.IMAGE_USER_PROFILE_ICON);

        File file = new File(Constats.LOGGED_USER_IMAGE_PATH);
        Uri uriImage = Uri.fromFile(file);
        Fresco.getImagePipeline().evictFromCache(uriImage);

        File file1 = new File(Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + Constats.IMAGE_USER_PROFILE_ICON);
        Uri uriImage1 = Uri.fromFile(file1);
        Fresco.getImagePipeline().evictFromCache(uriImage1);

        LoginManager.getInstance().logOut();
    }

    @Deprecated
    public static void LogoutFromSharedSetting(Context c) {
        LogoutFromSharedSetting();
    }

    public static boolean isUserSync() {
        return Settings.getIstance().getBoolean("store_user", false);
    }

    public static String getTempConfermationCode() {
        return Settings.getIstance().getString("confermation_code", null);
    }

    public static void setTempConfermationCode(String confermation_code) {
        Settings.getIstance().setString("confermation_code", confermation_code);
    }

    /**
     * The stored user is loaded only when store_user is set, so LoadUserInSharedSettings cannot
     * return null before isEnabled is called.
     */
    public static boolean isUserSyncAndEnabled() {
        boolean loggato = Settings.getIstance().getBoolean("store_user", false);
        if (loggato) {
            loggato = LoadUserInSharedSettings().isEnabled();
        }
        return loggato;
    }

    @Deprecated
    public static boolean isUserSync(Context c) {
        return Settings.getIstance().getBoolean("store_user", false);
    }


    /**
     * Creates the image directory first, then downloads the profile image (or the icon as
     * fallback) to the logged-user path, with completion reported through callback.
     */
    public void SaveUserImageOnDisk(IRestImageDownload callback) {
        // crea la directory delle immagini
        ImageTools.createImageDirectory();

        final File file = new File(Constats.LOGGED_USER_IMAGE_PATH);
        RestController.downloadImage(getImageUrl(true), file, callback);
    }

    /**
     * Same download to the generic user path, without creating the directory first.
     */
    public void SaveGenericUserImageOnDisk(IRestImageDownload callback) {
        final File file = new File(Constats.GENERIC_USER_IMAGE_PATH);
        RestController.downloadImage(getImageUrl(true), file, callback);
    }



    /**
     * Returns the fixed local file path, not a remote URL.
     */
    public String getUserImageUrlOnDevice() {
        return Constats.LOGGED_USER_IMAGE_PATH;
    }

}
