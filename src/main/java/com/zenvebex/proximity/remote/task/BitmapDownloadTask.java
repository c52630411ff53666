package com.zenvebex.proximity.remote.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zenvebex.proximity.util.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Task to download images.
 *
 * @see android.os.AsyncTask
 */
public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Must be non-null. It is called on the main thread before and after the download.
     */
    private DownloadTaskListener listener;

    public BitmapDownloadTask(DownloadTaskListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onDownloadStart();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first URL is used, so execute() with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        return download(params[0]);
    }

    /**
     * Blocking operation to download a picture from an URL.
     *
     * @param url the picture location
     * @return a <code>Bitmap</code> instance, otherwise null
     */
    @Nullable
    public static Bitmap download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Stays null for an empty URL, for any exception, or for data BitmapFactory cannot decode.
        // The caller cannot tell these cases apart.
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            URLConnection ucon = imageUrl.openConnection();
            ucon.setDoInput(true);
            ucon.connect();

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);

            bis.close();
            is.close();
        } catch (Exception e) {
            Logger.e("Cannot download " + url, e);
        }


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        listener.onDownloadComplete(bitmap);
    }

    /**
     * Interface to manage the event results.
     */
    public interface DownloadTaskListener {
        /**
         * Called when the picture starts to download.
         */
        void onDownloadStart();

        /**
         * Called when the picture download is completed.
         *
         * @param bitmap the picture as <code>Bitmap</code>, otherwise null if an error occurred
         */
        void onDownloadComplete(@Nullable Bitmap bitmap);
    }
}
