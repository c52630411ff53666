/*
 * Asks whether to open an author's profile, showing the name inside a formatted prompt and the
 * profile picture loaded from its URL. Both buttons share one click handler: confirming starts
 * ViewUserActivity with the user id as the "idUser" extra, and either button then closes the
 * dialog.
 */
package water.maken.emozioni;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Dialog per la visualizzazione del profilo di un autore
 *
 */

public class DialogViewProfile extends Dialog implements View.OnClickListener {

    /**
     * Kept for building the Intent and starting the activity from the click handler.
     */
    private Context context;
    private int id_user;

    /**
     * @param context    context
     * @param user_name  username
     * @param img_url    url dell'immagine del profilo
     * @param id_profile id dell'utente
     */
    public DialogViewProfile(Context context, String user_name, String img_url, int id_profile) {
        super(context);
        this.context = context;
        this.id_user = id_profile;
        setContentView(R.layout.dialog_view_profile);
        setTitle(R.string.view_profile);

        ((TextView) findViewById(R.id.tv_dialog)).setText(String.format(getContext().getString(R.string.ask_view_profile), user_name));
        ((SimpleDraweeView) findViewById(R.id.profile_image)).setImageURI(img_url);
        ((Button) findViewById(R.id.but_ok_view_profile)).setOnClickListener(this);
        ((Button) findViewById(R.id.but_ko_view_profile)).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Any other click, including the cancel button, only closes the dialog.
        if (v.getId() == R.id.but_ok_view_profile) {
            Intent intent = new Intent(context, ViewUserActivity.class);
            intent.putExtra("idUser", id_user);
            context.startActivity(intent);
        }
        DialogViewProfile.this.dismiss();
    }
}
