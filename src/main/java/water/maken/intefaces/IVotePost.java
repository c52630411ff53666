/*
 * Callback delivering the JSON response after a post is voted.
 */
package water.maken.intefaces;

import org.json.JSONObject;

public interface IVotePost {
    public void PostVoted(JSONObject jsonObject);
}
