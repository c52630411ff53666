/*
 * Base fragment for a pageable post list. It inflates a list with a "more posts" footer, a
 * swipe-to-refresh container and a LoadingView, then loads posts through a LoadLastPosts task that
 * is handed this fragment. startLoadPostsTask is the entry point for every load: first show, swipe
 * refresh, retry, the more button and resume. Subclasses change what is fetched by overriding
 * executeTask. When the task ends, loadingComplete uses the error flag and the size of
 * posts_arraylist to show the list, scroll to appended posts or show a retry screen, and
 * more_posts and size_before_load_more carry the more-button state to that callback.
 */
package water.maken.fragments;

import adapters.PostArrayAdapdter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.EmozioniApplication;
import water.maken.constats.Constats;
import water.maken.emozioni.R;
import water.maken.emozioni.ViewPostActivity;
import water.maken.enums.ELoadPostsResult;
import water.maken.enums.ETaskStatus;
import water.maken.enums.SectionType;
import water.maken.intefaces.ISectionType;
import water.maken.model.Post;
import water.maken.model.Token;
import water.maken.task.LoadLastPosts;
import water.maken.tools.DeviceTools;
import water.maken.tools.SnackBarUtils;
import water.maken.tools.ads.AdMobUtils;
import water.maken.widget_ext.LoadingView;

public class SectionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ISectionType {
    /**
     * Bit mask of the requested content: 1 for box, 2 for list, 3 for both (see setContentType).
     */
    private int content_type;
    private Button more_post_button;
    private ProgressBar more_post_progress_bar;
    protected String title;
    /**
     * List size at the moment the more button was tapped; loadingComplete compares against it to
     * find the first new post.
     */
    private int size_before_load_more;
    public LoadingView loading_view;
    protected ArrayList<Post> posts_arraylist;
    private ListView listView;
    private PostArrayAdapdter mAdapter;
    protected LoadLastPosts task;
    /**
     * Set only by the more button and reset at the end of every loadingComplete; passed to the
     * task as its last argument.
     */
    protected boolean more_posts;
    protected SwipeRefreshLayout swipeLayout;
    protected SectionType type;
    protected View main_view;
    /**
     * Context stored in onAttach and used later to start the post activity.
     */
    private Context _context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Requires arguments holding section_type; if getArguments returned null this line would
        // throw.
        type = SectionType.getFromInt(this.getArguments().getInt("section_type"));
        // With both flags true, the content type becomes 3.
        setContentType(true,true);
        initLayouts(inflater, container);

        return main_view;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(SectionType type) {
        this.type = type;
        // Falls back to "N/A" when the type has no description.
        setTitle(this.type.getDescription() != null ? this.type.getDescription() : "N/A");
    }

    public void scrollOnTop() {
        // Scrolls only when there are posts, animating to row 0 over 200 ms.
        if (posts_arraylist != null && posts_arraylist.size() > 0) {
            listView.smoothScrollToPositionFromTop(0, 0, 200);
        }
    }

