/*
 * Turns one JSON record about activity on a user's post (a comment, a like or a dislike) into a
 * display model. The constructor reads every field and then overwrites content with an HTML
 * sentence that names the author, the post title and the date, colored with the two constants. If
 * a key is missing or event_type matches no enum constant, the exception is printed. In that case
 * the fields read before the failure stay set and the rest keep their defaults (null or 0). The
 * getters only return the stored values.
 */
package water.maken.model;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.enums.EUserLastEventType;

public class UserLastEvent {
    private static final String AUTHOR_COLOR = "#015756";
    private static final String WHEN_COLOR = "#c6c6c6";
    private int     id_users;
    private String  username;
    private int     id_post;
    private String  titolo;
    private String  urlUserImage;
    private String  urlPostImage;
    private String  content;
    private EUserLastEventType content_type;
    private String  date;
    private View.OnClickListener onClickListener;



    public UserLastEvent(JSONObject jLastEvent) {

        try{

            id_users = jLastEvent.getInt("id_users");
            username = jLastEvent.getString("username");
            id_post = jLastEvent.getInt("id_post");
            titolo = jLastEvent.getString("titolo");
            urlUserImage = jLastEvent.getString("user_photo");
            urlPostImage = jLastEvent.getString("post_image");
            content = jLastEvent.getString("content");
            // event_type is upper-cased and trimmed before the enum lookup, so " comment" maps to
            // COMMENT. An unknown value throws IllegalArgumentException, which the generic handler
            // catches; content then keeps the raw JSON text and date stays null.
            content_type = EUserLastEventType.valueOf(jLastEvent.getString("event_type").toUpperCase().trim());
            date = jLastEvent.getString("date");

            // Every type other than COMMENT is worded as a vote. The raw content "1", compared
            // after trimming and ignoring case, becomes like and any other value becomes dislike,
            // so " 1 " gives like and "0" gives dislike.
            if(content_type == EUserLastEventType.COMMENT)
                content = String.format("<font color=\"%s\">%s</font> ha commentato il tuo post <i>%s</i>. <font color=\"%s\">%s</font>",
                        AUTHOR_COLOR,username,titolo,WHEN_COLOR,date);
            else
            {
                // like o dislike
                content = String.format("<font color=\"%s\">%s</font> ha messo <b>%s</b> al tuo post <i>%s</i>. <font color=\"%s\">%s</font>",
                        AUTHOR_COLOR,username,content.trim().equalsIgnoreCase("1")?"like":"dislike",titolo,WHEN_COLOR,date);
            }

            this.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            };



        }catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Returns null if construction failed before the listener was assigned.
     */
    public View.OnClickListener getOnClickListener()
    {
        return this.onClickListener;
    }

    public int getId_users() {
        return id_users;
    }

    public String getUsername() {
        return username;
    }

    public int getId_post() {
        return id_post;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getUrlUserImage() {
        return urlUserImage;
    }

    public String getUrlPostImage() {
        return urlPostImage;
    }

    /**
     * After a complete construction this is the formatted HTML sentence, not the raw content value
     * from the JSON.
     */
    public String getContent() {
        return content;
    }

    public EUserLastEventType getContent_type() {
        return content_type;
    }

    public String getDate() {
        return date;
    }
}
