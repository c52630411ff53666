/*
 * Parses a Firebase data map into notification texts, image URLs, post owner and action author
 * ids, thread participant ids, a message type and key/value extras. The listener service then asks
 * it whether the stored user should see the message, and which activity and extras a tap opens.
 * Relevance combines the muted-post list, per-topic Settings switches that default to true, and
 * comparisons of the user's id with the owner, actor and thread ids. The topic picks the
 * notification id and the intent extras; the message type only picks the target activity.
 */
package water.maken.model;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.emozioni.R;
import water.maken.emozioni.ViewPostActivity;
import water.maken.enums.EGCM_MessageType;
import water.maken.enums.ETopics;
import water.maken.tools.PostsMuted;
import water.maken.tools.Settings;

public class GCM_Message {

    private static final String TAG = "GCM_Message";
    private String Ticker;
    private String ContentTitle;
    private String ContentText;
    private String BigText;
    private String url_large_icon;
    /**
     * Raw extras in the form key,value;key,value, parsed once into extra_mapping.
     */
    private String extra;
    private String TargetActivity;
    private String BigImg;
    private int postOwnerId;
    private int actionOwner;
    /**
     * Ids of users who wrote in the post's thread, filled from thread_ids.
     */
    private List<Integer> threadWriters;
    private EGCM_MessageType message_type;
    private ETopics topic;
    private Map<String, String> extra_mapping;

    /**
     * All parsing runs in the map constructor before the topic is set, so no parsing step may
     * depend on the topic.
     */
    public GCM_Message(String topic, Map<String, String> parameters){
        this(parameters);
        this.topic = ETopics.fromStringTopic(topic);
    }

    public ETopics getTopic(){
        return topic;
    }

    public int getPostOwnerId() {
        return postOwnerId;
    }

    public int getActionOwner() {
        return actionOwner;
    }

    public List<Integer> getThreadWriters() {
        return threadWriters;
    }

    public GCM_Message(Map<String, String> parameters) {
        Ticker = parameters.get("ticker");
        ContentTitle = parameters.get("content_title");
        ContentText = parameters.get("content_text");
        url_large_icon = parameters.get("url_large_icon");
        extra = parameters.get("extra");
        BigText = parameters.get("big_text");
        BigImg = parameters.get("big_img");
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text. So a
            // missing or invalid value for either key sets both ids to -1: post_owner_id "12" with
            // no action_owner gives -1 and -1.
            postOwnerId = Integer.parseInt(parameters.get("post_owner_id"));
            actionOwner = Integer.parseInt(parameters.get("action_owner"));
        } catch (NumberFormatException e) {
            postOwnerId = -1;
            actionOwner = -1;
        }

        threadWriters = new ArrayList<>();
        // Entries are comma separated and unparsable ones are skipped: "3,x,5" gives [3, 5]. An
        // empty or absent value leaves the list empty.
        if (parameters.get("thread_ids") != null && parameters.get("thread_ids").length() > 0){
            for(String s : parameters.get("thread_ids").split(",")){
                try {
                    threadWriters.add(Integer.parseInt(s));
                }catch (Exception e){
                }
            }
        }

        // Without app_message_type the value "1" is used; a non-numeric value makes parseInt throw
        // out of the constructor.
        String app_message_type = parameters.get("app_message_type");
        if (null == app_message_type){
            app_message_type = "1";
        }
        message_type = EGCM_MessageType.fromInt(Integer.parseInt(app_message_type));
        TargetActivity = getTarget_activity();

