/*
 * Hosts a search screen whose toolbar search view submits text queries and whose two checkable
 * menu items choose whether images, videos or both are searched. The first accepted query creates
 * a SearchFragment tagged "fragment" in the master layout; later queries reuse that fragment,
 * clearing its list and restarting its load with the current filters. Queries of three trimmed
 * characters or fewer are rejected with a snackbar. Toggling a filter updates an existing fragment
 * straight away, and the home button stops any running load before closing.
 */
package water.maken.emozioni;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import water.maken.fragments.SearchFragment;
import water.maken.tools.StringUtils;

public class SearchPostActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "SearchPostActivity";
    private LinearLayout master_view;
    /**
     * Both filter items are assigned in onCreateOptionsMenu, so they are null until the menu has
     * been created.
     */
    private MenuItem post_image;
    private MenuItem post_video;
    private SearchFragment search_fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.search));
        setContentView(R.layout.search_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The title is wrapped in an HTML font tag so the colour resource applies to the action
        // bar text.
        final String title = String.format("<font color=%s>%s</font>", getString(R.string.action_bar_title_color), getString(R.string.search));
        getSupportActionBar().setTitle(StringUtils.fromHtml(title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        master_view = (LinearLayout) findViewById(R.id.master_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // After a rotation the fragment manager has restored the results fragment; later queries
        // reuse it.
        search_fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("fragment");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search_post);
        final SearchView searchViewAction = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchViewAction.setOnQueryTextListener(this);
        searchViewAction.setFocusable(true);
        // Expanding the view and requesting focus makes the search field ready for typing as soon
        // as the menu is built.
        searchViewAction.setIconified(false);
        searchViewAction.requestFocusFromTouch();
        post_image = menu.findItem(R.id.post_as_image);
        // Both filters start checked each time the menu is created, so a fresh screen searches
        // every content type.
        post_image.setChecked(true);
        post_video = menu.findItem(R.id.post_as_video);
        post_video.setChecked(true);
        return true;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Example: "  abc " trims to 3 characters and is rejected, while "abcd" passes.
        if (query.trim().length() <= 3){
            Snackbar snackbar = Snackbar.make(master_view, R.string.search_query_too_short, Snackbar.LENGTH_SHORT);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
            // Returning false, here and on success, leaves the search view to apply its default
            // submit handling.
            return false;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new fragment gets the query and filters before it is added, so it has them when it
        // first loads; no explicit start call is made on this path.
        if (search_fragment == null) {
            search_fragment = new SearchFragment();
            search_fragment.setSearch(query);
            search_fragment.setContentType(post_image.isChecked(), post_video.isChecked());
            transaction.add(R.id.master_layout, search_fragment, "fragment");
            transaction.commit();
        } else {
            // Order matters: the old list is dropped and the new filters and query are set before
            // loading restarts.
            search_fragment.invalidatePostList();
            search_fragment.setContentType(post_image.isChecked(), post_video.isChecked());
            search_fragment.setSearch(query);
            search_fragment.startLoadingPost();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone triggers no search; only a submit does.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                if (search_fragment != null) search_fragment.stopLoadPostsTask();
                finish();
                return true;
            case R.id.post_as_image: {
                // Android does not toggle checkable items itself, so the state is flipped here
                // before being passed on.
                item.setChecked(!item.isChecked());
                if (search_fragment != null) search_fragment.setContentType(post_image.isChecked(), post_video.isChecked());
                return true;
            }
            case R.id.post_as_video: {
                item.setChecked(!item.isChecked());
                if (search_fragment != null) search_fragment.setContentType(post_image.isChecked(), post_video.isChecked());
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
