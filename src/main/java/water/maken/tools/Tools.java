package water.maken.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Set;

import water.maken.constats.Constats;
import water.maken.emozioni.R;
import water.maken.enums.SectionType;
import water.maken.model.Token;
import water.maken.widget_ext.YesNoDialog;

/**
 * Static helpers: post-list URLs, files and bitmaps, keyboard, screen and small start-up tasks.
 */
public class Tools {

    private static final String VOTE_APP_COUNTER = "vote_app_counter";
    private static final String VOTE_APP_DONE = "vote_app_done";
    /**
     * The vote dialog shows on every tenth successful start until the user accepts.
     */
    private static final int VOTE_APP_FREQ = 10;

    /**
     * Builds the absolute GET url of a post-list page (getLastPost.php and the like) under
     * Constats.EMOZIONI_JSON. The search text is url-encoded; a null search or token is sent empty.
     */
    public static String getUrl(String phpPage, String search, SectionType type, int content_type, int offset, int id_user) {
        return String.format(Locale.US, "%s%s?section=%d&content_type=%d&from=%d&slice=%d&id_user=%d&search=%s&token=%s&api_v=%d",
                Constats.EMOZIONI_JSON, phpPage, type.getId(), content_type, offset, Constats.POSTS_SLICE, id_user,
                encode(search), encode(Token.getToken()), Constats.CURRENT_API_V);
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Upgrades data kept by older versions: a user position saved as int microdegrees moves to
     * the v2 string keys that User.StoreUserInSharedSettings writes.
     */
    public static void applyPatches() {
        Settings s = Settings.getIstance();
        int lat = s.getInt("user_latitude", -1);
        int lon = s.getInt("user_longitude", -1);
        if (s.getString("user_latitude_v2", null) != null || lat == -1 || lon == -1)
            return;
        s.setString("user_latitude_v2", String.valueOf(lat / 1e6));
        s.setString("user_longitude_v2", String.valueOf(lon / 1e6));
    }

    /**
     * Counts the starts and every VOTE_APP_FREQ of them asks for a vote on the store. "Yes" opens
     * the store page and stops the requests.
     */
    public static void showVoteForAppDialog(final Context context) {
        final Settings s = Settings.getIstance();
        if (s.getBoolean(VOTE_APP_DONE, false))
            return;
        int starts = s.getInt(VOTE_APP_COUNTER, 0) + 1;
        s.setInt(VOTE_APP_COUNTER, starts);
        if (starts % VOTE_APP_FREQ != 0)
            return;
        YesNoDialog.buildDialog(context, context.getString(R.string.app_name),
                "Ti piace l'applicazione? Lascia un voto sul Play Store!",
                new YesNoDialog.onDismissDialog() {
                    @Override
                    public void onYes(DialogInterface dialog) {
                        s.setBoolean(VOTE_APP_DONE, true);
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        return uri.getQueryParameterNames();
    }

    /**
     * The page opens in the Facebook app when it is installed, in the browser otherwise.
     */
    public static String getFacebookPageURL(Context context, String url) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return "fb://facewebmodal/f?href=" + url;
        } catch (PackageManager.NameNotFoundException e) {
            return url;
        }
    }

    public static void closeKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Half-up rounding to the given decimals: round(45.1234567, 6) = 45.123457.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean DeleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Decodes a file scaled down to about the screen size.
     */
    public static Bitmap LoadBitmapImageRiduceMemory(Context context, String path) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return LoadBitmapImageRiduceMemory(path, dm.widthPixels, dm.heightPixels);
    }

    /**
     * Decodes a file with the largest power-of-two subsampling that still leaves it at least
     * width x height, so the result can be larger than asked. Null if it can't be decoded.
     */
    public static Bitmap LoadBitmapImageRiduceMemory(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean SaveBitmapImage(Bitmap bitmap, String path) {
        return SaveBitmapImage(bitmap, path, 100);
    }

    /**
     * PNG when the path ends in .png, JPEG otherwise.
     */
    public static boolean SaveBitmapImage(Bitmap bitmap, String path, int quality) {
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves a JPEG named after the title into Constats.EMOZIONI_GALLERY_DIR and has the media
     * scanner add it to the gallery.
     */
    public static boolean SaveImageInGallery(Context context, Bitmap bitmap, String title) {
        File dir = new File(Constats.EMOZIONI_GALLERY_DIR);
        dir.mkdirs();
        String path = new File(dir, String.valueOf(title).replaceAll("\\W+", "_") + "_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        if (!SaveBitmapImage(bitmap, path, 100))
            return false;
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        return true;
    }

    /**
     * Scales the bitmap, keeping its proportions, to fit within newWidth x newHeight.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        float scale = Math.min((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Clockwise rotation by the given degrees.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * {height, width} in pixels.
     */
    public static int[] getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.heightPixels, dm.widthPixels};
    }

    public static int getSreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
