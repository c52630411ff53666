/*
 * Holds one post parsed from a server JSON object, plus values derived for display: like/dislike
 * icon resources and alphas, cached HTML snippets for the vote counts, and two image-height limits
 * read once from dimension resources and shared by all instances. The static factory getPost reads
 * the post type and builds either a PostMercatino or a plain Post; both run the protected JSON
 * constructor. Most other members are plain getters and setters. The icon state is fixed at
 * construction, but the vote strings are cleared by setLikes and setDislikes so the next getter
 * call rebuilds them.
 */
package water.maken.model;

import android.util.TypedValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;
import water.maken.enums.PostType;
import water.maken.enums.VideoType;

public class Post {

    /**
     * Cached list image height shared by every Post; -1 marks it as not yet read from resources.
     */
    private static float post_image_height_in_list = -1;


    /**
     * Clearing LikesRpr makes getLikesRpr format the new count; the like icon and alpha chosen in
     * the JSON constructor are not recomputed.
     */
    public void setLikes(int likes) {
        LikesRpr = null;
        Likes = likes;
    }

    public void setDislikes(int dislikes) {
        DislikeRpr = null;
        Dislikes = dislikes;
    }

    /**
     * On the first call it reads the dimension as a raw float through TypedValue, resolving
     * references, and caches it. If the resource itself held -1, it would be read again on each
     * call, since -1 is the unset marker.
     */
    public static float getPostImageMaxHeightinList() {
        if (post_image_height_in_list != -1) {
            return post_image_height_in_list;
        } else {
            TypedValue tv = new TypedValue();
            EmozioniApplication.getContext().getResources().getValue(R.dimen.post_image_max_height_in_list, tv, true);
            post_image_height_in_list = tv.getFloat();
        }
        return post_image_height_in_list;
    }

    private static float post_image_height_in_view = -1;

    /**
     * Same lazy lookup as the list height, for the single-post view, with its own -1 marker field.
     */
    public static float getPostImageMaxHeightinView() {
        if (post_image_height_in_view != -1) {
            return post_image_height_in_view;
        } else {
            TypedValue tv = new TypedValue();
            EmozioniApplication.getContext().getResources().getValue(R.dimen.post_image_max_height_in_view, tv, true);
            post_image_height_in_view = tv.getFloat();
        }
        return post_image_height_in_view;
    }

    /**
     * Icon alphas and drawable ids are chosen in the JSON constructor from the like/dislike
     * balance; they stay zero for a Post built with the no-argument constructor.
     */
    private float likeAlpha;
    private float dislikeAlpha;
    private int likeImage;
    private int dislikeImage;


    private PostType Type;

    //#region Getters and setters
    public float getLikeAlpha() {
        return likeAlpha;
    }

    public float getDislikeAlpha() {
        return dislikeAlpha;
    }

    public int getLikeImage() {
        return likeImage;
    }

    public int getDislikeImage() {
        return dislikeImage;
    }

    public PostType getType() {
        return Type;
    }

    public void setType(PostType type) {
        Type = type;
    }

    public int getNumberOfComments() {
        return NumberOfComments;
    }

    public String getVideoDuration() {
        return VideoDuration;
    }

    public boolean isIsVotable() {
        return IsVotable;
    }

    public ArrayList<String> getImages() {
        return Images;
    }


    private int NumberOfComments;
    private String VideoDuration;
    //#endregion

    private int Id;
    private int IdAuthor;
    private String Title;
    private String Description;
    private String AuthorName;
    private String MainImage;
    private String IconPostImage;
    private String MedPostImage;
    private String AuthorImage;
    private String CategoryName;
    private String InsertDate;
    private int Clicks;
    private int NumberOfVotes;
    private String Vote;
    private String VideoUrl;
    private VideoType TypeVideo;


    private ArrayList<String> Images;


    /**
     * HTML strings built on demand from Likes and Dislikes; null means they must be rebuilt.
     */
    private String LikesRpr;
    private String DislikeRpr;
    private int Likes;
    private int Dislikes;

    private boolean IsVideo;

    private boolean IsVotable;
    private int AuthorPostCount;

    private String shortText;
    private boolean commentsAllowed;

    public String getShortText() {
        return shortText;
    }

    public boolean isCommentsAllowed() {
        return commentsAllowed;
    }


    public int getAuthorPostCount() {
        return AuthorPostCount;
    }

    public String getVideoUrl() {
        return VideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        VideoUrl = videoUrl;
    }

    public VideoType getTypeVideo() {
        return TypeVideo;
    }

    public void setTypeVideo(VideoType typeVideo) {
        TypeVideo = typeVideo;
    }


    public String getIconPostImage() {
        return IconPostImage;
    }

    public String getMedPostImage() {
        return MedPostImage;
    }


    public int getLikes() {
        return Likes;
    }

    public int getDislikes() {
        return Dislikes;
    }


    /**
     * Builds a font tag whose colour depends on whether Likes is positive, and caches it until
     * setLikes clears it. For Likes = 4 it yields <font color="#06cf5b">4</font>; 0 or a negative
     * count takes the grey colour.
     */
    public String getLikesRpr() {
        if (LikesRpr != null) return LikesRpr;

        LikesRpr = String.format("<font color=\"%s\">%d</font>", (Likes > 0) ? "#06cf5b" : "#ffa6a6a6", Likes);

        return LikesRpr;
    }

