/*
 * Shows a short list of other posts by one user, loaded once when the view is created.
 * loadPostList reads userId, postId and userName from the arguments, fills the header and starts a
 * LoadLastPosts task with this fragment. loadingComplete then drops the post whose id equals
 * postId and reports the remaining count to an optional IUserListLoadingComplete listener. Tapping
 * a row shows an interstitial ad before opening that post.
 */
package water.maken.fragments;

import adapters.UserPostAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import water.maken.EmozioniApplication;
import water.maken.constats.Constats;
import water.maken.emozioni.R;
import water.maken.emozioni.ViewPostActivity;
import water.maken.enums.ELoadPostsResult;
import water.maken.enums.SectionType;
import water.maken.intefaces.ISectionType;
import water.maken.model.Post;
import water.maken.task.LoadLastPosts;
import water.maken.tools.StringUtils;
import water.maken.tools.ads.AdMobUtils;

public class UserPostListFragment extends Fragment implements ISectionType {

    private UserPostAdapter userPostAdapter;
    private ListView listView;
    protected ArrayList<Post> posts_arraylist = new ArrayList<>();
    private int userId;
    private int postId;
    private Object userName;
    private TextView header;
    private LoadLastPosts task;
    private IUserListLoadingComplete listLoadingComplete;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.user_post_list, container, false);
        listView = (ListView) mainView.findViewById(R.id.list_view);
        userPostAdapter = new UserPostAdapter(getContext(), posts_arraylist);
        listView.setAdapter(userPostAdapter);
        // While a finger is down, the parent views are told not to intercept touches so an outer
        // scrolling container does not take the list's gestures; ACTION_UP releases that. Each
        // event is passed to the list itself and true is returned, so the rest of the gesture
        // keeps arriving here.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle ListView touch events.
                view.onTouchEvent(motionEvent);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The position is used directly as an index because this list adds no header or
                // footer views.
                final Post post = posts_arraylist.get(i);
                // The activity is captured now because the ad callback runs later; the post opens
                // only once the interstitial is closed.
                final Activity activity = getActivity();
                if(activity == null)
                    return;

                AdMobUtils.getInstance().showInterstitial(new AdMobUtils.AdMobInterstitialListner() {
                    @Override
                    public void onInterstitialClosed() {
                        if(activity == null)
                            return;

                        Intent intent = new Intent(EmozioniApplication.getContext(), ViewPostActivity.class);
                        intent.putExtra("id_post", post.getId());
                        intent.putExtra("postTitle", post.getTitle());
                        intent.putExtra("postIconUrl", post.getIconPostImage());
                        activity.startActivity(intent);
                    }
                });

            }
        });
        header = (TextView) mainView.findViewById(R.id.tv_other_of_user);


        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView has assigned header, because loadInputs writes
        // to it.
        loadPostList();
    }


    private void loadInputs(){
        userId = getArguments().getInt("userId");
        postId = getArguments().getInt("postId");
        // userName is read as an untyped Object and formatted with %s, so its toString value is
        // shown in bold in the header.
        userName = getArguments().get("userName");
        header.setText(StringUtils.fromHtml(String.format("altri post di <b>%s</b>", userName)));
    }

    private void loadPostList() {
        loadInputs();
        // Clearing first keeps a reload's results from being appended to the old ones.
        posts_arraylist.clear();
        // Content type 3 sets both bits defined by SectionFragment.setContentType, and false marks
        // this as a first-page load rather than a more-posts one.
        task = new LoadLastPosts(this, Constats.GET_POST_FOR_USER, SectionType.ULTIMI, 3, userId, false);
        task.execute();
    }

    public ArrayList<Post> getPostArrayList() {
        return posts_arraylist;
    }

    @Override
    public void loadingComplete(boolean error, String error_msg, ELoadPostsResult result_loading) {
        // Does nothing while the fragment is being removed, so neither the adapter nor the
        // listener is touched.
        if(isRemoving())
            return;

        if (!error && posts_arraylist.size() > 0) {
            // Only the first post with id equal to postId is removed. For ids 7, 4, 9 and postId
            // 4, removeId becomes 1 and the list becomes 7, 9.
            int removeId = -1;
            int i = 0;
            for (Post post : posts_arraylist) {
                if (post.getId() == postId) {
                    removeId = i;
                    break;
                }
                i++;
            }
            if (removeId != -1) {
                posts_arraylist.remove(removeId);
            }
            userPostAdapter.notifyDataSetChanged();
        }

        // The listener is also called after an error, receiving the list's current size.
        if (listLoadingComplete != null) {
            listLoadingComplete.OnLoadingComplete(posts_arraylist.size());
        }
    }

    public void setListLoadingComplete(IUserListLoadingComplete listLoadingComplete) {
        this.listLoadingComplete = listLoadingComplete;
    }

    @Override
    public String getSearch() {
        // No search text applies to this list, so null is returned.
        return null;
    }

    /**
     * Receives the number of posts left after the excluded post was removed.
     */
    public interface IUserListLoadingComplete {
        void OnLoadingComplete(int posts);
    }
}
