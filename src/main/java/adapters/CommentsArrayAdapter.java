/*
 * Shows comments as list rows, each with the author's name, avatar, text, time and an optional
 * distance. getView recycles rows through a ViewHolder kept as the row's tag and binds each field
 * on every call. Tapping the avatar or the name opens a profile dialog for the comment's author.
 * The report action first checks User.isUserSync(): if it is false it asks whether to go to
 * LoginActivity, otherwise it opens DialogReportComment for that comment.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import water.maken.emozioni.DialogReportComment;
import water.maken.emozioni.DialogViewProfile;
import water.maken.emozioni.LoginActivity;
import water.maken.emozioni.R;
import water.maken.model.Comment;
import water.maken.model.User;
import water.maken.widget_ext.YesNoDialog;

public class CommentsArrayAdapter extends ArrayAdapter<Comment> {

    /**
     * Same list as the one given to super; getView and getCount read it directly.
     */
    private List<Comment> comments;

    public CommentsArrayAdapter(Context context, int resource, List<Comment> comments_) {
        super(context, resource, comments_);
        this.comments = comments_;
    }

    static class ViewHolder {
        private TextView tv_author_name, tv_report_comment;

        private TextView tv_comment, tv_where;
        private TextView tv_when;
        private SimpleDraweeView author_image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Used only when a new row is inflated; for a recycled row the tag's holder replaces it.
        ViewHolder holder = new ViewHolder();
        final  Comment comment = comments.get(position);

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_row, null);

            holder.tv_author_name = (TextView)convertView.findViewById(R.id.comment_author);
            holder.tv_report_comment = (TextView)convertView.findViewById(R.id.report_comment);
            holder.tv_when = (TextView)convertView.findViewById(R.id.comment_when);

            holder.tv_comment = (TextView)convertView.findViewById(R.id.comment_text);
            holder.tv_where = (TextView)convertView.findViewById(R.id.comment_distance);

            holder.author_image = (SimpleDraweeView)convertView.findViewById(R.id.comment_img_author);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.tv_comment.setText(comment.getText());
        holder.tv_author_name.setText(comment.getAuthorUsername());
        holder.tv_when.setText(comment.getWhen());
        holder.author_image.setImageURI(comment.getAuthorImage());
        // Hidden by default because recycled rows may still show the previous comment's distance;
        // it is shown again only when the comment asks for it.
        holder.tv_where.setVisibility(View.GONE);
        if(comment.isShowDistance()) {
            holder.tv_where.setText(comment.getDistanceFromMe());
            holder.tv_where.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind so that, on a recycled row, they capture the
        // comment at the current position and not the one bound before.
        holder.author_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogViewProfile dlg = new DialogViewProfile(getContext(), comment.getAuthorUsername(), comment.getAuthorImage(), comment.getAuthoId());
                dlg.show();
            }
        });

        // Same profile dialog as the avatar tap, so either the name or the picture opens it.
        holder.tv_author_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogViewProfile dlg = new DialogViewProfile(getContext(), comment.getAuthorUsername(), comment.getAuthorImage(), comment.getAuthoId());
                dlg.show();
            }
        });

        holder.tv_report_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reporting requires a synced user; the Yes button opens LoginActivity, and the
                // dialog shown here is the only thing this tap does for such a user.
                if(!User.isUserSync()) {
                    //torna a login
                    YesNoDialog.buildDialog(getContext(), getContext().getString(R.string.not_logged), getContext().getString(R.string.sign_in_to_report_comment), new YesNoDialog.onDismissDialog() {
                        @Override
                        public void onYes(DialogInterface dialog) {
                            Intent i_login = new Intent(getContext(), LoginActivity.class);
                            getContext().startActivity(i_login);
                        }
                    }).show();
                    return;
                }
                // Only reached by a synced user, who gets the report dialog for this row's
                // comment.
                new DialogReportComment(getContext(), comment).show();
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // Treats a null list as empty so that the list view shows no rows.
        if(comments == null) {
            return 0;
        } else {
            return comments.size();
        }
    }
}
