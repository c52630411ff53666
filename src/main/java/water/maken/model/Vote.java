/*
 * Builds one vote entry from JSON: who voted, their icon, the vote value, their user id, when they
 * voted, and a distance string computed from the voter's coordinates. The showDistance flag passed
 * by the caller survives only when both coordinates are present, a user is given and the voter is
 * not that user. In every other case the distance stays an empty string.
 */
package water.maken.model;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.tools.MapTools;

public class Vote {

    private String UserWhoVote;
    private String UserIconUrl;
    private int Vote;
    private int IdUser;
    private String When;
    private String DistanceFromMe;
    private boolean showDistance;


    public Vote(JSONObject jVote, boolean showDistance, User user) {

        try {

            UserWhoVote = jVote.getString("username");
            UserIconUrl = jVote.getString("user_icon");
            // like and user_id are read as strings and then parsed. A non-numeric value throws
            // NumberFormatException, which the JSONException handler does not catch, so it leaves
            // the constructor.
            Vote = Integer.valueOf(jVote.getString("like"));
            IdUser = Integer.valueOf(jVote.getString("user_id"));
            When = jVote.getString("when");
            DistanceFromMe = "";
            this.showDistance = showDistance;


            // A lat or lon of the literal string "-1" marks an unknown position and forces
            // showDistance to false, as do a null user and the user's own vote. The tests
            // short-circuit left to right, so user is checked for null before getId is called.
            if( jVote.getString("lat").equalsIgnoreCase("-1") || jVote.getString("lon").equalsIgnoreCase("-1") || user == null || user.getId() == IdUser)
                this.showDistance = false;
            else
                 DistanceFromMe = MapTools.computeDistanceFromMe(jVote.getDouble("lat"),jVote.getDouble("lon"));


        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    public boolean isShowDistance() {
        return showDistance;
    }

    public void setShowDistance(boolean showDistance) {
        this.showDistance = showDistance;
    }

    public String getDistanceFromMe() {
        return DistanceFromMe;
    }

    public void setDistanceFromMe(String distanceFromMe) {
        DistanceFromMe = distanceFromMe;
    }

    public String getUserWhoVote() {
        return UserWhoVote;
    }

    public String getUserIconUrl() {
        return UserIconUrl;
    }

    public String getWhen() {
        return When;
    }

    public int getVote() {
        return Vote;
    }

    public int getIdUser() {
        return IdUser;
    }
}
