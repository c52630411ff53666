/*
 * Builds Snackbars with white text and a background colour for error, success or neutral messages;
 * the caller must still call show on the returned bar.
 */
package water.maken.tools;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;

public class SnackBarUtils {

    public static Snackbar getErrorSnackBar(View contentView, String text, int duration)
    {
        Snackbar sb = Snackbar.make(contentView, text, duration);
        View sbView = sb.getView();
        // The colour is read through the application context, so no Context has to be passed in.
        sbView.setBackgroundColor(ContextCompat.getColor(EmozioniApplication.getContext(), R.color.ko_sb));
        // R.id.snackbar_text is the design support library's id for the message TextView inside
        // the Snackbar layout.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        return sb;
    }

    public static Snackbar getOkSnackBar(View contentView, String text, int duration)
    {
        Snackbar sb = Snackbar.make(contentView, text, duration);
        View sbView = sb.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(EmozioniApplication.getContext(), R.color.ok));
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        return sb;
    }

    public static Snackbar getNeutralSnackBar(View contentView, String text, int duration)
    {
        // Neutral keeps the library's default background and changes only the text colour.
        Snackbar sb = Snackbar.make(contentView, text, duration);
        View sbView = sb.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        return sb;
    }
}
