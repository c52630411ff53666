/*
 * Shows the votes on one post. The post id comes from the "id_post" extra of the launching intent.
 * onCreate sets up the list, the adapter, swipe-to-refresh and the toolbar, but the first load
 * starts in onCreateOptionsMenu, because whether distances are shown depends on the stored user
 * and a saved setting. loadVotes sends a "getLikes" request, parses the JSON array into Vote
 * objects in the background, and then swaps them into the list that backs the adapter. Tapping a
 * row opens ViewUserActivity for the user of that vote, and swiping reloads using the switch's
 * current state.
 */
package water.maken.emozioni;

import adapters.VotesArrayAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestArrayListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONArray;

import water.maken.model.Token;
import water.maken.model.User;
import water.maken.model.Vote;
import water.maken.tools.Settings;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;

public class VotesOfPostActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private int id_post;
    private SwipeRefreshLayout swipeLayout;
    private LoadingView loadingView;
    private ListView votes_list_view;
    /**
     * This one list instance backs the adapter for the activity's whole life, so it is cleared and
     * refilled rather than replaced.
     */
    private List<Vote> votesList;
    private VotesArrayAdapter votesArrayAdapter;
    /**
     * Assigned only in onCreateOptionsMenu; onRefresh reads its checked state to repeat the last
     * distance choice.
     */
    private Switch switchDistance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.votes_of_post_view);

        final Bundle extras = getIntent().getExtras();
        votes_list_view = (ListView) findViewById(R.id.vote_list);
        id_post = extras.getInt("id_post");

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        loadingView = new LoadingView(this);
        View main_layout = findViewById(R.id.main_layout);
        loadingView.addViewHS(main_layout);

        votesList = new ArrayList<>();
        // The adapter holds votesList itself, so notifyDataSetChanged after changing that list is
        // enough to redraw the rows.
        votesArrayAdapter = new VotesArrayAdapter(this, R.id.comment_list, votesList);
        votes_list_view.setAdapter(votesArrayAdapter);

        final Context context = this;
        votes_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes votesList directly, which works because the adapter
                // shows the same list in the same order.
                Vote v = votesList.get(position);

                Intent intent = new Intent(context, ViewUserActivity.class);
                intent.putExtra("idUser", v.getIdUser());
                context.startActivity(intent);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The title is wrapped in a font tag using the colour string resource, then turned into
        // styled text by StringUtils.fromHtml.
        String html_title = String.format("<font color=%s>%s</font>", getString(R.string.action_bar_title_color), getString(R.string.votes));
        getSupportActionBar().setTitle(StringUtils.fromHtml(html_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.likes_view, menu);

        User user = User.LoadUserInSharedSettings();

        MenuItem item = menu.findItem(R.id.toggleservice);
        switchDistance = (Switch) item.getActionView().findViewById(R.id.switchDistance);

        // With no stored user or no geolocation, distance cannot be shown, so the switch is hidden
        // and votes load without distance; returning true still displays the menu.
        if (user == null || user.getGeoLoc() == null){
            item.setVisible(false);
            loadVotes(false);
            return true;
        }

        // Defaults to true when the setting has never been saved.
        boolean show_distance = Settings.getIstance().getBoolean("show_distance", true);

        switchDistance.setChecked(show_distance);
        switchDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persisted so that the next opening of this screen starts with the same choice.
                Settings.getIstance().setBoolean("show_distance", isChecked);

                if (votesList == null)
                    return;

                // The already loaded votes are updated in place and redrawn, so toggling needs no
                // new request.
                for (Vote v : votesList)
                    v.setShowDistance(isChecked);
                votesArrayAdapter.notifyDataSetChanged();
            }
        });

        // Loading starts only here, after the switch exists and carries the saved state, so later
        // refreshes can read it.
        loadVotes(show_distance);

        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    public void loadVotes(final boolean showDistance){
        // The loading overlay is hidden in onPostExecute or replaced by a retry view in onError.
        loadingView.ShowLoading();

        RestRequest request = RestController.getRestRequest("getLikes");
        request.addValue("id_post", String.valueOf(id_post));
        request.addValue("token", Token.getToken());

        RestController.executeRestRequestArray(request, new IRestRequestArrayListener() {
            // Parsed in the background, then swapped into the adapter's list in onPostExecute.
            private List<Vote> loaded = new ArrayList<>();

            @Override
            public void onPreExecute(JSONArray jsonResponse) {

            }

            @Override
            public void onInBackgound(JSONArray jsonResponse) {
                // Read once per response and passed to each Vote built from it.
                User user = User.LoadUserInSharedSettings();

                // An exception ends the loop early; votes parsed before it stay in loaded and are
                // still shown.
                try {
                    for (int i = 0; i < jsonResponse.length(); i++) {
                        loaded.add(new Vote(jsonResponse.getJSONObject(i), showDistance, user));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                // The new votes replace the old ones, and the adapter is told, only here on the UI
                // thread, after parsing has finished.
                votesList.clear();
                votesList.addAll(loaded);
                votesArrayAdapter.notifyDataSetChanged();

                // Stops the spinner of a swipe-started refresh; the same call runs on the error
                // path.
                swipeLayout.setRefreshing(false);
                loadingView.HideLoading();
            }

            @Override
            public void onError(VolleyError e) {
                swipeLayout.setRefreshing(false);
                // Offers a retry with empty text; the old list stays as it was.
                loadingView.ShowRetry("");
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Repeats the request with the distance choice currently shown on the switch.
        loadVotes(switchDistance.isChecked());
    }
}
