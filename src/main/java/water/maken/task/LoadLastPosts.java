/*
 * Loads a page of posts for a section through a raw GET request and reports the outcome to that
 * section. The URL is built from the section's search, the type, the content type, the user id and
 * an offset. The offset equals the current post count when loading more and is 0 otherwise. Posts
 * are parsed in the background into a local list and appended to the section's list on the UI
 * thread; then loadingComplete is called with OK, OK_NO_MORE_POST, TOKEN_EXPIRED or ERROR. status
 * moves from PENDING to RUNNING to FINISHED, unless cancel has set it to INTERRUPTED.
 */
package water.maken.task;

import com.android.volley.VolleyError;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;
import water.maken.enums.ELoadPostsResult;
import water.maken.enums.ETaskStatus;
import water.maken.enums.SectionType;
import water.maken.intefaces.ISectionType;
import water.maken.model.Post;
import water.maken.tools.Tools;

public class LoadLastPosts {

    private ISectionType section;
    private SectionType type;
    private String phpPage;
    private int id_user;
    private boolean more_posts;
    private ETaskStatus status;
    /**
     * post_present means at least one post was parsed, and post_loaded means the posts array was
     * found. Together they tell an empty page apart from a failed load.
     */
    private boolean post_present;
    private boolean post_loaded;
    private int content_type;
    private boolean cancelled;


    public LoadLastPosts(ISectionType section,String phpPage, SectionType type, int content_type, int id_user, boolean more_post)
    {
        this.section = section;
        this.content_type = content_type;
        this.type = type;
        this.id_user = id_user;
        this.phpPage = phpPage;
        this.more_posts = more_post;
        this.status = ETaskStatus.PENDING;

    }

    public ETaskStatus getStatus()
    {
        return status;
    }


    /**
     * Only the background parsing checks the flag. onPostExecute still runs but keeps INTERRUPTED,
     * so isCancelled stays true.
     */
    public void cancel()
    {
        status = ETaskStatus.INTERRUPTED;
        cancelled = true;
    }

    public boolean isCancelled() {
        return status == ETaskStatus.INTERRUPTED;
    }


    public void execute() {

        status = ETaskStatus.RUNNING;


            // With more_posts true and 20 posts already in the section's list, the offset is 20; a
            // fresh load passes 0.
            String url = Tools.getUrl(phpPage, section.getSearch(), type, content_type, more_posts ? section.getPostArrayList().size() : 0, id_user);

        RestController.executeRestRequestGetRaw(url, new IRestRequestListener() {

            // This becomes false only when the response carries access false; onPostExecute then
            // reports TOKEN_EXPIRED.
            boolean access = true;
            // Parsed in the background, added to the section's list on the UI thread.
            ArrayList<Post> loaded = new ArrayList<Post>();

            @Override
            public void onInBackgound(JSONObject response) {


                try {

                    // After cancel, nothing is parsed and post_loaded stays false, so
                    // onPostExecute reports ERROR to the section.
                    if (cancelled) {

                        return;
                    }

                    // A null response also leaves post_loaded false, which later produces ERROR.
                    if (response != null) {
                        // check security token result
                        boolean accesso = response.getBoolean("access");

                        // reconnected it's needed
                        if(!accesso) {
                            access = false;
                            return;
                        }

                        // post_loaded is set only once the array is found. If an entry throws
                        // mid-loop, the posts parsed before it stay in loaded and are still
                        // appended and reported as OK.
                        JSONArray jposts = response.getJSONArray("posts");
                        post_loaded = true;
                        for (int n = 0; n < jposts.length(); n++) {
                            Post post = Post.getPost(jposts.getJSONObject(n));
                            // Kept aside here; onPostExecute appends it to the list on the UI thread.
                            loaded.add(post); // add the post to the user post list
                            // Set per post, so it stays false for an empty array, which produces
                            // OK_NO_MORE_POST.
                            post_present = true;
                        }
                    }
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPostExecute(JSONObject response, boolean error) {

                // A cancelled load keeps INTERRUPTED, but the section is still notified below.
                if (!cancelled) status = ETaskStatus.FINISHED;

                if (access && !error) {

                    // A null post list on the section also produces ERROR.
                    if (section.getPostArrayList() != null && post_loaded) {
                        section.getPostArrayList().addAll(loaded);
                        if (post_present)
                            section.loadingComplete(false, null, ELoadPostsResult.OK);
                        else {




                            section.loadingComplete(false, null, ELoadPostsResult.OK_NO_MORE_POST);

                        }
                    } else
                        section.loadingComplete(true, EmozioniApplication.getContext().getString(R.string.error_post_loading), ELoadPostsResult.ERROR);

                }
                else{
                    // Expired access takes precedence: when access is false the result is
                    // TOKEN_EXPIRED, whatever the error flag says.
                    if(!access)
                        section.loadingComplete(true, EmozioniApplication.getContext().getString(R.string.please_refresh), ELoadPostsResult.TOKEN_EXPIRED);
                    else
                        section.loadingComplete(true, EmozioniApplication.getContext().getString(R.string.error_post_loading), ELoadPostsResult.ERROR);
                }
            }

            @Override
            public void onError(VolleyError error, JSONObject response) {

                // Volley failures go straight to ERROR with the generic loading message.
                section.loadingComplete(true, EmozioniApplication.getContext().getString(R.string.error_post_loading), ELoadPostsResult.ERROR);

            }
        });

    }

}
