/*
 * Shows an image content item. onContentCreate inflates the layout, downloads the bitmap from the
 * content source with BitmapDownloadTask, and shows a progress view while the download runs.
 * Tapping the image traces a conversion and opens the content URL through an app chooser. The
 * click listener captures the adv and content, so openContentUrl always uses the values passed at
 * creation.
 */
package com.zenvebex.proximity.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.remote.task.BitmapDownloadTask;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;

/**
 * Activity for image content
 *
 */
public class ImageActivity extends ContentActivity {

    //region [Fields]

    /**
     * The ImageView
     */
    private ImageView imageView;

    /**
     * The ProgressBar
     */
    private View progressBar;

    //endregion

    //region [ContentActivity methods]

    @Override
    protected void onContentCreate(@NonNull final Adv adv, @NonNull final Content content, Bundle savedInstanceState) {
        setContentView(R.layout.com_zenvebex_activity_image);

        // Set before the download starts, because the completion callback writes the bitmap into
        // this field.
        this.imageView = (ImageView) findViewById(R.id.com_zenvebex_activity_image_imageview);
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageActivity.this.openContentUrl(adv, content);
            }
        });

        // Kept as a field because both download callbacks change its visibility after this method
        // returns.
        this.progressBar = findViewById(R.id.com_zenvebex_activity_image_progressbar);

        // onDownloadStart shows the progress view and onDownloadComplete hides it. A null bitmap
        // leaves the image empty, but the progress view is still hidden.
        new BitmapDownloadTask(new BitmapDownloadTask.DownloadTaskListener() {
            @Override
            public void onDownloadStart() {
                ImageActivity.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDownloadComplete(Bitmap bitmap) {
                ImageActivity.this.progressBar.setVisibility(View.GONE);

                if (bitmap != null) {
                    ImageActivity.this.imageView.setImageBitmap(bitmap);
                }
            }
        }).execute(content.getSource());

    }

    //endregion

    //region [Private methods]

    /**
     * Opens the URL of the content
     *
     * @param adv
     * @param content
     */
    private void openContentUrl(Adv adv, Content content) {
        // A null or empty URL makes the tap do nothing, and no conversion is traced.
        String url = content.getUrl();
        if (!TextUtils.isEmpty(url)) {
            // tracks conversion event
            Factory.getTracesManager(this).traceAdvConversion(adv, content);

            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A chooser with a null title lets the user pick which app opens the URL.
            Intent chooserIntent = Intent.createChooser(activityIntent, null);
            startActivity(chooserIntent);
        }
    }

    //endregion
}
