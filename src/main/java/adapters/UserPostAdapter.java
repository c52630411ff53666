/*
 * Lists a user's own posts as rows with image, title, date and view count, built on BaseAdapter
 * over a given list. getView looks up the row's child views in a ViewHolder and loads the post's
 * main image through ImageViewPost. getCount is the list size; getItem gives null and getItemId
 * gives 0 for every position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import water.maken.emozioni.R;
import water.maken.model.Post;
import water.maken.widget_ext.ImageViewPost;

public class UserPostAdapter extends BaseAdapter{
    private final Context mContext;
    /**
     * Read directly by getCount and getView; it must not be null because size() is called on it.
     */
    private final List<Post> mpostList;

    private static class ViewHolder {
        ImageViewPost postImage;
        TextView postTitle;
        TextView postWhen;
        TextView postViews;
        ImageView playVideo;
    }

    public UserPostAdapter(final Context context,final List<Post> postList) {
        mContext = context;
        mpostList = postList;
    }

    @Override
    public int getCount() {
        return mpostList.size();
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v,final ViewGroup parent) {

        final Post post = mpostList.get(position);
        ViewHolder holder;

        // A view with no tag is inflated again, the same as a null view, so the holder is always
        // filled before it is used.
        if (v == null || v.getTag() == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.user_post_row, null);
            holder = new ViewHolder();
            holder.postImage = (ImageViewPost) v.findViewById(R.id.img_post);
            holder.postTitle = (TextView) v.findViewById(R.id.tv_post_title);
            holder.postWhen = (TextView) v.findViewById(R.id.tv_post_when);
            holder.postViews = (TextView) v.findViewById(R.id.tv_views);
            holder.playVideo = (ImageView)v.findViewById(R.id.img_play_video);
        }else{
            holder = (ViewHolder) v.getTag();
        }

        // The play overlay is linked on every bind, before download, so the image view can control
        // the overlay for this post.
        holder.postImage.setPlay_video(holder.playVideo);
        holder.postImage.download(post.getMainImage(), post.isIsVideo(),null);
        holder.postTitle.setText(post.getTitle());
        holder.postWhen.setText(post.getInsertDate());
        // Uses the Italian locale so the count is written with Italian number formatting in the
        // "visualizzazioni" label.
        holder.postViews.setText(String.format(Locale.ITALIAN, "%d visualizzazioni", post.getClicks()));

        return v;
    }
}
