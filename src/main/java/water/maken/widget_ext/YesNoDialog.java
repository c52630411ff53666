/*
 * Builds AlertDialog builders with a yes button, an optional no button and a message parsed as
 * HTML, forwarding clicks to an onDismissDialog callback. All overloads resolve string resources,
 * default yes and no labels and the info icon, then delegate to the seven-argument buildDialog.
 * Builders are returned unshown, so callers can attach a custom layout with AddCustomLayout before
 * creating and showing the dialog.
 */
package water.maken.widget_ext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import water.maken.emozioni.R;
import water.maken.tools.StringUtils;

public class YesNoDialog {
    /**
     * The private constructor means the class is used only through its static builders.
     */
    private YesNoDialog() {

    }

    /**
     * A null listener is allowed; the buttons then only close the dialog, as AlertDialog buttons
     * do by default. A null no label leaves out the negative button.
     */
    public static AlertDialog.Builder buildDialog(
            Context mContext,
            String title,
            String message,
            final onDismissDialog listener,
            String yes,
            String no,
            int icon) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(StringUtils.fromHtml(message));
        alertDialogBuilder.setIcon(icon);
        alertDialogBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onYes(dialog);
            }
        });
        if (no != null)
            alertDialogBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNo(dialog);
                }
            });
        return alertDialogBuilder;
    }

    /**
     * Inflating with a null parent means the layout_ attributes on the layout's root are ignored.
     * The returned view lets callers find and fill its children.
     */
    public static View AddCustomLayout(AlertDialog.Builder builder, LayoutInflater inflater, int layout_id) {
        View view = inflater.inflate(layout_id, null);
        builder.setView(view);
        return view;
    }

    public static AlertDialog.Builder buildDialog(Context mContext,
                                                  String title,
                                                  String message,
                                                  final onDismissDialog listener) {
        return buildDialog(mContext, title, message, listener, mContext.getString(R.string.yes), mContext.getString(R.string.no), android.R.drawable.ic_menu_info_details);
    }

    /**
     * Passes null as the no label, so the dialog has only a positive button.
     */
    public static AlertDialog.Builder buildDialogOnlyYes(Context mContext,
                                                         String title,
                                                         String message,
                                                         String yes,
                                                         int icon,
                                                         final onDismissDialog listener) {
        return buildDialog(mContext, title, message, listener, yes, null, icon);
    }

    /**
     * This overload shows a no button whenever no is non-null. It differs from the general
     * buildDialog only in argument order.
     */
    public static AlertDialog.Builder buildDialogOnlyYes(Context mContext,
                                                         String title,
                                                         String message,
                                                         String yes,
                                                         String no,
                                                         int icon,
                                                         final onDismissDialog listener) {
        return buildDialog(mContext, title, message, listener, yes, no, icon);
    }

    /**
     * title and message are string resource ids resolved through the context. The yes and no
     * labels fall back to R.string.yes and R.string.no.
     */
    public static AlertDialog.Builder buildDialog(Context mContext,
                                                  int title,
                                                  int message,
                                                  final onDismissDialog listener) {
        return buildDialog(mContext, mContext.getString(title), mContext.getString(message), listener);
    }

    public static AlertDialog.Builder buildDialog(Context mContext,
                                                  int title,
                                                  int message,
                                                  int yes,
                                                  int no,
                                                  final onDismissDialog listener) {
        return buildDialog(mContext, mContext.getString(title), mContext.getString(message), listener, mContext.getString(yes), mContext.getString(no), android.R.drawable.ic_menu_info_details);
    }

    public static AlertDialog.Builder buildDialog(Context mContext,
                                                  String title,
                                                  String message,
                                                  final onDismissDialog listener, int icon) {
        return buildDialog(mContext, title, message, listener, mContext.getString(R.string.yes), mContext.getString(R.string.no), icon);
    }

    /**
     * onYes must be supplied. onNo defaults to dismissing the dialog, and it is only reached when
     * a no button was added.
     */
    public static abstract class onDismissDialog {
        public abstract void onYes(DialogInterface dialog);

        public void onNo(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

}
