/*
 * Shows the recent events of the user stored in shared settings as a paged list; tapping a row
 * opens its post. loadUserLastEvents asks the "users_last_events" service for rows starting at the
 * current list size. The listener parses a page in its background callback and appends it to
 * eventList in onPostExecute. A footer button loads the next page, and pull-to-refresh clears the
 * list and starts again from zero. A successful load that leaves the list empty shows a dialog
 * that closes the screen.
 */
package water.maken.emozioni;

import adapters.LastUserEventAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.model.UserLastEvent;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;
import water.maken.widget_ext.YesNoDialog;

public class UserLastEvents extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener  {
    private ArrayList<UserLastEvent> eventList;
    private LastUserEventAdapter list_adapter;
    /**
     * Page size, sent as "offset" with every request; with 20 rows already shown, the next call
     * sends from=20 and offset=10.
     */
    private static int OFFSET = 10;
    private ListView history_list;
    private Button more_post_button;
    private ProgressBar more_post_progress_bar;
    private User user;
    private Button retry_button;
    private SwipeRefreshLayout swipeLayout;
    private LoadingView loadingView;
    /**
     * Row count at the moment the footer button was pressed; onPostExecute compares the new size
     * with it to decide whether to scroll, and to which row.
     */
    private int size_before_load_more;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_history);

        retry_button = (Button) findViewById(R.id.retry_button);
        retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads without the more flag, so the full-screen loading view is shown;
                // "from" is still the current list size, so rows already held are kept.
                loadUserLastEvents(false);
            }
        });
        LayoutInflater layoutInflater = getLayoutInflater();
        // The footer is inflated with no parent because it is attached to the list as a footer
        // view further down.
        View footer = layoutInflater.inflate(R.layout.footer_post_list, null);
        more_post_button = (Button) footer.findViewById(R.id.more_post_button);
        more_post_progress_bar = (ProgressBar) footer.findViewById(R.id.more_progress_bar);
        more_post_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for the spinner and the current size is remembered before
                // the request; onPostExecute brings the button back only if the fetched page was
                // non-empty.
                more_post_button.setVisibility(View.GONE);
                more_post_progress_bar.setVisibility(View.VISIBLE);
                size_before_load_more = eventList.size();
                loadUserLastEvents(true);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String colored_name = String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color),
                getString(R.string.last_event));
        getSupportActionBar().setTitle(StringUtils.fromHtml(colored_name));

        loadingView = new LoadingView(this);
        loadingView.addViewHS(findViewById(R.id.main_layout));

        history_list = (ListView) findViewById(R.id.history_list);
        history_list.addFooterView(footer);
        history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer also occupies a list position, at index eventList.size(), so this
                // bounds check stops taps on it from reaching eventList.get.
                if (eventList != null && position >= 0 && position < eventList.size()) {
                    Intent intent = new Intent(UserLastEvents.this,
                            ViewPostActivity.class);
                    intent.putExtra("id_post", eventList.get(position).getId_post());
                    startActivity(intent);
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // loadUserLastEvents reads user.getId() on every call, so user is set here before the
        // first load below.
        user = User.LoadUserInSharedSettings();

        eventList = new ArrayList<>();
        // eventList is handed to the adapter, and every later change to it is followed by
        // notifyDataSetChanged so that the rows on screen follow the list.
        list_adapter = new LastUserEventAdapter(this, R.id.comment_list, eventList);
        history_list.setAdapter(list_adapter);
        loadUserLastEvents(false);
    }

    /**
     * Requests one page and appends it. more is true only when the footer button is pressed; in
     * that case the full-screen loading view is not shown, and afterwards the list scrolls to the
     * first new row.
     */
    public void loadUserLastEvents(final boolean more) {
        final UserLastEvents context = this;
        if (!more) loadingView.ShowLoading();
        RestRequest req = RestController.getRestRequest("users_last_events");
        req.addValue("id_user", String.valueOf(user.getId()));
        req.addValue("api_version", String.valueOf(Constats.CURRENT_API_V));
        req.addValue("token", Token.getToken());
        // from is the number of rows already held, so each call continues after them; onRefresh
        // clears the list first, which makes this 0.
        req.addValue("from", String.valueOf(eventList.size()));
        req.addValue("offset", String.valueOf(OFFSET));
        RestController.executePostRequestWithParams(req, new IRestRequestListener() {
            // A fresh listener is created for each call, so hasMore and page belong to this
            // request alone.
            private boolean hasMore = false;
            // The page parsed in the background, appended to eventList in onPostExecute.
            private ArrayList<UserLastEvent> page = new ArrayList<>();

            @Override
            public void onInBackgound(JSONObject response) {
                if (response == null) return;
                try {
                    JSONArray array = response.getJSONArray("events");
                    // Any non-empty page keeps the footer button visible; an empty page, a null
                    // response or a failure to read "events" leaves hasMore false and hides it.
                    hasMore = array.length() > 0;
                    for (int i = 0; i < array.length(); i++) {
                        UserLastEvent event = new UserLastEvent(array.getJSONObject(i));
                        // Rows are collected here in the background callback. They join the
                        // adapter's list, and the adapter is told, in onPostExecute.
                        page.add(event);
                    }
                } catch (JSONException e) {
                    // A malformed row stops the parsing; rows parsed before it stay in page and
                    // are still appended when error is false.
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute(JSONObject response, boolean error) {
                // error is the failure flag here: the list is redrawn and the empty-list
                // dialog shown only when it is false.
                if (!error) {
                    eventList.addAll(page);
                    list_adapter.notifyDataSetChanged();
                }
                // Example: with 10 rows before and 7 new ones arriving, the list scrolls to
                // position 10, the first new row, over 200 ms.
                if (more && (eventList.size() - size_before_load_more) > 0) {
                    history_list.smoothScrollToPositionFromTop(size_before_load_more, 0, 200);
                }
                // The loading view, the refresh spinner and the footer spinner are reset whatever
                // the outcome, so none is left running after a failed request.
                loadingView.HideLoading();
                swipeLayout.setRefreshing(false);
                more_post_button.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                more_post_progress_bar.setVisibility(View.GONE);

                // The isFinishing check keeps the dialog from being shown on an activity that is
                // already closing.
                if (!error && eventList.size() == 0 && !isFinishing()) {
                    YesNoDialog.buildDialogOnlyYes(context, getString(R.string.no_events_title),
                            getString(R.string.no_events_message), getString(R.string.ok),
                            android.R.drawable.ic_dialog_info, new YesNoDialog.
                                    onDismissDialog() {
                                @Override
                                public void onYes(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Clearing before the load makes "from" 0, so the first page is fetched again instead of
        // being appended after the old rows.
        eventList.clear();
        list_adapter.notifyDataSetChanged();
        loadUserLastEvents(false);
    }
}
