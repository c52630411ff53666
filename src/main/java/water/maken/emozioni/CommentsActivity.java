/*
 * Shows the comments of one post, whose id comes from the "id_post" extra, and lets a synced user
 * add a new one. The list view's adapter is backed by commentsList, which the load listener and
 * SendComment both rewrite in place before calling notifyDataSetChanged. The first load starts in
 * onCreateOptionsMenu, once the distance switch state is known, and pull to refresh repeats it.
 * Each onResume calls setUiUserNotLogged, which puts either a SendComment or a LoginButton on the
 * send button, depending on User.isUserSync(). A failed send swaps in a LoginButton that carries
 * the typed text to LoginActivity; onCreate refills the field from a "comment" extra when one is
 * present.
 */
package water.maken.emozioni;

import adapters.CommentsArrayAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.model.Comment;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.Settings;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;
import water.maken.widget_ext.LoadingView;

public class CommentsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * showDistance is passed to every Comment built here and is set before the first load starts;
     * commentsAllowed comes from an extra that defaults to true.
     */
    private boolean showDistance,commentsAllowed;
    private LoadingView loadingView;
    private Switch switchDistance;
    private LinearLayout main_layout;
    private ImageView send_comment_button;
    /**
     * The one list the adapter shows. It is cleared and refilled but never replaced, so the
     * adapter's reference stays valid.
     */
    private List<Comment> commentsList;
    private int id_post;
    /**
     * Text restored from the "comment" extra, or null when there is none.
     */
    private String previousComment;
    private CommentsArrayAdapter commentsArrayAdapter;
    private ListView comment_list_view;
    private SwipeRefreshLayout swipeLayout;
    /**
     * me is loaded once in onCreate and passed to every Comment; user is reloaded in
     * setUiUserNotLogged and is the author of each send.
     */
    private User user,me;

    /**
     * Click handler for the send button. It posts the trimmed text, fills the flags below from the
     * reply on the background callback, and then reads them on the UI thread in onCommentSent.
     */
    private class SendComment implements View.OnClickListener {
        private CommentsActivity context;
        private boolean insertcomment,user_sync,userEnabled,userNotFound;
        private String errorComment;
        /** The server's comment list after an insert, built in onInBackgound for onCommentSent. */
        private List<Comment> sentComments;
        private EditText et_comment;
        private ProgressDialog progress;
        private int id_post;
        private User user;
        private TextView tv_error;

        /**
         * Looks up the views from the activity. The progress dialog cannot be cancelled, so it
         * stays up until onPostExecute dismisses it.
         */
        public SendComment(CommentsActivity context, User user, int id_post) {
            this.context = context;
            this.user = user;
            et_comment = (EditText) context.findViewById(R.id.editText_comment);
            this.id_post = id_post;

            progress = new ProgressDialog(context);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            tv_error = (TextView) context.findViewById(R.id.tv_comment_error);
        }

        @Override
        public void onClick(View v) {
            tv_error.setText("");
            tv_error.setVisibility(View.GONE);
            String comment = et_comment.getText().toString().trim();
            // Empty or whitespace-only text sends nothing and leaves the error label hidden.
            if (comment.length() == 0) {
                return;
            }

            try {
                Tools.closeKeyboard(context);
                RestRequest request = RestController.getRestRequest("insertComment");
                request.addValue("id_post", String.valueOf(id_post));
                request.addValue("id_user", String.valueOf(user.getId()));
                request.addValue("testo", comment);
                request.addValue("api_version", String.valueOf(Constats.CURRENT_API_V));
                request.addValue("token", Token.getToken());

                progress.setTitle(R.string.loading);
                progress.setMessage(getString(R.string.inserting_comment));
                progress.show();
                // Disabled so a second tap cannot start another send while this one runs;
                // onCommentSent re-enables it on every outcome.
                send_comment_button.setEnabled(false);
                // A send that fails on the network gets no reply to set these: it stays not
                // inserted, with no account problem and a generic error. A reply that lacks the
                // account keys leaves them as set here too, and keeps the rows shown.
                insertcomment = false;
                user_sync = userEnabled = true;
                errorComment = getString(R.string.generic_error);
                // This is a copy and not commentsList itself, because onCommentSent clears
                // commentsList before adding sentComments, and an aliased list would come back
                // empty.
                sentComments = new ArrayList<Comment>(commentsList);
                RestController.executePostRequestWithParams(request, new IRestRequestListener() {

                    @Override
                    public void onPreExecute(JSONObject response) {
                        // Reset again when a reply arrives, so that a parse error falls into the
                        // "not inserted" branch. A network error never gets here; onClick has
                        // already reset the flags for it.
                        insertcomment = false;
                    }

                    @Override
                    public void onInBackgound(JSONObject object) {
                        try {
                            errorComment = "";
                            // getBoolean throws when a key is missing, which jumps to the catch
                            // and leaves every later field with the value it had before.
                            insertcomment = object.getBoolean("insert");
                            user_sync = object.getBoolean("user_sync");
                            userEnabled = true;
                            if (object.has("user_enabled")) {
                                userEnabled = object.getBoolean("user_enabled");
                            }
                            if(object.has("user_not_found")){
                                // Only the presence of the key counts; its value is not read.
                                userNotFound = true;
                            }
                            if (!insertcomment) {
                                errorComment = object.getString("error");
                            } else {
                                // On success the server returns the full comment list, which
                                // replaces the local one in place in onCommentSent, on the UI
                                // thread.
                                sentComments = new ArrayList<Comment>();
                                JSONArray comments = object.getJSONArray("comments");
                                for (int i = 0; i < comments.length(); i++) {
                                    JSONObject comment = comments.getJSONObject(i);
                                    // Uses the activity's showDistance and me, so the new rows
                                    // match the switch and the rows that are already loaded.
                                    Comment item = new Comment(comment, context.showDistance,context.me);
                                    sentComments.add(item);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostExecute(JSONObject object, boolean error) {
                        try {
                            // An exception from dismiss is only logged, so onCommentSent still
                            // runs.
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs on both success and error. On error, insertcomment is still false
                        // from onClick.
                        onCommentSent();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On success it replaces the list with the server's rows and scrolls to the last one.
         * Otherwise it locks the field, sends both the field and the button to a LoginButton that
         * holds the typed text, and handles the account. If the user was not found, it logs out.
         * If the user is not synced but enabled, it resyncs and logs out. If the user is not
         * synced and disabled, it swaps the error text for a hint to confirm the account.
         */
        private void onCommentSent() {
            send_comment_button.setEnabled(true);
            if (insertcomment) {
                Toast.makeText(context, context.getString(R.string.comment_inserted_it), Toast.LENGTH_SHORT).show();
                et_comment.setText("");
                commentsList.clear();
                commentsList.addAll(sentComments);
                commentsArrayAdapter.notifyDataSetChanged();
                // Scrolls to the newest row; for example, with 12 comments it selects index 11.
                comment_list_view.setSelection(commentsList.size() - 1);
            } else {
                // Read before the field is cleared a few lines below; swapping the order would
                // hand an empty comment to LoginActivity.
                String previousComment = et_comment.getText().toString().trim();
                LoginButton loginButton = new LoginButton(context, id_post);
                loginButton.setTextComment(previousComment);
                et_comment.setOnClickListener(loginButton);
                send_comment_button.setOnClickListener(loginButton);
                et_comment.setText("");
                et_comment.setEnabled(false);
                if(userNotFound){
                    User.LogoutFromSharedSetting();
                }else {
                    if (!user_sync) {
                        if(userEnabled){
                            user.setUserAsync();
                            User.LogoutFromSharedSetting();
                        }else{
                            errorComment = getString(R.string.user_not_confirmed_hint_from_comments);
                        }
                    }
                }

                tv_error.setText(StringUtils.fromHtml(errorComment));
                tv_error.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens LoginActivity with the post id and the pending comment as extras, then finishes this
     * activity so the comments screen does not stay beneath the login screen.
     */
    private class LoginButton implements View.OnClickListener {

        private Activity context;
        private int id_post;
        private String text_comment;

        public LoginButton(Activity context, int id_post) {
            this.context = context;
            this.id_post = id_post;
        }

        public void setTextComment(String text) {
            text_comment = text;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, LoginActivity.class);
            i.putExtra("id_post", id_post);
            i.putExtra("comment", text_comment);
            context.startActivity(i);
            context.finish();
        }
    }

    /**
     * Needs the launching Intent to carry extras, because getExtras() is used without a null
     * check; a missing "id_post" reads as 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_view);
        Bundle extras = getIntent().getExtras();
        me = User.LoadUserInSharedSettings();
        id_post = extras.getInt("id_post");
        previousComment = extras.getString("comment",null);
        EditText et_comment = (EditText) findViewById(R.id.editText_comment);
        // Puts back a comment that was carried through the login flow, and makes the field
        // editable again after it was disabled by a failed send.
        if(previousComment !=null){
            et_comment.setOnClickListener(null);
            et_comment.setEnabled(true);
            et_comment.setText(previousComment);
            et_comment.setFocusable(true);
        }
        commentsList = new ArrayList<Comment>();
        comment_list_view = (ListView) findViewById(R.id.comment_list);
        // With NORMAL transcript mode, the list follows new rows to the bottom only when the last
        // row is already visible.
        comment_list_view.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        commentsArrayAdapter = new CommentsArrayAdapter(CommentsActivity.this, R.id.comment_list, commentsList);
        comment_list_view.setAdapter(commentsArrayAdapter);
        main_layout = (LinearLayout) findViewById(R.id.main_layout);
        send_comment_button = (ImageView) findViewById(R.id.button_send_comment);

        //UI changes
        loadingView = new LoadingView(this);
        // loadingView is attached over main_layout and shows the spinner and the retry message for
        // loadComments.
        loadingView.addViewHS(main_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title is built as HTML so the font color comes from a string resource.
        String titlecolor = String.format("<font color=%s>%s</font>", getString(R.string.action_bar_title_color), getString(R.string.comments));
        getSupportActionBar().setTitle(StringUtils.fromHtml(titlecolor));

        commentsAllowed = extras.getBoolean("commentsAllowed", true);
        // With comments off, the field and the send button are both disabled, so the listener set
        // later in onResume cannot fire.
        if (!commentsAllowed) {
            et_comment.setHint(R.string.comments_not_allowed_hints);
            et_comment.setFocusable(false);
            et_comment.setEnabled(false);
            send_comment_button.setEnabled(false);
        }

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUiUserNotLogged();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.likes_view, menu);
        MenuItem toggleItem = menu.findItem(R.id.toggleservice);
        switchDistance = (Switch) toggleItem.getActionView().findViewById(R.id.switchDistance);
        this.showDistance = false;
        //distance
        if (this.me != null && this.me.getGeoLoc() != null) {
            // The saved preference defaults to true when it has never been set.
            this.showDistance = Settings.getIstance().getBoolean("show_distance",true);
            switchDistance.setChecked(this.showDistance);
            switchDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.getIstance().setBoolean("show_distance",isChecked);
                    // Toggling updates the rows already loaded in place instead of reloading them;
                    // the new value is also saved for later loads.
                    if (commentsList == null) {
                        return;
                    }
                    for (Comment cmt : commentsList) {
                        cmt.setShowDistance(isChecked);
                    }
                    commentsArrayAdapter.notifyDataSetChanged();

                }
            });
            loadComments();
        } else {
            toggleItem.setVisible(false);
            loadComments();

        }
        return true;
    }

    @Override
    public void onRefresh() {
        loadComments();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading view and requests the comments of the post. The listener parses the reply
     * off the UI thread into its own list, adds that list to commentsList in onPostExecute, and
     * passes a failure to endCommentsLoad when either the request or the parse failed.
     */
    public void loadComments() {
        loadingView.ShowLoading();
        RestRequest request = RestController.getRestRequest("get_comments");
        request.addValue("id_post", String.valueOf(this.id_post));
        request.addValue("token", Token.getToken());
        request.addValue("api_version", String.valueOf(Constats.CURRENT_API_V));
        RestController.executeRestRequest(request, new IRestRequestListener() {
            // Parsed in the background, then handed to the adapter's list in onPostExecute.
            private List<Comment> loaded = new ArrayList<Comment>();
            private boolean parseError;

            @Override
            public void onPreExecute(JSONObject object) {
                // Clears the list before the reply is parsed. A reply that fails to parse leaves
                // it holding only the rows parsed so far, behind the retry view.
                commentsList.clear();
            }

            @Override
            public void onInBackgound(JSONObject object) {
                try {
                    // The key here is "Comments" with a capital C, while the insert reply uses
                    // "comments".
                    JSONArray array = object.getJSONArray("Comments");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        loaded.add(new Comment(item, showDistance,me));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parseError = true;
                }
            }

            @Override
            public void onPostExecute(JSONObject object, boolean error) {
                // Parsed rows are added even on error, but the adapter is notified only in the
                // success branch of endCommentsLoad.
                commentsList.addAll(loaded);
                endCommentsLoad(error || parseError);
            }
        });
    }

    /**
     * Stops the swipe spinner and hides the loading view in both cases; on error it shows the
     * retry message in the loading view instead.
     */
    public void endCommentsLoad(boolean error) {

        swipeLayout.setRefreshing(false);
        loadingView.HideLoading();
        if (error) {
            loadingView.ShowRetry(getResources().getString(R.string.error_comments_loading));
        } else {
            commentsArrayAdapter.notifyDataSetChanged();
            // The check keeps an empty list from selecting index -1.
            if (commentsList.size() > 0) {
                comment_list_view.setSelection(commentsList.size() - 1);
            }
        }

    }

    /**
     * Clears the old listener first, then wires the field and the button for the current login
     * state.
     */
    protected void setUiUserNotLogged() {
        EditText et_comment = (EditText) findViewById(R.id.editText_comment);
        send_comment_button.setOnClickListener(null);
        if (!User.isUserSync()) {
            et_comment.setHint(getString(R.string.cant_insert_comment));
            et_comment.setFocusable(false);
            send_comment_button = (ImageView) findViewById(R.id.button_send_comment);
            LoginButton loginButton = new LoginButton(this, id_post);
            et_comment.setOnClickListener(loginButton);
            send_comment_button.setOnClickListener(loginButton);
        } else {
            // The stored user is reloaded on each resume so SendComment posts as the current
            // account.
            user = User.LoadUserInSharedSettings();
            et_comment.setFocusable(true);
            et_comment.setHint(commentsAllowed ? R.string.insert_your_comment : R.string.comments_not_allowed_hints);
            et_comment.setOnClickListener(null);
            // A new SendComment is made on each resume, with fresh flags and the freshly loaded
            // user.
            send_comment_button.setOnClickListener(new SendComment(this, user, id_post));

        }

    }

}
