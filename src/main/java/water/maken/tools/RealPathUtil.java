/*
 * Resolves a content Uri for an image to its file path by reading the DATA column from MediaStore.
 * getRealPathFromURI picks the query by API level. From API 19 on, a document Uri is split to an
 * image id and looked up among external images; API 18 and below query the given Uri directly.
 */
package water.maken.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {

    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API19(Context context, Uri uri){
        String filePath = "";
        // Requires a document Uri. The part after the first colon becomes the image _ID, so "a:42"
        // queries _ID 42.
        String wholeID = DocumentsContract.getDocumentId(uri);

        // A missing id, fewer than two parts or a null cursor all give null.
        if (wholeID==null)
            return  null;

        String[] splits = wholeID.split(":");

        if (splits.length<2)
            return null;

        String id = splits[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        if (cursor == null)
            return null;

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        // An empty string, not null, means the query matched no row.
        return filePath;
    }


    @SuppressLint("NewApi")
    private static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(
                context,
                contentUri, proj, null, null, null);
        // loadInBackground runs the query on the calling thread and returns the cursor directly,
        // without loader callbacks.
        Cursor cursor = cursorLoader.loadInBackground();

        if(cursor != null){
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst())
                result = cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the DATA column from the first row only; null when the query gives no row.
     */
    private static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri){
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null)
            return null;
        // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks the DATA
        // column.
        int column_index
                = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String result = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    public static String getRealPathFromURI(Context context,Uri uri)
    {
        // API 11 through 18 and API below 11 both use the direct query; only API 19 and above take
        // the document-id path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return getRealPathFromURI_BelowAPI11(context, uri);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return getRealPathFromURI_BelowAPI11(context, uri);
        else
            return getRealPathFromURI_API19(context, uri);
    }

}
