package water.maken.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import water.maken.enums.ETopics;

/**
 * Connectivity check and the push topics the app listens to.
 */
public class Net {

    /**
     * Topics whose messages GCM_Message can show; filtering by the user's settings happens on
     * arrival.
     */
    private static final ETopics[] TOPICS = {ETopics.NEW_POST, ETopics.COMMENT, ETopics.VOTE_ON_MY_POST, ETopics.COMMUNICATION};

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Subscribes to every topic; subscribing again is harmless. Topic names go without the
     * "/topics/" prefix.
     */
    public static void checkSubscriptions() {
        for (ETopics t : TOPICS)
            FirebaseMessaging.getInstance().subscribeToTopic(t.getDescription().replace("/topics/", ""));
    }
}
