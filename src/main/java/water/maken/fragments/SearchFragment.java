/*
 * Shows posts that match a search string by reusing SectionFragment's list, paging and retry
 * handling, but loading through a search request. The string is set from outside through setSearch
 * and read back through getSearch.
 */
package water.maken.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import water.maken.constats.Constats;
import water.maken.enums.SectionType;
import water.maken.task.LoadLastPosts;

public class SearchFragment extends SectionFragment {

    private String search;

    public void setSearch(String search) {
        this.search = search;
    }

    @Override
    public String getSearch() {
        return search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This skips the parent's onCreateView, so no arguments are read and the type is fixed to
        // ULTIMI; content_type keeps its default of 0 unless setContentType was called.
        type = SectionType.ULTIMI;
        initLayouts(inflater, container);
        return main_view;
    }

    @Override
    public String getTitle() {

        // Turns plus signs back into spaces, so "red+sea" is shown as "red sea".
        return title.replace("+"," ");
    }

    @Override
    public void executeTask() {
        task = new LoadLastPosts(this, Constats.GET_POST_FROM_SEARCH, type, getContentType(), -1, more_posts);
        task.execute();
    }

    public void startLoadingPost() {
        // Makes the parent's protected load entry point reachable from outside this fragment.
        super.startLoadPostsTask();
    }
}
