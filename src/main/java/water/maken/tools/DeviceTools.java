package water.maken.tools;

import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;

import water.maken.EmozioniApplication;
import water.maken.emozioni.R;
import water.maken.widget_ext.YesNoDialog;

/**
 * Device and installed-app facts: screen size, device id, app version.
 */
public class DeviceTools {

    private static final String LAST_VERSION_KEY = "last_app_version_code";

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getScreenSizeInPixel() {
        DisplayMetrics dm = EmozioniApplication.getContext().getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * The ANDROID_ID of the device, sent to the server to obtain the token.
     */
    public static String GetDeviceID(Context context) {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }

    /**
     * versionName of the app, "" if the package can't be read.
     */
    public static String AppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    /**
     * Remembers the installed versionCode and, when it grew since the last start, tells the user
     * that a new version is installed. The first start only stores it.
     */
    public static void checkNewVersionAvailable(Context context, FragmentManager fm) {
        PackageInfo info = getPackageInfo(context);
        if (info == null)
            return;
        Settings s = Settings.getIstance();
        int last = s.getInt(LAST_VERSION_KEY, -1);
        s.setInt(LAST_VERSION_KEY, info.versionCode);
        if (last != -1 && info.versionCode > last)
            YesNoDialog.buildDialogOnlyYes(context, context.getString(R.string.app_name),
                    String.format("Nuova versione <b>%s</b> installata.", info.versionName),
                    context.getString(R.string.ok), android.R.drawable.ic_dialog_info, null).show();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
