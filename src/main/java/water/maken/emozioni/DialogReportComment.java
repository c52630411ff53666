/*
 * Confirmation dialog that shows a comment's author and text and asks whether to report it. On
 * confirm it posts "report_a_comment" with the comment id, the stored user's name and id, and the
 * token, then reports the outcome with a toast. Both buttons close the dialog at once, without
 * waiting for the reply.
 */
package water.maken.emozioni;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.model.Comment;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.StringUtils;

public class DialogReportComment extends Dialog implements View.OnClickListener {

    protected Context context;
    private Comment comment;

    public DialogReportComment(Context context, Comment comment) {
        super(context);
        this.context = context;
        this.comment = comment;
        setContentView(R.layout.report_a_comment);
        setTitle(R.string.report_comment);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        ((TextView) findViewById(R.id.tv_report_a_comment)).setText(StringUtils.fromHtml(
                String.format(context.getString(R.string.report_comment_question),comment.getAuthorUsername())));
        ((TextView) findViewById(R.id.tv_comment)).setText(comment.getText());
        ((TextView) findViewById(R.id.tv_comment)).setMovementMethod(new ScrollingMovementMethod());
        ((Button) findViewById(R.id.button_report_a_comment_ko)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_report_a_comment_ok)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_report_a_comment_ok) {

            // The context is kept in a final local so the reply's toasts still have one after the
            // dialog is dismissed.
            final Context reportContext = this.getContext();
            // Needs a stored user, since its name and id are read without a null check.
            User me = User.LoadUserInSharedSettings();
            RestRequest request = RestController.getRestRequest("report_a_comment");
            request.addValue("id_comment", String.valueOf(comment.getCommentId()));
            request.addValue("reporter", me.getUsername());
            request.addValue("id_reporter", String.valueOf(me.getId()));
            request.addValue("token", Token.getToken());

           Toast.makeText(reportContext,R.string.report_comment_sending,Toast.LENGTH_SHORT).show();

            RestController.executePostRequestWithParams(request, new IRestRequestListener() {
                @Override
                public void onPostExecute(JSONObject object, boolean error) {
                    // A null reply or a request error counts as failure; any other reply counts as
                    // success, whatever it contains.
                    if (object == null || error) {
                        Toast.makeText(reportContext, R.string.report_comment_ko, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(reportContext, R.string.report_comment_ok, Toast.LENGTH_LONG).show();
                    }
                }
            });


        }
        // Runs for both buttons; on confirm the request is already sent and carries on after the
        // dialog closes.
        dismiss();
    }
}