    /**
     * Works like getLikesRpr but for dislikes, with its own positive colour; setDislikes
     * invalidates the cache.
     */
    public String getDislikesRpr() {
        if (DislikeRpr != null) return DislikeRpr;

        DislikeRpr = String.format("<font color=\"%s\">%d</font>", (Dislikes > 0) ? "#ee5151" : "#ffa6a6a6", Dislikes);
        return DislikeRpr;
    }

    public void setIconPostImage(String iconPostImage) {
        IconPostImage = iconPostImage;
    }


    public int totalLikesDislikes() {
        return Likes + Dislikes;
    }


    //#region Getters and setters
    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getAuthorName() {
        return AuthorName;
    }

    public void setAuthorName(String authorName) {
        AuthorName = authorName;
    }

    public String getMainImage() {
        return MainImage;
    }

    public void setMainImage(String mainImage) {
        MainImage = mainImage;
    }

    public String getAuthorImage() {
        return AuthorImage;
    }

    public void setAuthorImage(String authorImage) {
        AuthorImage = authorImage;
    }

    public int getIdAuthor() {
        return IdAuthor;
    }

    public void setIdAuthor(int idAuthor) {
        IdAuthor = idAuthor;
    }

    public String getInsertDate() {
        return InsertDate;
    }

    public void setInsertDate(String insertDate) {
        InsertDate = insertDate;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }

    public int getClicks() {
        return Clicks;
    }

    public void setClicks(int clicks) {
        Clicks = clicks;
    }

    public int getNumberOfVotes() {
        return NumberOfVotes;
    }

    public void setNumberOfVotes(int numberOfVotes) {
        NumberOfVotes = numberOfVotes;
    }

    public String getVote() {
        return Vote;
    }

    public void setVote(String vote) {
        Vote = vote;
    }

    public boolean isIsVideo() {
        return IsVideo;
    }

    public void setIsVideo(boolean isVideo) {
        IsVideo = isVideo;
    }

    /**
     * Reads the same TypeVideo field as getTypeVideo, and setVideoType writes it like
     * setTypeVideo.
     */
    public VideoType getVideoType() {
        return TypeVideo;
    }

    public void setVideoType(VideoType videoType) {
        TypeVideo = videoType;
    }
    //#endregion

    public Post() {

    }

    /**
     * Keys are read in order. A missing or mistyped key throws JSONException, which is printed and
     * swallowed, so every field after it keeps its default (null, 0 or false) and the half-filled
     * object is still returned; Images stays null if the failure comes before it is created.
     */
    protected Post(JSONObject post) {
        try {
            Id = post.getInt("Id");
            IdAuthor = post.getInt("IdUser");
            Title = post.getString("Titolo");
            AuthorName = post.getString("Autore");
            InsertDate = post.getString("When");
            AuthorPostCount = post.getInt("AuthorPostCount");
            Clicks = post.getInt("Click");
            Vote = post.getString("Vote");
            NumberOfVotes = post.getInt("NumberOfVote");
            Description = post.getString("Testo");
            MainImage = post.getString("MainImage");
            IconPostImage = post.getString("IconImage");
            MedPostImage = post.getString("MedImage");
            AuthorImage = post.getString("AutoreIcon");
            VideoUrl = post.getString("Video");
            // Only the integer 1 counts as true for IsVideo and IsVotable.
            IsVideo = post.getInt("IsVideo") == 1 ? true : false;
            IsVotable = post.getInt("IsVotable") == 1 ? true : false;
            Likes = post.getInt("Likes");
            Dislikes = post.getInt("Dislikes");
            Images = new ArrayList<String>();

            VideoDuration = post.getString("VideoDuration");
            NumberOfComments = post.getInt("NumberOfComments");
            Type = PostType.fromInt(post.getInt("PostType"));
            // CategoryName is taken from the post type's description rather than from a JSON key.
            CategoryName = Type.getDescription();
            commentsAllowed = post.getBoolean("CommentsAllowed");
            shortText = post.getString("Occhiello");

            // Both icons start at the inactive alpha with the plain drawables, and only a post
            // that has votes and an unequal split activates one side. With Likes 5 and Dislikes 2
            // the like icon gets the active alpha and like_it; with 3 and 3, or 0 and 0, both stay
            // inactive.
            TypedValue tv = new TypedValue();
            EmozioniApplication.getContext().getResources().getValue(R.dimen.alpha_icon_post_row, tv, true);
            likeAlpha = dislikeAlpha = tv.getFloat();
            likeImage = R.drawable.like;
            dislikeImage = R.drawable.dislike;
            if (Likes + Dislikes > 0 && Likes != Dislikes) {
                EmozioniApplication.getContext().getResources().getValue(R.dimen.alpha_icon_post_row_active, tv, true);
                if (Likes > Dislikes) {
                    likeAlpha = tv.getFloat();
                    likeImage = R.drawable.like_it;
                } else {
                    dislikeAlpha = tv.getFloat();
                    dislikeImage = R.drawable.dislike_it;
                }
            }

            // Images is filled after the vote fields, so a missing Images key leaves an empty list
            // rather than null.
            JSONArray jaImages = post.getJSONArray("Images");
            for (int i = 0; i < jaImages.length(); i++)
                Images.add(jaImages.getString(i));

            // VideoType is read only for video posts, so other posts may omit it and TypeVideo
            // stays null.
            if (IsVideo)
                TypeVideo = VideoType.getVideoTypeFromId(post.getInt("VideoType"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * If reading PostType fails, the error is printed and a plain Post is built, whose own parsing
     * then also stops at or before that key.
     */
    public static Post getPost(JSONObject post) {
        try {
            if (PostType.fromInt(post.getInt("PostType")) == PostType.MERCATINO)
                return new PostMercatino(post);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Post(post);
    }
}
