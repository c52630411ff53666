/*
 * Holds the inputs given to the constructor until Send is called. Send builds a "send_msg_to_user"
 * POST request from them and the current token, and hands it to RestController. Its listener turns
 * the JSON reply into a single OnMsgResult call, either success with no text or failure with an
 * error text.
 */
package water.maken.task;

import android.app.Activity;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.emozioni.R;
import water.maken.intefaces.ISendMsgResult;
import water.maken.model.Post;
import water.maken.model.Token;
import water.maken.model.User;

/**
 * Sends a private message to a user, optionally about a post. The sender is the user bound to the
 * token. The outcome reaches the callback on the UI thread; on failure msg may hold HTML.
 */
public class SendMsgToUserTask {

    /**
     * Used only to read the default error text when the reply arrives.
     */
    private Activity context;
    private User dest;
    private String msg;
    private ISendMsgResult callback;
    /**
     * May be null; in that case no id_post value is sent.
     */
    private Post post;

    public SendMsgToUserTask(Activity c, User dest, String msg, ISendMsgResult callback, Post post) {
        this.context = c;
        this.dest = dest;
        this.msg = msg;
        this.callback = callback;
        this.post = post;
    }

    /**
     * dest must not be null, since its id is read while the request is built.
     */
    public void Send() {
        RestRequest request = RestController.getRestRequest("send_msg_to_user");
        request.addValue("token", Token.getToken());
        request.addValue("id_user_dest", String.valueOf(dest.getId()));
        request.addValue("msg", msg);
        if (post != null)
            request.addValue("id_post", String.valueOf(post.getId()));

        RestController.executePostRequestWithParams(request, new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject response, boolean error) {
                // The default text covers a transport error, a null reply and any JSON exception.
                // Only a reply whose "send" is false and that carries "error" replaces it.
                String errorMsg = context.getString(R.string.msg_send_error);
                if (!error && response != null) {
                    try {
                        // {"send":true} reports success, and the return skips the failure call.
                        // {"send":false,"error":"x"} reports "x". {"send":false} with no error
                        // makes getString throw, so the default text is kept.
                        if (response.getBoolean("send")) {
                            callback.OnMsgResult(true, null);
                            return;
                        }
                        errorMsg = response.getString("error");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every path except success, so each reply gives exactly one callback
                // call.
                callback.OnMsgResult(false, errorMsg);
            }
        });
    }
}
