/*
 * Holds app-wide static settings: image limits, ad frequencies, colors, storage paths, server page
 * names and a map from notification message types to string resource IDs. Most fields are public
 * and non-final, so any code can reassign them at runtime. Paths built from other fields, such as
 * TEMP_POST_IMAGE, are computed once at class load and don't follow later changes. The static
 * block fills the user-agent header map and the notification map when the class first loads.
 */
package water.maken.constats;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

import water.maken.emozioni.R;
import water.maken.enums.EGCM_MessageType;

public final class Constats {

    /**
     * Platform file separator, used to build each local path below.
     */
    public static final String PATH_SEP = System.getProperty("file.separator");

    public static HashMap<String, String> EMOZIONI_USER_AGENT = new HashMap<String, String>();

    public static int MAX_IMAGE_W = 640;
    public static int MAX_IMAGE_H = 480;

    public static int IDS_CACHE = 30;

    public static int ADS_INTERSTITIAL_FREQ_1 = 3;
    public static int ADS_INTERSTITIAL_FREQ_2 = 5;
    public static int ADS_INTERSTITIAL_FREQ_3 = 7;

    public static int PESCASUB_ADS_FREQ = 5;

    public static int ADMOB_FREQ = 2;

    public static int ADS_UPPER_BLOCK1 = 10;

    public static int ADS_UPPER_BLOCK2 = 20;

    public static int CURRENT_API_V = 3;

    public static int POSTS_SLICE = 10;

    /**
     * These are #RRGGBB strings except like_neutro, whose eight hex digits follow the #AARRGGBB
     * form.
     */
    public final static String dislike_it = "#ee5151";
    public final static String like_it = "#06cf5b";
    public final static String like_neutro = "#ffa6a6a6";

    /**
     * Resolved from external storage when the class loads, not on each use.
     */
    public static String EMOZIONI_TEMP_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + PATH_SEP + "emozioninapnea";

    public static String EMOZIONI_GALLERY_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + PATH_SEP + "PescaSub";

    public static String IMAGE_TEMP = "emozioni_image.png";

    public static String IMAGE_USER_PROFILE = "user_profile.png";

    public static String IMAGE_GENERIC_USER_PROFILE = "generic_user_profile.png";

    public static String TEMP_POST_IMAGE = EMOZIONI_TEMP_IMAGE_PATH + PATH_SEP + IMAGE_TEMP;

    public static String LOGGED_USER_IMAGE_PATH = EMOZIONI_TEMP_IMAGE_PATH + PATH_SEP +  IMAGE_USER_PROFILE;

    public static String GENERIC_USER_IMAGE_PATH = EMOZIONI_TEMP_IMAGE_PATH + PATH_SEP + IMAGE_GENERIC_USER_PROFILE;

    public static String EMOZIONI_SITE = "http://www.app-site.example";

    /**
     * Ends with a slash, so a page name appended directly forms a path below it.
     */
    public static String EMOZIONI_JSON = "https://www.app-site.example/staging/ajax/mobile/";

    public static String GET_POST_PAGE = "getLastPost.php";

    public static String USER_CONTROL_PAGE = "user_control.php";

    public static String GET_POST_FOR_USER = "getLastPostForUser.php";

    public static String GET_USER_PAGE = "getUser.php";

    public static String GET_PESCASUB_ADS_SETTINGS = "get_ads.php";

    public static String DO_LOGIN_PAGE = "loginUser.php";

    public static String RESET_PASSWORD = "reset_password.php";

    public static String FORGET_PASSWORD = "forget_password.php";

    public static String GET_POST_FROM_SEARCH = "getLastPostBySearch.php";

    public static String GET_USER_LAST_EVENT = "get_last_event.php";

    public static String INSERT_POST_COMMENTS = "insertComment.php";

    public static String VOTE_POST = "votePost.php";

    public static String REPORT_A_COMMENT = "report_a_comment.php";

    public static String ADS_IMAGE = "ads_image.jpg";

    public static String IMAGE_USER_PROFILE_ICON = "user_profile_icon.png";

    public static String APPLICATION_STORE_LINK="https://play.google.com/store/apps/details?id=water.maken.emozioni";

    /**
     * Ends with v=, so text appended to it becomes the value of the v query parameter.
     */
    public static String YOUTUBE_URL = "http://www.youtube.com/watch?v=";

    public static String VIMEO_URL = "http://vimeo.com/m/";

    public static String SOUNDE_WATER_DROP = "water_drop";

    public static final Map<EGCM_MessageType, Integer> map_notification_type_res_id = new HashMap<EGCM_MessageType, Integer>();

    static {

        // Single entry whose key is the HTTP User-Agent header name.
        EMOZIONI_USER_AGENT.put("User-Agent", "EmozioninApnea-USER_AGENT");

        // Each of these five message types gets a string resource id. A type not put here gets
        // null from get.
        map_notification_type_res_id.put(EGCM_MessageType.COMMUNICATION, R.string.key_notification_communication);
        map_notification_type_res_id.put(EGCM_MessageType.COMMENT_ON_MY_POST, R.string.key_notification_comment_on_my_post);
        map_notification_type_res_id.put(EGCM_MessageType.COMMENT_ON_WRITTEN_POST, R.string.key_notification_comment_on_written_post);
        map_notification_type_res_id.put(EGCM_MessageType.NEW_POST, R.string.key_notification_new_post);
        map_notification_type_res_id.put(EGCM_MessageType.VOTE, R.string.key_notification_vote);

    }

    /**
     * Ten entries at indices 0 to 9; the first three are identical.
     */
    public static final String[] mappaing_color_vote = { "#ff0000", "#ff0000", "#ff0000", "#ff4800", "#ff9600", "#ffd800", "#d2ff00", "#aeff00", "#00ff06", "#00ff3c" };

}
