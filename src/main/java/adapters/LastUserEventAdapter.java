/*
 * Shows a user's recent events as list rows, each with HTML content text, the user's image and the
 * post's image. getView inflates history_row only for a new row and keeps its views in a
 * ViewHolder set as the tag. Items come from ArrayAdapter.getItem, which reads the same list this
 * class stores for getCount.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import water.maken.emozioni.R;
import water.maken.model.UserLastEvent;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;

public class LastUserEventAdapter extends ArrayAdapter<UserLastEvent> {

    /**
     * Square size built in the constructor from 15% of the screen width.
     */
    private LinearLayout.LayoutParams image_params;
    private List<UserLastEvent> eventList;

    static class ViewHolder {
        TextView tv_content;
        SimpleDraweeView image_user;
        SimpleDraweeView image_post;
    }

    public LastUserEventAdapter(Context ctx, int layoutResourceId, List<UserLastEvent> events_) {
        super(ctx, layoutResourceId, events_);
        // For a 1080 px wide screen this gives (int)(1080 * 0.15) = 162, so the params are
        // 162x162.
        int sw = (int) (Tools.getSreenWidth(getContext()) * 0.15);

        this.eventList = events_;
        image_params = new LinearLayout.LayoutParams(sw, sw);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.history_row, null);
            holder = new ViewHolder();

            holder.tv_content = (TextView) convertView
                    .findViewById(R.id.tv_content);

            holder.image_user = (SimpleDraweeView) convertView
                    .findViewById(R.id.event_img_author);

            holder.image_post = (SimpleDraweeView) convertView
                    .findViewById(R.id.event_img_post);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem reads the list passed to super, which is the same object as eventList.
        UserLastEvent event = getItem(position);

        // Event content is HTML, so it is parsed rather than shown as raw text.
        holder.tv_content.setText(StringUtils.fromHtml(event.getContent()));
        holder.image_user.setImageURI(event.getUrlUserImage());
        holder.image_post.setImageURI(event.getUrlPostImage());

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return eventList == null ? 0 : eventList.size();
    }
}
