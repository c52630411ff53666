/*
 * Shows one post fetched from the REST API by the "id_post" extra, with its media, author, votes,
 * comment count and, for market listings, a price and a message button. Loading starts from
 * onCreateOptionsMenu, not onCreate, because endPostLoad needs the edit and mute menu items.
 * startLoadPostTask sends "get_post", parses the reply into the shared post field in the
 * background, then endPostLoad fills the views and adds the author's other-posts fragment. Voting,
 * reporting, commenting and messaging all read that shared post, so they assume a load has
 * finished. ImageViewPost reports each saved image through ImageSaved, which enables the image and
 * sharing.
 */
package water.maken.emozioni;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.youtube.player.YouTubeIntents;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.enums.PostType;
import water.maken.enums.VideoType;
import water.maken.fragments.UserPostListFragment;
import water.maken.intefaces.ISaveImage;
import water.maken.model.Post;
import water.maken.model.PostMercatino;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.PostsMuted;
import water.maken.tools.SnackBarUtils;
import water.maken.tools.StringUtils;
import water.maken.tools.ads.AdMobUtils;
import water.maken.widget_ext.ImageViewPost;
import water.maken.widget_ext.LoadingView;
import water.maken.widget_ext.YesNoDialog;

/**
 * Implements ISaveImage so ImageViewPost can report where it stored each downloaded image, and
 * OnRefreshListener so pull-to-refresh reloads the post.
 */
public class ViewPostActivity  extends AppCompatActivity implements ISaveImage,SwipeRefreshLayout.OnRefreshListener {




    /**
     * Shows the main image or video thumbnail; it stays disabled from the start of a load or image
     * change until ImageSaved reports success.
     */
    private ImageViewPost img_post;
    /**
     * Zero-based position in post.getImages() of the image on screen, moved with wrap-around by
     * changeImage.
     */
    private int image_index=0;
    private ImageView dislike;
    private ImageView like;
    private TextView tv_comments;
    private TextView tv_total_likes;

    private SwipeRefreshLayout swipeLayout;

    private TextView tv_post_likes;
    private TextView tv_post_dislikes;

    private TextView tv_user_post_count;

    private TextView tv_post_when;
    private TextView tv_post_author;
    private SimpleDraweeView image_author;
    /**
     * Post id from the launching intent; every request and every intent this screen starts uses
     * it.
     */
    private int id_post;

    /**
     * Wraps main_layout so it can switch between a spinner, a retry message and the real content.
     */
    private LoadingView loadingView;

    private Button btn_write_msg;

    private LinearLayout root_view;
    private LinearLayout main_layout;
    private LinearLayout autor_layout_container;
    private LinearLayout layout_navigate_images;
    /**
     * Edit controls shown only when the signed-in, enabled user wrote the post.
     */
    private LinearLayout layout_edit_post;

    private TextView tv_post_title;
    private TextView tv_post_testo;

    private TextView tv_post_misc;

