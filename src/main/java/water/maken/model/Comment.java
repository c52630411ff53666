/*
 * Builds one comment from a server JSON object. It reads the text, author and timestamp fields and
 * converts the HTML text into a Spanned for display. It also decides whether to show a distance
 * from the current location. Getters expose the parsed values; only showDistance can be changed
 * afterwards.
 */
package water.maken.model;

import android.text.Spanned;

import org.json.JSONObject;

import water.maken.tools.MapTools;
import water.maken.tools.StringUtils;

public class Comment {
    private String HtmlText;
    private Spanned Text;
    private int AuthoId;
    private int CommentId;
    private String When;
    private String AuthorIconUrl;
    private String AuthorImage;
    private String AuthorUsername;
    private boolean showDistance;
    private String DistanceFromMe;

    public boolean isShowDistance() {
        return showDistance;
    }

    public void setShowDistance(boolean showDistance) {
        this.showDistance = showDistance;
    }


    public String getDistanceFromMe() {

        return DistanceFromMe;
    }

    /**
     * Fields are read in order, and any exception silently ends parsing. So a missing key such as
     * AuthorImage leaves it and every later field at its default (null, 0, false), and
     * showDistance stays false.
     */
    public Comment(JSONObject comment, boolean showDistance, User currentUser){
        try {
            HtmlText = comment.getString("TestoHtml");
            Text = StringUtils.fromHtml(HtmlText);
            AuthoId = comment.getInt("IdAuthor");
            When = comment.getString("When");
            AuthorIconUrl = comment.getString("AuthorIcon");
            AuthorUsername = comment.getString("Username");
            AuthorImage = comment.getString("AuthorImage");
            CommentId = comment.getInt("Id");
            DistanceFromMe = "";
            this.showDistance = showDistance;
            // The distance is hidden when either coordinate is the string "-1", no user is given,
            // or the user wrote the comment; otherwise it is computed from Lat and Lon.
            if (comment.getString("Lat").equalsIgnoreCase("-1") || comment.getString("Lon").equalsIgnoreCase("-1") || currentUser == null || currentUser.getId() == AuthoId){
                this.showDistance = false;
            } else{
                DistanceFromMe = MapTools.computeDistanceFromMe(comment.getDouble("Lat"), comment.getDouble("Lon"));
            }
        } catch (Exception ignored){
        }
    }

    public Spanned getText() {
        return Text;
    }

    public int getAuthoId() {
        return AuthoId;
    }

    public int getCommentId() {
        return CommentId;
    }

    public String getWhen() {
        return When;
    }


    public String getAuthorIconUrl() {
        return AuthorIconUrl;
    }


    public String getAuthorImage() {
        return AuthorImage;
    }


    public String getAuthorUsername() {
        return AuthorUsername;
    }
}