    public SectionType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    protected void initLayouts(LayoutInflater inflater, ViewGroup container) {

        main_view = inflater.inflate(R.layout.posts_list, container, false);

        // Aggiungiamo il load more dei posts
        View footer_view = inflater.inflate(R.layout.footer_post_list, null);
        // The footer is inflated without a parent because addFooterView attaches it to the list.
        more_post_button = (Button) footer_view.findViewById(R.id.more_post_button);
        more_post_progress_bar = (ProgressBar) footer_view.findViewById(R.id.more_progress_bar);
        //  More Post loading

        loading_view = new LoadingView(main_view);
        // The retry action restarts the load; loadingComplete may later replace or clear this
        // listener.
        loading_view.setOnRetryClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadPostsTask();
            }
        });

        loading_view.addViewHS(main_view.findViewById(R.id.swipe_container));

        swipeLayout = (SwipeRefreshLayout) main_view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        listView = (ListView) main_view.findViewById(R.id.list_view);
        // The footer is added before setAdapter, as older Android versions require.
        listView.addFooterView(footer_view);
        posts_arraylist = new ArrayList<Post>();
        // The adapter wraps posts_arraylist itself, so changes to that list appear after
        // notifyDataSetChanged.
        mAdapter = new PostArrayAdapdter(EmozioniApplication.getContext(), R.layout.table_row, posts_arraylist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The footer sits just after the last post (with 10 posts it is at position 10),
                // so any position outside 0 to size-1 shows an error snackbar instead of opening a
                // post.
                if (position >= 0 && position < posts_arraylist.size()) {
                    final Post post = posts_arraylist.get(position);
                    onPostClick(post);
                } else {
                    SnackBarUtils.getErrorSnackBar(main_view, getString(R.string.cant_load_post), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        setMoreButtonAction();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
    }

    private void onPostClick(final Post post) {
        // The post activity starts only from the interstitial's close callback, with the id, title
        // and icon URL as extras.
        AdMobUtils.getInstance().showInterstitial(new AdMobUtils.AdMobInterstitialListner() {
            @Override
            public void onInterstitialClosed() {
                Intent intent = new Intent(EmozioniApplication.getContext(), ViewPostActivity.class);
                intent.putExtra("id_post", post.getId());
                intent.putExtra("postTitle", post.getTitle());
                intent.putExtra("postIconUrl", post.getIconPostImage());
                _context.startActivity(intent);
            }

        });
    }

    public void onRefresh() {
        // Clearing first makes startLoadPostsTask see an empty list and show the full loading
        // view.
        invalidatePostList();
        startLoadPostsTask();
    }

    public ArrayList<Post> getPostArrayList() {
        return posts_arraylist;
    }

    protected void setMoreButtonAction() {
        more_post_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for a progress bar; loadingComplete hides the bar again on
                // every outcome.
                more_post_button.setVisibility(View.GONE);
                more_post_progress_bar.setVisibility(View.VISIBLE);

                // For example, 20 posts are recorded here; if the load brings the list to 30,
                // loadingComplete scrolls to index 20.
                size_before_load_more = posts_arraylist.size();
                more_posts = true;

                startLoadPostsTask();
            }
        });
    }

    protected boolean isLoading() {
        return (task != null && task.getStatus() == ETaskStatus.RUNNING);
    }

    protected boolean isLoaded() {
        // INTERRUPTED also counts as loaded; isInterrupted separates that case for onResume.
        return (task != null && (task.getStatus() == ETaskStatus.FINISHED || task.getStatus() == ETaskStatus.INTERRUPTED));
    }

    protected boolean isInterrupted() {
        return (task != null && task.getStatus() == ETaskStatus.INTERRUPTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLoadPostsTask();
    }

    @Override
    public void onDestroyView() {
        // Empties the list and stops any task before the views are torn down.
        posts_arraylist.clear();
        listView.setAdapter(mAdapter);
        stopLoadPostsTask();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean noData = posts_arraylist == null || posts_arraylist.size() == 0;
        // Reloads only when there are no posts and either no load has finished or the last one was
        // interrupted. With a null task, isLoaded is false and loading starts. A load that
        // finished with zero posts is not repeated, so the retry screen stays.
        if (noData && (!isLoaded() || isInterrupted())) {
            startLoadPostsTask();
        }
    }

    public void stopLoadPostsTask() {
        // Skips tasks already cancelled; a finished task still gets cancel called on it.
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    protected void executeTask() {
        // The -1 fills the slot where UserFragment passes a user id.
        task = new LoadLastPosts(this, Constats.GET_POST_PAGE, type, getContentType(), -1, more_posts);
        task.execute();
    }

    protected void startLoadPostsTask() {
        // A running load is never doubled, so taps during a load are ignored.
        if (isLoading())
            return;
        // Cancels any leftover task before a new one replaces it.
        stopLoadPostsTask();

        // Swipe stays disabled for the whole load and is re-enabled only after a successful one in
        // loadingComplete.
        swipeLayout.setEnabled(false);

        // With an empty list, the full loading view is shown instead of the swipe spinner; with
        // posts already shown, the footer progress bar or swipe indicator stays.
        if (posts_arraylist.size() == 0) {
            swipeLayout.setRefreshing(false);
            loading_view.setMessage(getContext().getString(R.string.loading));
            loading_view.ShowLoading();
        }

        // Subclasses override executeTask to choose the request; the checks above apply to all of
        // them.
        executeTask();
    }

    public void invalidatePostList() {
        posts_arraylist.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadingComplete(boolean error, String error_msg, ELoadPostsResult result_loading) {

        // Success needs both no error and a non-empty list, so posts must already be in
        // posts_arraylist when this runs.
        if (!error && posts_arraylist.size() > 0) {

            loading_view.HideLoading();
            swipeLayout.setEnabled(true);
            mAdapter.notifyDataSetChanged();
            if (more_posts) {
                // Scrolliamo al primo elemento dei nuovi caricati
                int diff = posts_arraylist.size() - size_before_load_more;
                // Going from 20 to 30 posts gives diff 10 and scrolls to index 20. A diff of 0
                // means the page added nothing, so the button is hidden and a no_more_post
                // snackbar with white text is shown.
                if (diff > 0) {
                    listView.smoothScrollToPositionFromTop(size_before_load_more, 0, 200);
                    more_post_button.setVisibility(View.VISIBLE); // re-posiziono
                    // il more
                    // post button
                } else {
                    more_post_button.setVisibility(View.GONE);

                    Snackbar snack = Snackbar.make(main_view, R.string.no_more_post, Snackbar.LENGTH_SHORT);
                    TextView actionText = (TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text);
                    actionText.setTextColor(Color.WHITE);
                    snack.show();
                }

            } else {
                // A first or refreshed load jumps back to the top and offers the more button
                // again.
                listView.setSelection(0);
                more_post_button.setVisibility(View.VISIBLE);
            }
        } else {

            // An empty result without an error shows the no-posts message and keeps whatever retry
            // listener was set last.
            if (!error && posts_arraylist.size() == 0) {
                swipeLayout.setEnabled(false);
                loading_view.ShowRetry(EmozioniApplication.getContext().getString(R.string.no_posts_it));
            } else {
                swipeLayout.setEnabled(false);
                // Clears the old retry action so that only the cases below get one; any other
                // result shows the message with no retry action.
                loading_view.setOnRetryClickListner(null);

                if (result_loading == ELoadPostsResult.ERROR) {
                    loading_view.setOnRetryClickListner(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLoadPostsTask();
                        }
                    });
                } else if (result_loading == ELoadPostsResult.TOKEN_EXPIRED) {
                    loading_view.setOnRetryClickListner(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For an expired token, retry first requests get_token with this
                            // device's id. If the reply has saved set to true, the uuid is stored
                            // and the load restarts. A failed request, saved set to false or a
                            // JSON error leaves the retry screen as it is.
                            IRestRequestListener listner = new IRestRequestListener() {
                                @Override
                                public void onPostExecute(JSONObject json, boolean error) {
                                    try {
                                        // The error flag is checked first, so json is read only
                                        // after a successful request.
                                        if (!error && json.getBoolean("saved")) {
                                            // il token è stato salvato corretamente
                                            Token.saveToken(json.getString("uuid"));
                                            startLoadPostsTask();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            RestRequest request = RestController.getRestRequest("get_token");
                            request.addValue("device_id", DeviceTools.GetDeviceID(EmozioniApplication.getContext()));
                            RestController.executeRestRequest(request, listner);
                        }
                    });
                }

                loading_view.ShowRetry(error_msg);
                more_post_button.setVisibility(View.GONE);
            }
        }
        // Runs on every outcome: hides the footer progress bar and ends the more-posts state.
        more_post_progress_bar.setVisibility(View.GONE);
        more_posts = false;
    }

    public void setContentType(boolean box_only, boolean list_only) {
        // Example results: (true,false) gives 1, (false,true) gives 2 and (true,true) gives 3.
        int content_type_tmp = 0;
        content_type_tmp |= (box_only) ? 1 : 0;
        content_type_tmp |= (list_only) ? 2 : 0;
        // Asking for neither is treated as asking for both, so (false,false) becomes 3.
        if (content_type_tmp == 0) {
            content_type_tmp = 3;
        }
        content_type = content_type_tmp;
    }

    protected int getContentType() {
        return content_type;
    }

    @Override
    public String getSearch() {
        // Plain sections have no search text; SearchFragment returns its own.
        return "";
    }
}
