/*
 * Callback delivering a downloaded Bitmap together with its target ImageView.
 */
package water.maken.intefaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IImageDownloaded {
    void ImageDownloaded(Bitmap bitmap, ImageView view);
}
