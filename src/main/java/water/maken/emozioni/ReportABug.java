/*
 * Shows a dialog that sends a free-text message and an email to the "report_a_bug" endpoint. The
 * constructor fills the email from the stored user and, when an error text is passed, pre-fills
 * the message with a notice followed by that error. OK sends a non-blank message prefixed with the
 * app version; either button dismisses the dialog, except OK with a blank message. Toasts report
 * sending and the reply.
 */
package water.maken.emozioni;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.model.User;
import water.maken.tools.DeviceTools;

public class ReportABug extends Dialog implements android.view.View.OnClickListener {

    /**
     * Written only in onClick, from the text fields' contents.
     */
    private String email, msg;
    private Context context;
    private EditText et_email, et_msg;

    public ReportABug(Context context, String error) {
        super(context);
        this.context = context;
        setContentView(R.layout.report_bug);
        setTitle(R.string.write_us);
        Button b = (Button) findViewById(R.id.button_report_a_bug_ko);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button_report_a_bug_ok);
        b.setOnClickListener(this);
        et_email = (EditText) findViewById(R.id.editText_report_a_bug_email);
        et_msg = (EditText) findViewById(R.id.editText_report_a_bug);

        // With no stored user the email field starts empty for the user to fill in.
        User u = User.LoadUserInSharedSettings();
        if (u != null)
            et_email.setText(u.getUserEmail());

        // When error is null the message field starts empty.
        if (error != null) {

            String msg = "OPS!" +
                         "Abbiamo riscontrato un problema. Se scegli Invio invierai il messaggio di errore " +
                         "allo sviluppatore\n\nERRORE:\n" + error;

            et_msg = (EditText) findViewById(R.id.editText_report_a_bug);
            et_msg.setText(msg);
        }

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
     * A message that is empty or only whitespace sends nothing and leaves the dialog open.
     * Otherwise the text becomes "APP VERSION: <version>", two CRLFs, then the message. The dialog
     * closes without waiting for the reply, and the toasts use the outer context so they still
     * appear afterwards.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.button_report_a_bug_ok) {
            //prendo i dati dalle edit text
            email = et_email.getText().toString();
            msg = et_msg.getText().toString();
            if (msg.trim().length() > 0) {

                msg = "APP VERSION: " + DeviceTools.AppVersion(context) + "\r\n\r\n" + msg;

                RestRequest req = RestController.getRestRequest("report_a_bug");
                req.addValue("email", email);
                req.addValue("msg", msg);
                Toast.makeText(context, R.string.msg_sending, Toast.LENGTH_SHORT).show();

                RestController.executePostRequestWithParams(req, new IRestRequestListener() {
                    @Override
                    public void onPostExecute(JSONObject result, boolean isHTTPError) {
                        Toast.makeText(context, R.string.msg_sent_ok, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPreExecute(JSONObject i) {
                    }
                });

                dismiss();
            }
        } else {
            dismiss();
        }
    }
}