        parseExtra();
    }

    @Override
    public String toString() {
        return Ticker + "-" + ContentTitle;
    }

    public String getTargetActivity() {
        return TargetActivity;
    }

    public void setTargetActivity(String targetActivity) {
        TargetActivity = targetActivity;
    }

    /**
     * Splits on ';' into entries and on ',' into key and value, keeping only entries with exactly
     * two parts. For example, "id_post,12;post_title,Hello;bad" gives {id_post=12,
     * post_title=Hello}. A value holding a comma is dropped, and a repeated key keeps its last
     * value.
     */
    private void parseExtra() {
        extra_mapping = new HashMap<>();
        if (null == extra || extra.length() == 0)
            return;
        try {
            String[] split = extra.split(";");
            for (String s : split) {
                String[] s_split = s.split(",");
                if (s_split.length == 2) {
                    String key = s_split[0];
                    String value = s_split[1];
                    extra_mapping.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getExtra(String key) {
        if (extra_mapping.containsKey(key))
            return extra_mapping.get(key);
        return null;
    }

    public String getBigText() {
        return BigText;
    }

    public String getBigImg() {
        return BigImg;
    }

    public void setBigText(String bigText) {
        BigText = bigText;
    }

    public String getTicker() {
        return Ticker;
    }

    public void setTicker(String ticker) {
        Ticker = ticker;
    }

    public String getContentTitle() {
        return ContentTitle;
    }

    public void setContentTitle(String contentTitle) {
        ContentTitle = contentTitle;
    }

    public String getContentText() {
        return ContentText;
    }

    public void setContentText(String contentText) {
        ContentText = contentText;
    }

    @Deprecated
    public EGCM_MessageType getMessage_type() {
        return message_type;
    }

    public void setMessage_type(EGCM_MessageType message_type) {
        this.message_type = message_type;
    }

    public String getUrl_large_icon() {
        return url_large_icon;
    }

    public void setUrl_large_icon(String url_large_icon) {
        this.url_large_icon = url_large_icon;
    }

    /**
     * per l'apertura di details activity when post notification
     */
    @Deprecated
    private String getTarget_activity() {
        // NEW_POST, COMMENT_ON_MY_POST, COMMENT_ON_WRITTEN_POST and VOTE open ViewPostActivity;
        // every other type falls back to EmozioniInApneaActivity.
        switch (getMessage_type()){

            case NEW_POST:
                //a ciascun message type notificato tramite notifica push viene eseguita l'apertura del relativo post
            case COMMENT_ON_MY_POST:
            case COMMENT_ON_WRITTEN_POST:
            case VOTE:
                return ViewPostActivity.class.getName();
        }
        return EmozioniInApneaActivity.class.getName();
    }

    /**
     * The muted check runs before any topic rule, so a muted post is rejected whatever its topic
     * or settings; id_post must be numeric when present.
     */
    public boolean isNotificationRegardingMe() {
        //check if is muted
        String id_post = getExtra("id_post");
        if (id_post != null && PostsMuted.getInstance().isPostMuted(Integer.parseInt(id_post))){
            Log.d(TAG, String.format("the post with id %s is muted", id_post));
            return false;
        }

        //controllo discriminante
        switch (getTopic()){
            // Passes when the new-post switch is on and the stored user does not own the post;
            // with no stored user, every new post passes.
            case NEW_POST:
            case TEST:
                if (!Settings.getIstance().getBoolean(R.string.key_notification_on_new_post, true))
                    return false; //settings disabled

                User u = User.LoadUserInSharedSettings();
                if (u == null){
                    return true;
                }else {
                    return getPostOwnerId() != u.getId(); //non far arrivare messasggi se l'owner sono io
                }
            case COMMENT:
                return checkIfNotificationIsRegardingMe();

            // The owner branch of checkIfNotificationIsRegardingMe also needs
            // key_notification_vote, so only the post owner gets votes, and either switch off
            // silences them.
            case VOTE_ON_MY_POST:
                if (!Settings.getIstance().getBoolean(R.string.key_notification_on_vote_on_my_post, true))
                    return false;
                return checkIfNotificationIsRegardingMe();

            // Shown without consulting settings or the user; any other topic, UNKNOWN included, is
            // rejected.
            case COMMUNICATION:
            case TEST_NEW_POST:
                return true;
            default:
                return false;
        }

    }

    /**
     * No stored user, or the user being the one who acted, means no notification. An owner gets
     * votes and comments per their switches; a non-owner gets only COMMENT messages for threads
     * they wrote in. Example: user 7, COMMENT, actor 3, owner 9, thread ids [3, 7] returns the
     * comment-on-written-post setting.
     */
    private boolean checkIfNotificationIsRegardingMe() {
        User u = User.LoadUserInSharedSettings();
        if (u == null){
            return false;
        }else {
            if (getActionOwner() == u.getId())
                return false; //non deve notificare se commenta i propri post o gli vota

            if (u.getId() == postOwnerId){
                //discriminar il settings
                if (getTopic() == ETopics.VOTE_ON_MY_POST)
                    return Settings.getIstance().getBoolean(R.string.key_notification_vote, true);
                if (getTopic() == ETopics.COMMENT)
                    return Settings.getIstance().getBoolean(R.string.key_notification_on_comment_on_my_post, true);
            }else{
                if (getTopic() == ETopics.COMMENT && threadWriters.contains(u.getId())){
                    return Settings.getIstance().getBoolean(R.string.key_notification_on_comment_on_written_post, true);
                }
            }


            return false;
        }
    }

    /**
     * The id is per topic, not per post, so all messages of one topic share a tray slot and a
     * PendingIntent request code.
     */
    public int getNotificationId() {
        return getTopic().getID();
    }

    /**
     * Clears the four extras before writing them, so a reused intent carries only this message's
     * values. id_post is put as an Integer, and the large icon URL is passed as postIconUrl. Other
     * topics leave the intent untouched.
     */
    public void setExtraToIntent(Intent intent, int id_notification){
        switch (getTopic()){
            case NEW_POST:
            case TEST:
            case COMMENT:
            case VOTE_ON_MY_POST:
                intent.removeExtra("id_post");
                intent.removeExtra("postTitle");
                intent.removeExtra("postIconUrl");
                intent.removeExtra("id_notification");
                intent.putExtra("id_post", Integer.valueOf(getExtra("id_post")));
                intent.putExtra("postTitle", getExtra("post_title"));
                intent.putExtra("postIconUrl", getUrl_large_icon());
                intent.putExtra("id_notification", id_notification);
                break;
        }
    }

    /**
     * The listener service calls this method; it writes the same extras, for the same topics, as
     * setExtraToIntent.
     */
    public void setExtra(Intent intent, int id_notification){
        switch (getTopic()){
            case NEW_POST:
            case TEST:
            case COMMENT:
            case VOTE_ON_MY_POST:
                intent.removeExtra("id_post");
                intent.removeExtra("postTitle");
                intent.removeExtra("postIconUrl");
                intent.removeExtra("id_notification");
                intent.putExtra("id_post", Integer.valueOf(getExtra("id_post")));
                intent.putExtra("postTitle", getExtra("post_title"));
                intent.putExtra("postIconUrl", getUrl_large_icon());
                intent.putExtra("id_notification", id_notification);
                break;
        }
    }
}
