/*
 * Shows a ranking of users as list rows, one row per UserLiked entry. getView inflates
 * best_user_row only when there is no recycled row, keeping its child views in a ViewHolder stored
 * as the row's tag, and rebinds every field on each call. getCount reads the same list that was
 * passed to the ArrayAdapter constructor.
 */
package adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import water.maken.emozioni.R;
import water.maken.model.UsersMostLiked;
import water.maken.tools.StringUtils;

public class BestUserAdapter extends ArrayAdapter<UsersMostLiked.UserLiked> {

    /**
     * Same list instance handed to super, so both this adapter and ArrayAdapter read the same
     * data.
     */
    private List<UsersMostLiked.UserLiked> users;

    public BestUserAdapter(@NonNull Context context, int resource, @NonNull List<UsersMostLiked.UserLiked> objects) {
        super(context, resource, objects);
        users = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Throwaway holder when a recycled row exists, since the else branch replaces it with the
        // tag.
        ViewHolder holder = new ViewHolder();
        UsersMostLiked.UserLiked u = users.get(position);

        if(convertView==null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.best_user_row, null);

            holder.tv_position =(TextView)convertView.findViewById(R.id.user_position);
            holder.tv_username = (TextView)convertView.findViewById(R.id.user_username);
            holder.tv_total = (TextView)convertView.findViewById(R.id.user_total);
            holder.tv_likes = (TextView)convertView.findViewById(R.id.user_likes);
            holder.tv_post = (TextView)convertView.findViewById(R.id.user_posts);
            holder.image_user = (SimpleDraweeView)convertView.findViewById(R.id.user_image);


            // Stores the holder so later calls with this recycled row can skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_username.setText(u.getUsername());
        holder.image_user.setImageURI(u.getBigImage());
        // Rank is the list position plus one, so entry 0 shows "1°"; the list order is taken as
        // the ranking.
        holder.tv_position.setText(StringUtils.fromHtml(String.format("%d°", position+1)));

        // Each stat line renders the number in bold through HTML, followed by its label text.
        holder.tv_total.setText(StringUtils.fromHtml(String.format("<b>%d</b> punti totali", u.getTotal())));
        holder.tv_likes.setText(StringUtils.fromHtml(String.format("<b>%d</b> likes ricevuti", u.getLikes())));
        holder.tv_post.setText(StringUtils.fromHtml(String.format("<b>%d</b> post inseriti (%d punti bonus)", u.getTotalPosts(), u.getBonus())));

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list yields an empty list view instead of failing on size().
        if(users == null)
            return 0;

        return users.size();
    }

    static class ViewHolder {
        TextView tv_position;
        TextView tv_username;
        TextView tv_likes;
        TextView tv_post;
        TextView tv_total;
        SimpleDraweeView image_user;
    }
}
