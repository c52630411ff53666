/*
 * Shows a dialog that reports a post as unsuitable. It posts the post id, the stored user's id,
 * the typed message and the session token to the "report_a_post" endpoint. It uses the same button
 * ids as the bug report layout. A blank message sends nothing and keeps the dialog open; otherwise
 * the dialog closes at once and toasts show sending and the reply.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.model.Post;
import water.maken.model.Token;
import water.maken.model.User;

public class ReportAPost extends Dialog implements android.view.View.OnClickListener {

    private String msg;
    /**
     * The owning activity, used for toasts that outlive the dismissed dialog.
     */
    private Activity context;
    private Post post;

    public ReportAPost(Activity context, Post post) {

        super(context);
        this.context = context;
        this.post = post;
        setContentView(R.layout.report_a_post);
        setTitle("Post non idoneo");

        Button b = (Button) findViewById(R.id.button_report_a_bug_ko);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button_report_a_bug_ok);
        b.setOnClickListener(this);

        // creo una nuova istanza di WindowManager.LayoutParams
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // copio i parametri della finestra del dialog
        lp.copyFrom(getWindow().getAttributes());
        // imposto la larghezza
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // imposto l'altezza
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // associo i layout params alla finestra del dialog
        getWindow().setAttributes(lp);
    }

    /**
     * All of the send path is inside one try. If no user is stored, u.getId() throws, the catch
     * prints it and the dialog stays open.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.button_report_a_bug_ok) {
            try {
                //prendo i dati dalle edit text

                EditText et_msg = (EditText) findViewById(R.id.editText_report_a_bug);
                msg = et_msg.getText().toString();

                // A message that is empty or only whitespace sends nothing and keeps the dialog
                // open.
                if (msg.trim().length() > 0) {

                    User u = User.LoadUserInSharedSettings();

                    RestRequest req = RestController.getRestRequest("report_a_post");
                    req.addValue("id_post", String.valueOf(post.getId()));
                    req.addValue("id_user", String.valueOf(u.getId()));
                    req.addValue("msg", msg);
                    req.addValue("token", Token.getToken());

                    Toast.makeText(context, R.string.report_post_sending, Toast.LENGTH_SHORT).show();

                    RestController.executePostRequestWithParams(req, new IRestRequestListener() {
                        @Override
                        public void onPostExecute(JSONObject result, boolean isHTTPError) {
                            Toast.makeText(context, R.string.report_post_sent, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPreExecute(JSONObject i) {
                        }
                    });

                    // Closes without waiting; the reply only triggers the "sent" toast.
                    dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            dismiss();
        }
    }
}
