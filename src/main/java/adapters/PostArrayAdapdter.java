/*
 * Shows the main post list, one table_row per Post, with title, author, images, counters and
 * optional video, multi-image and price badges. getView inflates and caches the views in a
 * ViewHolder when needed, then resets the optional badges to defaults before bindModel fills the
 * row from the Post. The reset comes first because bindModel only turns badges on, so a recycled
 * row would otherwise keep the previous post's badges.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import water.maken.emozioni.R;
import water.maken.enums.PostType;
import water.maken.model.Post;
import water.maken.model.PostMercatino;
import water.maken.tools.DeviceTools;
import water.maken.tools.ImageTools;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.ImageViewPost;

public class PostArrayAdapdter extends ArrayAdapter<Post> {

    private List<Post> posts;

    public PostArrayAdapdter(Context c, int layoutResourceId, List<Post> posts_) {
        super(c, layoutResourceId, posts_);
        posts = posts_;
    }

    @Override
    public View getView(final int position,View v,ViewGroup parent) {
        ViewHolder viewHolder;
        final Post p = posts.get(position);

        // Also inflates when a recycled view has no tag, so a holder is always available below.
        if (v == null || v.getTag() == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.table_row,
                    null);

            viewHolder = new ViewHolder();
            viewHolder.tv_comments = (TextView) v
                    .findViewById(R.id.tv_number_of_comments);

            viewHolder.tv_video_duration = (TextView) v.findViewById(R.id.tv_post_video_duration);

            viewHolder.tv_post_title = (TextView) v
                    .findViewById(R.id.tv_post_title);

            viewHolder.tv_post_author = (TextView) v
                    .findViewById(R.id.tv_post_author);

            viewHolder.tv_post_misc = (TextView) v
                    .findViewById(R.id.tv_post_misc);

            viewHolder.tv_post_likes = (TextView) v
                    .findViewById(R.id.tv_post_likes);

            viewHolder.tv_post_dislikes = (TextView) v
                    .findViewById(R.id.tv_post_dislikes);

            viewHolder.tv_post_when = (TextView) v
                    .findViewById(R.id.tv_post_when);

            viewHolder.tv_banner_money = (TextView) v.findViewById(R.id.tv_banner_money);

            viewHolder.tv_short_text = (TextView) v.findViewById(R.id.tv_post_short_text);

            viewHolder.image = (ImageViewPost) v.findViewById(R.id.img_post);
            viewHolder.more_images = (LinearLayout) v.findViewById(R.id.more_images);
            viewHolder.tv_more_images = (TextView) v.findViewById(R.id.tv_more_images);

            // Limits the post image to a fraction of the screen height, which is the second entry
            // of getScreenSizeInPixel.
            viewHolder.image.setMaxHeight((int) (DeviceTools.getScreenSizeInPixel()[1] * Post.getPostImageMaxHeightinList()));
            viewHolder.post_author_image = (SimpleDraweeView)v.findViewById(R.id.post_author_image);

            viewHolder.like = (ImageView)v.findViewById(R.id.like);
            viewHolder.dislike = (ImageView)v.findViewById(R.id.dislike);

            viewHolder.play_video = (ImageView)v.findViewById(R.id.img_play_video);
            viewHolder.money_banner = (LinearLayout)v.findViewById(R.id.money_banner);

            // Gives the post image its play-video overlay so the image view can show or hide it
            // itself.
            viewHolder.image.setPlay_video(viewHolder.play_video);

            // Shows a progress bar in the author avatar while Fresco loads it; this is set once
            // per inflated row.
            ProgressBarDrawable p1 = new ProgressBarDrawable();
            viewHolder.post_author_image.getHierarchy().setProgressBarImage(p1);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

            // Defaults applied on every call because bindModel changes these views only when a
            // post needs it: no duration, no price banner, and comment and misc counters at "0".
            viewHolder.tv_video_duration.setVisibility(View.GONE);
            viewHolder.tv_comments.setVisibility(View.VISIBLE);
            viewHolder.money_banner.setVisibility(View.GONE);
            viewHolder.tv_comments.setText("0");
            viewHolder.tv_post_misc.setText("0");


        bindModel(p, viewHolder);

        return v;
    }

    @Override
    public int getCount() {
        if(posts == null) {
            return 0;
        } else {
            return posts.size();
        }
    }

    /**
     * Fills every field of the holder from the post, assuming getView has already reset the
     * optional badges.
     */
    private void bindModel(final Post model, final ViewHolder holder) {
        holder.like.setImageResource(model.getLikeImage());
        holder.dislike.setImageResource(model.getDislikeImage());
        holder.like.setAlpha(model.getLikeAlpha());
        holder.dislike.setAlpha(model.getDislikeAlpha());

        // Short text is taken from the post and rendered as HTML.
        String body = null;
        body = model.getShortText();

        holder.tv_short_text.setText(StringUtils.fromHtml(body));
        // Hidden first; it is turned on only for a non-video post with more than one image.
        holder.more_images.setVisibility(View.GONE);

        // The video check comes first, so a video shows its duration and never the image count,
        // e.g. a video with three images shows only the duration.
        if(model.isIsVideo()) {
            holder.tv_video_duration.setText(model.getVideoDuration());
            holder.tv_video_duration.setVisibility(View.VISIBLE);
        } else if(model.getImages().size() > 1) {
            holder.more_images.setVisibility(View.VISIBLE);
            holder.tv_more_images.setText(String.valueOf(model.getImages().size()));
        }

        int comments = model.getNumberOfComments();
        // With zero comments the reset "0" from getView stays in place.
        if(comments>0) {
            holder.tv_comments.setText(String.format("%d", comments));
            holder.tv_comments.setVisibility(View.VISIBLE);
        }

        // The main image is loaded with the video flag so ImageViewPost can handle the play
        // overlay; the third argument is passed as null.
        holder.image.download(model.getMainImage(), model.isIsVideo(),null);

        ImageTools.DownloadImageAsync(model.getAuthorImage(), holder.post_author_image);

        holder.tv_post_title.setText(model.getTitle());

        holder.tv_post_author.setText(model.getAuthorName());
        // Only MERCATINO posts are cast to PostMercatino, so the cast relies on the type matching
        // the subclass; their price is shown as HTML in the money banner.
        if (model.getType() == PostType.MERCATINO) {
            holder.tv_banner_money.setText(StringUtils.fromHtml(((PostMercatino)model).getPrezzo()));
            holder.money_banner.setVisibility(View.VISIBLE);
        }
        // The click count fills the misc counter, replacing the "0" set in getView.
        holder.tv_post_misc.setText(StringUtils.fromHtml(String.valueOf(model.getClicks())));
        holder.tv_post_likes.setText(StringUtils.fromHtml(model.getLikesRpr()));
        holder.tv_post_dislikes.setText(StringUtils.fromHtml(model.getDislikesRpr()));
        holder.tv_post_when.setText(model.getInsertDate());
    }

    /**
     * Row ids are not tied to posts, so the list cannot reuse rows by id when the data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    private static class ViewHolder {
        ImageViewPost image;
        LinearLayout more_images;
        SimpleDraweeView post_author_image;
        TextView tv_comments;
        TextView tv_video_duration;
        TextView tv_post_title;
        TextView tv_post_author;
        TextView tv_banner_money;

        TextView tv_short_text;
        TextView tv_post_misc;
        TextView tv_more_images;
        TextView tv_post_likes;
        TextView tv_post_dislikes;
        TextView tv_post_when;
        ImageView like, dislike, play_video;
        LinearLayout money_banner;

    }
}
