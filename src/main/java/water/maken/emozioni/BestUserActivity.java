/*
 * Lists the most liked users in pages from the users_most_liked request, for a period chosen by
 * tabs (ever, month, week). loadBestUsers sends offset 0 or, for a further page, the current row
 * count. Its callback parses the page into mostLiked, and onPostExecute appends the rows to
 * bestUsers, the list the adapter shows. Swipe refresh, the retry button and a change of tab
 * reload from offset 0, the footer button loads the next page, and tapping a row opens that user's
 * profile dialog. The tabs are hidden while a request runs.
 */
package water.maken.emozioni;

import adapters.BestUserAdapter;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.model.Token;
import water.maken.model.UsersMostLiked;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;

public class BestUserActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView best_list_view;
    private ArrayList<UsersMostLiked.UserLiked> bestUsers;
    private LoadingView loadingView;
    private LinearLayout main_layout;
    private BestUserAdapter bestUserAdapter;
    private Button more_post_button;
    private ProgressBar more_post_progress_bar;
    /**
     * Row count before a further page loads, e.g. 20; when the page arrives the list scrolls so
     * row 20, the first new one, sits at the top.
     */
    private int size_before_load_more;
    private TextView best_user_description;


    private TabLayout tabLayout;
    /**
     * Indexed by tab position, so tab 0 sends ever, 1 month and 2 week; the order must match the
     * tabs.
     */
    private String[] bestTime={"ever","month", "week"};

    /**
     * Matches tab 0 at start, so selecting the period already shown is skipped in onTabSelected.
     */
    private String bestTimeSelected=bestTime[0];


    private SwipeRefreshLayout swipeLayout;

    private LinearLayout no_results_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.best_users_view);
        main_layout=(LinearLayout)findViewById(R.id.main_layout);
        no_results_layout=(LinearLayout)findViewById(R.id.no_results);
        loadingView=new LoadingView(this);
        loadingView.addViewHS(main_layout);

        loadingView.setOnRetryClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBestUsers(false);
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        best_user_description=(TextView)findViewById(R.id.best_user_description);
        best_list_view=(ListView) findViewById(R.id.best_list);

        // TRANSCRIPT_MODE_NORMAL scrolls to the bottom on a data change only when the last item is
        // already visible.
        best_list_view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        bestUsers=new ArrayList<UsersMostLiked.UserLiked>();

        // The adapter shares bestUsers, so changes to that list followed by notifyDataSetChanged
        // are how the rows on screen change.
        bestUserAdapter=new BestUserAdapter(this, R.id.best_list, bestUsers);
        best_list_view.setAdapter(bestUserAdapter);


        View footerView=getLayoutInflater().inflate(R.layout.footer_post_list, null);
        more_post_button=(Button) footerView.findViewById(R.id.more_post_button);
        more_post_progress_bar=(ProgressBar)footerView.findViewById(R.id.more_progress_bar);
        // The footer takes the position just after the last row, which the click guard below
        // excludes.
        best_list_view.addFooterView(footerView);

        more_post_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                size_before_load_more=bestUsers.size();
                more_post_button.setVisibility(View.GONE);
                more_post_progress_bar.setVisibility(View.VISIBLE);
                loadBestUsers(true);
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (bestTime[tab.getPosition()].equals(bestTimeSelected))
                    return;
                // The list is cleared before the period changes; loadBestUsers(false) then shows
                // the loading view and asks from offset 0.
                bestUsers.clear();
                bestTimeSelected=bestTime[tab.getPosition()];
                loadBestUsers(false);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        final BestUserActivity context=this;

        best_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the footer arrives with position equal to bestUsers.size() and is
                // ignored here.
                if (bestUsers==null || position<0|| position>=bestUsers.size())
                    return;
                final UsersMostLiked.UserLiked usLiked=bestUsers.get(position);
                final DialogViewProfile dvp=new DialogViewProfile(context, usLiked.getUsername(), usLiked.getIconImage(), usLiked.getId());
                dvp.show();
            }
        });


        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String htmlTitle = String.format("<font color=%s>%s</font>", getString(R.string.action_bar_title_color), getString(R.string.best_user));
        getSupportActionBar().setTitle(StringUtils.fromHtml(htmlTitle));

        loadBestUsers(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
            // Asks RestController to drop requests still pending for this activity.
            net_utils.maken.com.netutils.RestController.cancelPendingRequests(this);
    }

    /**
     * more is true only for the footer button, which keeps the current rows and asks from offset
     * bestUsers.size(), e.g. 40 after two pages of 20; otherwise the list is cleared and the
     * full-screen loading view shown.
     */
    private void loadBestUsers(final boolean more) {

        // The tabs stay hidden until onPostExecute, so the period cannot change while a page is
        // being fetched.
        tabLayout.setVisibility(View.GONE);
        RestRequest restRequest = net_utils.maken.com.netutils.RestController.getRestRequest("users_most_liked");
        restRequest.addValue("token", Token.getToken());
        restRequest.addValue("offset", String.valueOf(more?bestUsers.size():0));
        restRequest.addValue("time", bestTimeSelected);

        if(!more) {
            loadingView.ShowLoading();
            bestUsers.clear();
        }
        else {
            more_post_button.setVisibility(View.GONE);
            more_post_progress_bar.setVisibility(View.VISIBLE);
        }
        RestController.executePostRequestWithParams(restRequest, new IRestRequestListener() {
            UsersMostLiked mostLiked;
            @Override
            public void onInBackgound(JSONObject result) {
                try {
                    if (result != null) {
                        // A false "error" flag means "result" holds the page. If parsing fails,
                        // mostLiked stays null and onPostExecute shows the retry view. The rows
                        // join the adapter's list on the UI thread, in onPostExecute.
                        if(!result.getBoolean("error")){
                            JSONObject jsonUser = result.getJSONObject("result");
                            Gson gson = new Gson();
                            mostLiked = gson.fromJson(jsonUser.toString(), UsersMostLiked.class);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onPostExecute(JSONObject result, boolean hasErrors) {
                // Runs for every outcome, so the swipe spinner always stops.
                swipeLayout.setRefreshing(false);
                tabLayout.setVisibility(View.VISIBLE);
                if(!hasErrors && mostLiked!=null) {
                    bestUsers.addAll(mostLiked.get_users());
                    bestUserAdapter.notifyDataSetChanged();

                    // The description, built from the page's bonus values, is set only on the
                    // first successful page; later pages leave it as it is.
                    if (best_user_description.getVisibility()!=View.VISIBLE){
                        String htmlText= String.format(getString(R.string.best_user_description), String.valueOf(mostLiked.getPostBonus()), String.valueOf(mostLiked.getEachPostBonus()));
                        best_user_description.setText(StringUtils.fromHtml(htmlText));
                        best_user_description.setVisibility(View.VISIBLE);
                    }


                    // An empty page marks the end of the list: the footer button goes away, and if
                    // there are no rows at all the no-results view replaces the list.
                    if(mostLiked.get_users().size()==0){
                        loadingView.HideLoading();
                        more_post_button.setVisibility(View.GONE);
                        more_post_progress_bar.setVisibility(View.GONE);
                        if (bestUsers.size()==0) {
                            main_layout.setVisibility(View.GONE);
                            no_results_layout.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    else {
                        // A non-empty page restores the list view and offers the footer button for
                        // the next page.
                        main_layout.setVisibility(View.VISIBLE);
                        no_results_layout.setVisibility(View.GONE);
                        more_post_button.setVisibility(View.VISIBLE);
                        more_post_progress_bar.setVisibility(View.GONE);
                        if(more) {
                            // Brings the first row of the new page to the top over 200 ms.
                            best_list_view.smoothScrollToPositionFromTop(size_before_load_more,0,200);
                        }
                    }
                    loadingView.HideLoading();
                }
                else{
                    // Any request error, or a page that did not parse, shows the retry view, and
                    // retry performs a fresh load from offset 0.
                    loadingView.ShowRetry(getString(R.string.retry_button_text));
                }
            }
        });
    }

    /**
     * The swipe gesture reloads from offset 0.
     */
    @Override
    public void onRefresh() {
        loadBestUsers(false);
    }
}