    private ImageView share_post_img;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_post);
        Bundle extras=getIntent().getExtras();
        // getExtras() is used without a check, so the launching intent must carry extras including
        // "id_post".
        id_post=extras.getInt("id_post");


        img_post=(ImageViewPost) findViewById(R.id.img_post);

        autor_layout_container = (LinearLayout)findViewById(R.id.autor_layout_container);

        root_view=(LinearLayout)findViewById(R.id.root_view);

        layout_navigate_images = (LinearLayout)findViewById(R.id.layout_navigate_images);
        layout_edit_post = (LinearLayout)findViewById(R.id.layout_edit_post);
        tv_post_title =(TextView)findViewById(R.id.tv_post_title);
        tv_post_testo=(TextView)findViewById(R.id.tv_post_testo);
        tv_post_author=(TextView)findViewById(R.id.tv_post_author);
        tv_post_when = (TextView)findViewById(R.id.tv_post_when);
        tv_post_likes=(TextView)findViewById(R.id.tv_post_likes);

        tv_user_post_count = (TextView)findViewById(R.id.tv_user_post_count);

        tv_post_dislikes=(TextView)findViewById(R.id.tv_post_dislikes);
        tv_comments = (TextView)findViewById(R.id.tv_number_of_comments);
        like=(ImageView)findViewById(R.id.like);
        dislike=(ImageView)findViewById(R.id.dislike);
        share_post_img = (ImageView)findViewById(R.id.img_share_post);


        tv_post_misc = (TextView)findViewById(R.id.tv_post_misc);
        tv_total_likes = (TextView)findViewById(R.id.tv_total_likes);


        main_layout=(LinearLayout)findViewById(R.id.main_layout);
        btn_write_msg=(Button)findViewById(R.id.btn_sned_msg);

        image_author =  (SimpleDraweeView)findViewById(R.id.post_author_image);
        // The retry button reruns the whole load, so a failed request can be repeated without
        // recreating the activity.
        loadingView =new LoadingView(this);
        loadingView.addViewHS(main_layout);
        loadingView.setOnRetryClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadPostTask();
            }
        });

        // Like and dislike share one listener; VotePost tells them apart by the id of the clicked
        // view.
        View.OnClickListener ClickVote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VotePost(v);
            }
        };
        findViewById(R.id.layout_like).setOnClickListener(ClickVote);
        findViewById(R.id.layout_dislike).setOnClickListener(ClickVote);

        Toolbar toolbar =  findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        //Abilito la visualizzazione del tasto nella toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Pull-to-refresh calls onRefresh, which starts a new load.
        swipeLayout =  findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // Only logs; nothing here cancels the notification.
        if(extras.containsKey("id_notification")){
            Log.v("NOTI","CancelCurrentNotification");
        }
    }

    /**
     * The activity is finished and started again instead of updating its fields, so onCreate runs
     * with the new post id and the menu triggers a fresh load.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        Log.v("NOTI","ON NEW INTENT");
        Bundle extras=intent.getExtras();
        //Riapro l'activity con i parametri del nuovo intent
        Intent newIntent=new Intent(this,ViewPostActivity.class);

        // Each extra is read with getInt, so an extra stored under another type arrives as the
        // getInt default of 0.
        newIntent.putExtra("id_post",extras.getInt("id_post"));
        newIntent.putExtra("comment",extras.getInt("comment"));
        newIntent.putExtra("postTitle",extras.getInt("postTitle"));
        newIntent.putExtra("postIconUrl",extras.getInt("postIconUrl"));
        newIntent.putExtra("id_notification",extras.getInt("id_notification"));
        finish();
        startActivity(newIntent);


    }

    /**
     * Both post-specific menu items start hidden and are revealed by endPostLoad once the post is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_post, menu);

        editPostMenuItem = menu.findItem(R.id.action_edit_post);
        editPostMenuItem.setVisible(false);

        mutePostMenuItem = menu.findItem(R.id.action_mute_post);
        mutePostMenuItem.setVisible(false);

        // Loading starts here rather than in onCreate so editPostMenuItem and mutePostMenuItem are
        // set before endPostLoad uses them.
        startLoadPostTask();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return  true;
            // Menu entries reuse the XML click handlers and pass null as the view, which these
            // handlers do not read.
            case R.id.action_edit_post:
                editPost(null);
                return  true;
            case R.id.action_mute_post:
                mutePost();
                return  true;
            case R.id.report_post:
                ReportPost(null);
                return  true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the editor for this post and closes the viewer, so coming back from the editor does
     * not show stale content.
     */
    public void editPost(View v){

        Intent intent = new Intent(this, EditPostActivity.class);
        intent.putExtra("id_post", id_post);
        startActivity(intent);

        //Chiudo l'activity
        finish();

    }

    /**
     * Flips the local mute state of this post, confirms it in a snackbar and swaps the menu icon
     * to match the new state.
     */
    private void mutePost(){

        boolean isMuting = !PostsMuted.getInstance().isPostMuted(id_post);

        String msg = getString(R.string.post_muted);

        Snackbar snackbar = null;

        // Muting is shown with the error-style snackbar and unmuting with the ok-style one.
        if(isMuting){
            PostsMuted.getInstance().mutePost(id_post);

            snackbar = SnackBarUtils.getErrorSnackBar(root_view,msg, Snackbar.LENGTH_LONG);
        }
        else {
            PostsMuted.getInstance().unmutePost(id_post);
            msg = getString(R.string.post_unmuted);
            snackbar = SnackBarUtils.getOkSnackBar(root_view,msg, Snackbar.LENGTH_LONG);
        }

        mutePostMenuItem.setIcon(isMuting ? R.drawable.ic_action_notifications_off : R.drawable.ic_action_notifications_on);
        snackbar.show();
    }

    /**
     * Guests get a snackbar whose action opens login with this post's id; signed-in users get the
     * ReportAPost dialog on the loaded post.
     */
    public void ReportPost(View v){
        if(!User.isUserSync()){
            final  ViewPostActivity context =  this;
            Snackbar.make(root_view,R.string.sign_in_to_report,Snackbar.LENGTH_LONG)
                    .setAction(R.string.login, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            // post.getId() is read when the action is clicked, so this expects a
                            // post to have been loaded.
                            intent.putExtra("id_post", post.getId());

                            context.startActivity(intent);
                            context.finish();
                        }
                    }).show();
            return;
        }
        new ReportAPost(this,post).show();
    }

    /**
     * Shows the spinner and sends "get_post"; the listener decides between the retry view, a
     * server error dialog and endPostLoad.
     */
    private void startLoadPostTask(){

        loadingView.ShowLoading();

        // The image is disabled so clicks and sharing wait until the new image is saved and
        // ImageSaved enables it again.
        img_post.setEnabled(false);
        img_post.setPlay_video((ImageView) findViewById(R.id.img_play_video));
        img_post.setTv_video_duration((TextView)findViewById(R.id.tv_post_video_duration));


        // Sends the post id, the session token and the client API version in the request.
        RestRequest p=RestController.getRestRequest("get_post");
        p.addValue("id_post",String.valueOf(id_post));
        p.addValue("token",Token.getToken());
        p.addValue("api_v",String.valueOf(Constats.CURRENT_API_V));

        final ViewPostActivity context =this;
        //Eseguo la richiesta per caricare il post
        postRequest=RestController.executeRestRequest(p,new IRestRequestListener() {
            @Override
            public void onPreExecute(JSONObject data) {
                // Clears the previous post, so null-checking screens like viewPostAuthor and
                // changeImage ignore clicks during a reload.
                post=null;
            }

            @Override
            public void onInBackgound(JSONObject data) {
                // Runs in onInBackgound, so JSON parsing into a Post happens off the UI thread
                // before onPostExecute uses it.
                post= Post.getPost(data);
            }

            @Override
            public void onError(VolleyError error,JSONObject data)
            {

                loadingView.ShowRetry(getResources().getString(R.string.error_post_loading));
            }
            @Override
            public void onPostExecute(JSONObject data,boolean Error) {
                // A pull-to-refresh ends here whatever the outcome, not only in endPostLoad.
                swipeLayout.setRefreshing(false);
                if(Error)
                {
                    loadingView.ShowRetry(getResources().getString(R.string.error_post_loading));
                    return;
                }

                // A reply holding "error" is a server-side refusal: its "error_msg" is shown in a
                // dialog whose OK button goes to EmozioniInApneaActivity and closes this screen.
                if(data.has("error"))
                {
                    try {
                        YesNoDialog.buildDialogOnlyYes(context,getString(R.string.warning),data.getString("error_msg"),getString(R.string.ok),R.drawable.ic_warning_24px, new YesNoDialog.onDismissDialog() {
                            @Override
                            public void onYes(DialogInterface d) {

                                Intent intent = new Intent(context, EmozioniInApneaActivity.class);
                                context.startActivity(intent);
                                context.finish();

                            }


                        }).show();
                        loadingView.HideLoading();
                    } catch (Exception e) {
                        loadingView.ShowRetry(getResources().getString(R.string.error_post_loading));
                    }

                    return;
                }



                // Reached only when the request succeeded and the reply has no "error" key.
                endPostLoad();

            }
        });

    }

    /**
     * Volley request of the current post load, cancelled in onDestroy.
     */
    private JsonObjectRequest postRequest;
    /**
     * Post parsed from the last "get_post" reply; null during a load and shared by every action
     * handler.
     */
    private Post post;
    private MenuItem editPostMenuItem;
    private MenuItem mutePostMenuItem;
    /**
     * Copies the loaded post into the views and menu, sets the media click behaviour and adds the
     * author's other-posts list, finally hiding the spinner.
     */
    public void endPostLoad(){


        // The edit item appears only if the user is synced and enabled and the stored user id
        // equals the post's author id; the edit layout below uses the same test.
        editPostMenuItem.setVisible(User.isUserSyncAndEnabled() && post.getIdAuthor() == User.LoadUserInSharedSettings().getId());

        boolean isPostMuted = PostsMuted.getInstance().isPostMuted(id_post);
        mutePostMenuItem.setIcon(isPostMuted ? R.drawable.ic_action_notifications_off : R.drawable.ic_action_notifications_on);
        mutePostMenuItem.setVisible(true);

        layout_edit_post.setVisibility((User.isUserSyncAndEnabled() && post.getIdAuthor() == User.LoadUserInSharedSettings().getId()) ? View.VISIBLE : View.GONE);

        swipeLayout.setRefreshing(false);



        // The toolbar title is wrapped in a font tag with a colour from resources and parsed as
        // HTML, so the colour applies.
        String title  =String.format("<font color=%s>%s</font>",getString(R.string.action_bar_title_color),post.getTitle());

        getSupportActionBar().setTitle(StringUtils.fromHtml(title));


        tv_post_title.setText(post.getTitle());
        image_author.setImageURI(post.getAuthorImage());
        tv_user_post_count.setText(StringUtils.fromHtml(String.format("%d post",post.getAuthorPostCount())));

        tv_post_author.setText(post.getAuthorName());
        tv_post_when.setText(StringUtils.fromHtml(String.format("%s - <b>%s</b>",post.getInsertDate(),post.getType().getDescription())));

        tv_post_likes.setText(StringUtils.fromHtml(post.getLikesRpr()));
        tv_post_dislikes.setText(StringUtils.fromHtml(post.getDislikesRpr()));

        tv_post_misc.setText(StringUtils.fromHtml(String.format("%d visualizzazioni",post.getClicks())));

        tv_total_likes.setText(String.format("%d %s",post.totalLikesDislikes(),getString(R.string.total)));

        // Clears any listener from an earlier load before setting the one that opens the comments.
        findViewById(R.id.comments_layout).setOnClickListener(null);
        findViewById(R.id.comments_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OpenCommentView();
            }
        });



        // Starts from "0" and uses the real count only when positive; if comments are closed a red
        // label is appended, e.g. 3 comments become "3 <font color="red">…</font>" before HTML
        // parsing.
        String text_comment = "0";

        if(post.getNumberOfComments()>0)
        {
            text_comment = String.format("%d",post.getNumberOfComments());
        }


        if(!post.isCommentsAllowed()){
            text_comment+=String.format(" <font color=\"red\">%s</font>",getString(R.string.comments_not_allowed));
        }

        tv_comments.setText(StringUtils.fromHtml(text_comment));

        final FrameLayout layout=(FrameLayout)findViewById(R.id.frame_layout);
        // Image arrows stay hidden unless this is a photo post with more than one image, when the
        // counter starts at "1/N".
        layout_navigate_images.setVisibility(View.GONE);

        if(post.isIsVideo())
        {
            img_post.getTv_video_duration().setText(post.getVideoDuration());
        }
        else
        {
            if(post.getImages().size()>1)
            {
                layout_navigate_images.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tv_number_of_image)).setText("1/"+String.valueOf(post.getImages().size()));
            }
        }
        // Videos load only their thumbnail; photos are also saved to TEMP_POST_IMAGE, the file
        // ViewImageActivity opens on click.
        if(post.isIsVideo())
        {
            img_post.download(post.getMainImage(),post.isIsVideo(),this,this);
        }
        else
        {
            img_post.download(post.getMainImage(),post.isIsVideo(),this,this,Constats.TEMP_POST_IMAGE);
        }


        tv_post_testo.setText(StringUtils.fromHtml(post.getDescription()));
        final  ViewPostActivity context =  this;
        // The click listener captures this post rather than the field, which is nulled when a
        // reload begins.
        final Post loadedPost = post;

        img_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{

                        if(loadedPost.isIsVideo())
                        {
                            if(loadedPost.getVideoType()== VideoType.YOUTUBE){

                                // The installed YouTube version name has its dots removed and is
                                // read as an integer, e.g. "4.2.16" becomes 4216, which opens the
                                // in-app player; lower values open YOUTUBE_URL plus the video id
                                // instead.
                                int ytVersion = Integer.parseInt(YouTubeIntents.getInstalledYouTubeVersionName(context).replace(".",""));

                                if(ytVersion >= 4216) {
                                    Intent intent = new Intent(context, VideoActivity.class);
                                    intent.putExtra("force_fullscreen",true);
                                    intent.putExtra("video_id",loadedPost.getVideoUrl());
                                    context.startActivity(intent);

                                }
                                else {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(Constats.YOUTUBE_URL + loadedPost.getVideoUrl()));
                                    webIntent.putExtra("force_fullscreen",true);
                                    context.startActivity(webIntent);
                                }

                            }
                            else{
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constats.VIMEO_URL + loadedPost.getVideoUrl())));
                            }

                        }
                        else
                        {
                            Intent intent = new Intent(context, ViewImageActivity.class);
                            intent.putExtra("title",loadedPost.getTitle());
                            intent.putExtra("image",Constats.TEMP_POST_IMAGE);
                            context.startActivity(intent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            layout.setVisibility(View.VISIBLE);
            autor_layout_container.setVisibility(View.VISIBLE);
            findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);


            //Mi preparo a scrivere all'user se è un annuncio di mercatino
            if(post.getType()== PostType.MERCATINO){

               ((TextView)findViewById(R.id.tv_prezzo)).setText(StringUtils.fromHtml(((PostMercatino)post).getPrezzo()));
               ((TextView)findViewById(R.id.tv_info)).setText(((PostMercatino) post).getInfo());

                findViewById(R.id.layout_mercatino).setVisibility(View.VISIBLE);
                //Mostro il pulsante per inviare il msg solo se è un MERCATINO
                btn_write_msg.setVisibility(View.VISIBLE);

            }

            loadingView.HideLoading();


            // Run on every successful load, including refreshes; the fragment tag check inside
            // keeps only one copy.
            loadUserPostList();

    }

    /**
     * Adds the author's other posts once, under the tag "user_list_fragment", passing author id,
     * post id and author name as arguments.
     */
    private void loadUserPostList(){

        if(getSupportFragmentManager().findFragmentByTag("user_list_fragment") != null){
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        args.putInt("userId",post.getIdAuthor());
        args.putInt("postId",post.getId());
        args.putString("userName",post.getAuthorName());

        UserPostListFragment autoreAltriInteressantiFragment= new UserPostListFragment();
        autoreAltriInteressantiFragment.setArguments(args);
        // The container is only made visible when the list has records; for zero records it keeps
        // the visibility set in the layout.
        autoreAltriInteressantiFragment.setListLoadingComplete(new UserPostListFragment.IUserListLoadingComplete() {
            @Override
            public void OnLoadingComplete(int total_records) {
                // The callback can arrive after the activity is destroyed, when touching its views
                // is skipped.
                if(isDestroyed()){
                    return;
                }

                if(total_records == 0){
                    return;
                }

                ViewPostActivity.this.findViewById(R.id.user_post_list_container).setVisibility((total_records > 0) ? View.VISIBLE : View.GONE);
            }
        });

        if(isDestroyed()){
            return;
        }

        fragmentTransaction.add(R.id.user_post_list_container,autoreAltriInteressantiFragment,"user_list_fragment");

        // commitAllowingStateLoss lets the add go through even if the activity state has already
        // been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Shows an interstitial ad first; the comments screen opens only in its closed callback, with
     * the post id, title, author, icon and whether comments are allowed.
     */
    public void OpenCommentView()
    {
        final ViewPostActivity context = this;

        AdMobUtils.getInstance().showInterstitial(new AdMobUtils.AdMobInterstitialListner() {
            @Override
            public void onInterstitialClosed() {
                Intent intent = new Intent(context, CommentsActivity.class);
                intent.putExtra("id_post",id_post);
                intent.putExtra("commentsAllowed",post.isCommentsAllowed());
                intent.putExtra("post_title",post.getTitle());
                intent.putExtra("post_author",post.getAuthorName());
                intent.putExtra("post_icon",post.getIconPostImage());
                context.startActivity(intent);
            }
        });


    }

    /**
     * True while a vote request is in flight; reset after an error or a handled reply so another
     * vote can be sent.
     */
    private boolean isvoting;
    /**
     * Checks in order: a vote already being sent, a post that forbids votes, a guest user; only
     * then asks for confirmation and sends "likePost".
     */
    public void VotePost(View v){


        if(isvoting)
        {
            Snackbar.make(root_view, R.string.like_sending, Snackbar.LENGTH_LONG).show();
            return;
        }


        if(!post.isIsVotable())
        {

            SnackBarUtils.getErrorSnackBar(root_view,getString(R.string.like_forbidden), Snackbar.LENGTH_LONG).show();

            return;

        }


        if(!User.isUserSync())
        {
            final  ViewPostActivity context =  this;
            YesNoDialog.buildDialog(this,getString(R.string.not_logged),getString(R.string.not_logged_msg), new YesNoDialog.onDismissDialog() {
                @Override
                public void onYes(DialogInterface d) {

                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("id_post",post.getId());
                    intent.putExtra("comment", "");
                    context.startActivity(intent);
                    context.finish();
                }

                @Override
                public void onNo(DialogInterface d) {
                    d.dismiss();
                }
            }).show();
            return;
        }


        // Clicks on layout_like count as a like; any other view, here layout_dislike, counts as a
        // dislike.
        boolean like_post=v.getId()==R.id.layout_like;

        String msg_vote=getString(R.string.sure_to_vote);

        // The confirmation string holds a placeholder that gets "LIKE" or "DISLIKE".
        msg_vote=String.format(msg_vote,like_post ? "LIKE" : "DISLIKE");
        final boolean like_it = like_post;

        final ViewPostActivity context = this;

        YesNoDialog.buildDialog(this,getString(R.string.vote_post_title), msg_vote, new YesNoDialog.onDismissDialog() {
            @Override
            public void onYes(DialogInterface d) {

                isvoting=true;
                RestRequest p = RestController.getRestRequest("likePost");
                p.addValue("id_post", String.valueOf(post.getId()));
                p.addValue("id_user", String.valueOf(User.LoadUserInSharedSettings().getId()));
                // The server receives the vote as "1" for like and "0" for dislike, together with
                // the current user's id and token.
                p.addValue("like", like_it ? "1" : "0");
                p.addValue("token", Token.getToken());




                RestController.executeRestRequest(p,new IRestRequestListener() {
                    @Override
                    public void onPostExecute(JSONObject data,boolean Error) {
                        if(Error)
                        {
                            Snackbar snackbar= Snackbar.make(root_view, R.string.error_like_sending, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.ko_sb));
                            snackbar.show();
                            isvoting=false;
                            return;
                        }

                        // A null reply returns before isvoting is reset.
                        if(data==null)
                        {
                            return;
                        }

                        try {
                            // "insert" false means the vote was rejected; a "user_not_enabled" key
                            // selects a snackbar that stays until its action opens login.
                            if(!data.getBoolean("insert"))
                            {
                                if(data.has("user_not_enabled")) {
                                    Snackbar snackbar = SnackBarUtils.getErrorSnackBar(root_view,data.getString("error"), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction(R.string.click_here, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });

                                    snackbar.show();

                                }
                                else {
                                    SnackBarUtils.getErrorSnackBar(root_view,data.getString("error"), Snackbar.LENGTH_LONG).show();
                                }
                            }
                            else
                            {

                                SnackBarUtils.getOkSnackBar(root_view,getString(R.string.ok_like_sending), Snackbar.LENGTH_LONG).show();

                                // Counts come from the server reply instead of being incremented
                                // locally, so they also reflect other users' votes.
                                post.setLikes(data.getInt("likes"));
                                post.setDislikes(data.getInt("dislikes"));


                                tv_post_likes.setText(StringUtils.fromHtml(post.getLikesRpr()));
                                tv_post_dislikes.setText(StringUtils.fromHtml(post.getDislikesRpr()));
                                tv_total_likes.setText(String.format("%d %s",post.totalLikesDislikes(),getString(R.string.total)));

                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        isvoting=false;

                    }
                });
            }

            @Override
            public void onNo(DialogInterface d) {
                d.dismiss();
            }
        }, (like_post ? R.drawable.like_it : R.drawable.dislike_it)).show();


    }

    /**
     * Does nothing while the post has no votes; otherwise shows an interstitial, then opens the
     * voters list.
     */
    public void showLikes(View v)
    {

        if(post.totalLikesDislikes()==0)
            return;

        final ViewPostActivity context = this;
        AdMobUtils.getInstance().showInterstitial(new AdMobUtils.AdMobInterstitialListner() {
            @Override
            public void onInterstitialClosed() {
                Intent intent = new Intent(context, VotesOfPostActivity.class);
                intent.putExtra("id_post",id_post);
                intent.putExtra("post_title",post.getTitle());
                context.startActivity(intent);
            }
        });



    }

    public void viewPostAuthor(View v){

        if(post == null){
            return;
        }
        Intent intent = new Intent(this, ViewUserActivity.class);
        intent.putExtra("idUser",post.getIdAuthor());
        startActivity(intent);

    }

    private boolean postImageisLoaded;
    /**
     * Steps through the post images with wrap-around and downloads the chosen one, disabling the
     * image until ImageSaved; with 3 images, prev at index 0 goes to 2 and next at index 2 goes to
     * 0.
     */
    public void changeImage(View v)
    {

       if(post == null){
           return;
        }

       postImageisLoaded = false;
       img_post.setEnabled(postImageisLoaded);

        if(v.getId()==R.id.prev_image)
        {
            if (image_index == 0)
            {
                image_index=post.getImages().size()-1;
            }
            else
            {
                    --image_index;
            }
        }
        else
        {
            if(image_index ==post.getImages().size()-1)
            {
                image_index=0;
            }
            else
            {
                    ++image_index;
            }
        }

            // The new image overwrites TEMP_POST_IMAGE, so the full-screen viewer always opens the
            // image on screen; the counter shows image_index+1.
            img_post.download(post.getImages().get(image_index),false,this,this,Constats.TEMP_POST_IMAGE);
            ((TextView)findViewById(R.id.tv_number_of_image)).setText(String.valueOf(image_index+1)+"/"+String.valueOf(post.getImages().size()));
    }


    /**
     * Guests are offered login; signed-in users get a message dialog addressed to a User built
     * from the post's author name, id and image.
     */
    public void OnClickWriteMsg(View view)
    {

        if(!User.isUserSync())
        {

            final  ViewPostActivity context =  this;

            YesNoDialog.buildDialog(this,R.string.login,R.string.logged_to_send_pvt_msg,R.string.login,R.string.undo, new YesNoDialog.onDismissDialog() {
                @Override
                public void onYes(DialogInterface d) {

                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    context.finish();
                }

            }).show();


            return;
        }

        User user=new User();
        user.setUsername(post.getAuthorName());
        user.setId(post.getIdAuthor());
        user.setImageUrl(post.getAuthorImage());

        DialogMsgToUser msgDialog =new DialogMsgToUser(this,user);

        msgDialog.setPost(post);

       msgDialog.show();

    }

    /**
     * Path where the last image was saved, as given by ImageSaved; sharing reads it.
     */
    private String current_loaded_image;
    public void sharePost(View view){

        if(!postImageisLoaded){
            return;
        }

        if(post.isIsVideo()){

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_post_msg),post.getTitle(),getString(R.string.app_name),Constats.APPLICATION_STORE_LINK));
            startActivity(Intent.createChooser(sharingIntent, "Condividi post"));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        try {
            Uri bmpUri=Uri.parse("file://"+current_loaded_image);

            shareIntent.putExtra(Intent.EXTRA_STREAM,bmpUri);
            startActivity(Intent.createChooser(shareIntent, "Condividi Immagine"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the spinner over the content and reloads; the swipe indicator is stopped in the
     * request's onPostExecute.
     */
    @Override
    public void onRefresh() {
        loadingView.ShowLoading();

        startLoadPostTask();
    }

    /**
     * Cancels the post load and other requests tied to this activity so no callback reaches
     * destroyed views, and drops the image listener holding the activity.
     */
    @Override
    public void onDestroy() {

        if(postRequest != null){
            postRequest.cancel();
        }

        swipeLayout.setRefreshing(false);

        img_post.setOnClickListener(null);
        RestController.cancelPendingRequests(this);
        super.onDestroy();

    }


    /**
     * Work is posted to the main looper so the fields and the enabled state are only changed on
     * the UI thread.
     */
    @Override
    public void ImageSaved(final boolean success,final String image_path) {


        Handler handl = new Handler(getMainLooper());

        handl.post(new Runnable() {
            @Override
            public void run() {


                    current_loaded_image = image_path;
                    // A failed save leaves the image disabled and sharing blocked until another
                    // image is saved successfully.
                    postImageisLoaded = success;
                    img_post.setEnabled(success);

            }
        });

    }
}
