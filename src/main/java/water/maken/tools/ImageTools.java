package water.maken.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import water.maken.constats.Constats;
import water.maken.enums.EImageSource;

/**
 * Image files and sources: the app's image directory, picking a picture, loading remote images.
 */
public class ImageTools {

    /**
     * Creates Constats.EMOZIONI_TEMP_IMAGE_PATH; false if it already existed or can't be made.
     */
    public static boolean createImageDirectory() {
        return new File(Constats.EMOZIONI_TEMP_IMAGE_PATH).mkdirs();
    }

    /**
     * Fresco loads the url in the background; a null url clears the view.
     */
    public static void DownloadImageAsync(String url, SimpleDraweeView view) {
        view.setImageURI(url);
    }

    /**
     * Downloads and decodes an image on the calling thread (not the UI thread). With asIcon it is
     * scaled to the notification large-icon size. Null on any failure.
     */
    public static Bitmap LoadImageSync(Context context, String url, boolean asIcon) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null || !asIcon)
                return bitmap;
            Resources res = context.getResources();
            return Bitmap.createScaledBitmap(bitmap, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * File path of a picked image (file, document or media uri), or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String path = RealPathUtil.getRealPathFromURI_API19(context, uri);
                return TextUtils.isEmpty(path) ? null : path;
            }
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts the camera or the gallery; the result comes back to onActivityResult with the
     * source as request code (EImageSource: 5 camera, bitmap in the "data" extra; 6 gallery, uri).
     */
    public static void openImageSourceChooser(Activity activity, int source) {
        if (source == EImageSource.CAMERA)
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), EImageSource.CAMERA);
        else
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), EImageSource.GALLERY);
    }
}
