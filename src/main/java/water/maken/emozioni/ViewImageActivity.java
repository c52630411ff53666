/*
 * Shows one image file full screen in a zoomable TouchImageView and lets the user share it or save
 * it to the gallery. The file path and a title arrive as the "image" and "title" extras. loadImage
 * decodes the file on a background thread into imageLoaded, which both the display step and
 * saveImage then read.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import water.maken.tools.Tools;
import water.maken.widget_ext.LoadingView;
import water.maken.widget_ext.TouchImageView;

public class ViewImageActivity extends Activity {

    protected Bitmap imageLoaded;
    protected String imagePath;
    protected String imageTitle;
    private TouchImageView snoop;
    private LoadingView loadingView;
    private RelativeLayout root_view;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image);
        imageTitle = getIntent().getStringExtra("title");
        imagePath = getIntent().getStringExtra("image");
        root_view = (RelativeLayout) findViewById(R.id.root_view);
        loadingView = new LoadingView(this);
        loadingView.addViewHS(findViewById(R.id.snoop));
        loadingView.addViewHS(findViewById(R.id.share_toolbar));
        snoop = (TouchImageView) findViewById(R.id.snoop);
        loadImage();
    }

    private void loadImage() {
        final ViewImageActivity context = this;
        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                loadingView.ShowLoading();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Decoding runs off the main thread; the result is passed on through the
                // imageLoaded field rather than through the task's return value, which is always
                // null.
                imageLoaded = Tools.LoadBitmapImageRiduceMemory(context, imagePath);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // The loading view is hidden only when a bitmap came back; otherwise the error
                // takes its place.
                if (imageLoaded != null) {
                    snoop.setImageBitmap(imageLoaded);
                    loadingView.HideLoading();
                } else loadingView.ShowRetry(getString(R.string.cant_load_image));
            }
        }.execute();

    }

    public void shareImage(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpg");
        try {
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            startActivity(Intent.createChooser(share, "Condividi Immagine"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving needs a decoded bitmap; before the load finishes, or after it failed, only the
     * failure snackbar is shown.
     */
    public void saveImage(View view) {
        if (imageLoaded != null) {
            Snackbar snackbar;
            if (Tools.SaveImageInGallery(this, imageLoaded, imageTitle))
                snackbar = Snackbar.make(root_view, R.string.ok_save_image, Snackbar.LENGTH_LONG);
            else
                snackbar = Snackbar.make(root_view, R.string.cant_save_image, Snackbar.LENGTH_LONG);
            // The message text of the save result is set to white; the fallback snackbar in the
            // else branch keeps its default colour.
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else Snackbar.make(root_view, R.string.cant_save_image, Snackbar.LENGTH_LONG).show();
    }
}
