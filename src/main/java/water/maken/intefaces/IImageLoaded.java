/*
 * Callback delivering one loaded Bitmap to the caller.
 */
package water.maken.intefaces;

import android.graphics.Bitmap;

public interface IImageLoaded {
    void ImageLoaded(Bitmap b);
}
