/*
 * Shows the votes on a post as list rows: the voter's name and time, their avatar, an optional
 * distance and a like or dislike icon. getView recycles rows through a ViewHolder stored as the
 * row's tag and rebinds each field on every call. getCount reads the same list that was given to
 * the ArrayAdapter constructor.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import water.maken.emozioni.R;
import water.maken.model.Vote;
import water.maken.tools.StringUtils;

public class VotesArrayAdapter extends ArrayAdapter<Vote> {

    private List<Vote> votes;

    public VotesArrayAdapter(Context context, int resource, List<Vote> votes_) {
        super(context, resource, votes_);
        this.votes = votes_;

    }

    static class ViewHolder {

        private TextView tv_where, tv_text;
        private SimpleDraweeView author_image, like_image;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A holder is built and tagged only for a new row; recycled rows reuse the tagged holder.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.vote_post_row, null);

            holder.author_image = (SimpleDraweeView)convertView.findViewById(R.id.vote_img_author);
            holder.like_image = (SimpleDraweeView)convertView.findViewById(R.id.like_img);
            holder.tv_text = (TextView)convertView.findViewById(R.id.vote_description);
            holder.tv_where = (TextView)convertView.findViewById(R.id.vote_where);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final Vote vote = votes.get(position);

        // The voter's name is HTML-escaped so characters like < in a username are shown as text
        // and not read as markup; the time is shown after it in light grey.
        holder.tv_text.setText(StringUtils.fromHtml(String.format("<b>%s</b> <font color=\"#c6c6c6\">%s</font>", TextUtils.htmlEncode(vote.getUserWhoVote()), vote.getWhen())));
        holder.author_image.setImageURI(vote.getUserIconUrl());
        // Hidden first so a recycled row does not keep the distance of an earlier vote.
        holder.tv_where.setVisibility(View.GONE);

        if(vote.isShowDistance()) {
            holder.tv_where.setText(vote.getDistanceFromMe());
            holder.tv_where.setVisibility(View.VISIBLE);
        }

        holder.like_image.setImageURI("res:///" + (vote.getVote() == 1 ? R.drawable.like_it : R.drawable.dislike_it));

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of a crash on size().
        if(votes==null) {
            return 0;
        }

        return votes.size();
    }
}
