/*
 * Dialog for writing a private message to another user, showing that user's avatar and name.
 * Sending hands the text, the recipient and the optional post set through setPost to
 * SendMsgToUserTask. The task reports back through OnMsgResult, which either shows the error
 * inline or closes the dialog and confirms the send in an alert.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import water.maken.intefaces.ISendMsgResult;
import water.maken.model.Post;
import water.maken.model.User;
import water.maken.task.SendMsgToUserTask;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;

public class DialogMsgToUser extends Dialog implements View.OnClickListener, ISendMsgResult {


    private Activity context;
    private Post post;
    private User user_dest;
    private LinearLayout loadingLayout;
    private LinearLayout buttonLayout;

    public DialogMsgToUser(Activity context, User u) {
        super(context);
        this.context = context;
        this.user_dest = u;
        setContentView(R.layout.write_to_user);

        setTitle(String.format("%s %s",context.getString(R.string.write_to),u.getUsername()));
        Button b = (Button) findViewById(R.id.button_send_msg_ko);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button_send_msg_ok);
        b.setOnClickListener(this);
        loadingLayout = (LinearLayout)findViewById(R.id.loading_layout);
        buttonLayout = (LinearLayout)findViewById(R.id.button_layout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        ((EditText)findViewById(R.id.et_write_msg_to_user)).setHint(
                String.format(context.getString(R.string.write_msg_to_user_hint),u.getUsername()));
        ((SimpleDraweeView) findViewById(R.id.post_author_image)).setImageURI(u.getImageUrl(true));
        ((TextView) findViewById(R.id.tv_post_author)).setText(u.getUsername());
    }

    /**
     * This must be called before sending for the post to go with the message; otherwise the task
     * receives null.
     */
    public void setPost(Post p){
        this.post = p;
    }

    @Override
    public void onClick(View v) {

        // Only the OK button sends; any other click closes the dialog.
        if(v.getId()==R.id.button_send_msg_ok) {
            String msg = ((EditText) findViewById(R.id.et_write_msg_to_user)).getText().toString();
            // A whitespace-only message is refused with a toast, and nothing is sent.
            if(msg.trim().length()==0){
                Toast.makeText(context,context.getString(R.string.no_empty_msg),Toast.LENGTH_LONG).show();
                return;
            }
            ((TextView)findViewById(R.id.tv_error)).setText("");
            // Hides the buttons behind the loading layout until OnMsgResult, so a second send
            // cannot start.
            loadingLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);

            new SendMsgToUserTask(context,user_dest,msg,this,this.post).Send();

        }else{
            dismiss();
        }
        // The keyboard is closed after either button.
        Tools.closeKeyboard(this.context);

    }

    @Override
    public void OnMsgResult(boolean success,String msg) {
        loadingLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);

        if(!success){
            ((TextView)findViewById(R.id.tv_error)).setText(StringUtils.fromHtml(msg));
            ((TextView)findViewById(R.id.tv_error)).setVisibility(View.VISIBLE);
        }else {
            DialogMsgToUser.this.dismiss();
            String finalmsg = String.format("%s %s", context.getString(R.string.msg_sent_ok_description),user_dest.getUsername());
            ((EditText)findViewById(R.id.et_write_msg_to_user)).setText("");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.ok_msg_sent);
            builder.setMessage(finalmsg);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }
}
