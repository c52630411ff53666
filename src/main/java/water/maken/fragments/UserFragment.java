/*
 * Lists the posts of one user. The parent builds the views, reads section_type and sets content
 * type 3. Then type is forced to ULTIMI and the userId argument is passed to the task in place of
 * the -1 the parent sends.
 */
package water.maken.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import water.maken.constats.Constats;
import water.maken.enums.SectionType;
import water.maken.task.LoadLastPosts;

public class UserFragment extends SectionFragment{
    private int userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View toRet = super.onCreateView(inflater, container, savedInstanceState);

        // Reads userId after the parent's setup; getInt gives 0 if the key is missing.
        userId = getArguments().getInt("userId");
        type = SectionType.ULTIMI;
        return toRet;
    }

    @Override
    public void executeTask() {

        task = new LoadLastPosts(this, Constats.GET_POST_FOR_USER, type, getContentType(), userId, more_posts);
        task.execute();
    }
}
