/*
 * A Fresco drawee view that loads a post image from a URI. Once the final image is set, it can
 * fetch the decoded image a second time through the image pipeline, write its bitmap to a path and
 * report the outcome to an ISaveImage listener. Every download overload ends in the five-argument
 * version, which builds a new controller whose listener does this work. For videos nothing is
 * written: the listener is told of success with no path, and the play icon and duration label
 * given through setPlay_video and setTv_video_duration are shown. Those two views are only toggled
 * if they are set before the image finishes loading.
 */
package water.maken.widget_ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import water.maken.intefaces.ISaveImage;
import water.maken.tools.Tools;

public class ImageViewPost extends SimpleDraweeView {
    private boolean is_video;
    private boolean save_image;
    /**
     * Holds the reference from the most recent decoded fetch made for saving, closed once used.
     */
    CloseableReference imageReference;
    private TextView tv_video_duration;

    public TextView getTv_video_duration() {
        return tv_video_duration;
    }

    public void setTv_video_duration(TextView tv_video_duration) {
        this.tv_video_duration = tv_video_duration;
    }

    private ImageView play_video;

    public ImageViewPost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor adds a progress bar to the hierarchy; views inflated from XML go
     * through the other constructors and get none.
     */
    public ImageViewPost(Context context) {
        super(context);
        GenericDraweeHierarchy hierarchy = getHierarchy();
        hierarchy.setProgressBarImage(new ProgressBarDrawable());
    }

    public ImageViewPost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void startDownload() {
        this.setVisibility(GONE);
    }

    public void download(String uri, boolean is_video) {
        download(uri, is_video, null, null, null);
    }

    public void download(String uri, boolean is_video, final Context ctx) {
        download(uri, is_video, ctx, null, null);
    }

    public void download(final String uri, boolean is_video, final Context ctx, final ISaveImage save_image_listner) {
        download(uri, is_video, ctx, save_image_listner, null);
    }

    /**
     * Saving runs only when both ctx and save_image_listner are non-null. The shorter overloads
     * pass null for the missing ones, so they only display the image.
     */
    public void download(final String uri, boolean is_video, final Context ctx, final ISaveImage save_image_listner, final String image_save_path) {
        this.is_video = is_video;
        // startDownload hides the view and the next line shows it again, so the view is visible
        // when loading starts. The play icon stays hidden until the image arrives.
        startDownload();
        this.setVisibility(VISIBLE);
        if (play_video != null)
            play_video.setVisibility(GONE);
        ControllerListener listner = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                // A null ImageInfo leaves nothing to act on, so neither saving nor the video
                // overlays happen.
                if (imageInfo == null) {
                    return;
                }

                if (save_image_listner != null && ctx != null) {
                    // A separate pipeline fetch of the same URI gives a bitmap reference that this
                    // code can read and then close, apart from the image the drawee itself holds.
                    ImageRequest imageRequest = ImageRequest.fromUri(uri);
                    DataSource<CloseableReference<CloseableImage>>
                            dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, ctx);
                    // With CallerThreadExecutor the callbacks run on whichever thread delivers the
                    // result, so ImageSaved may be called off the main thread.
                    dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                                             @Override
                                             public void onNewResultImpl(@Nullable DataSource<CloseableReference<CloseableImage>> dataSource) {
                                                 // Intermediate results are skipped; only the
                                                 // finished result is read.
                                                 if (!dataSource.isFinished()) {
                                                     return;
                                                 }
                                                 imageReference = dataSource.getResult();
                                                 final CloseableImage image = (CloseableImage) imageReference.get();
                                                 // Non-bitmap images are reported as not saved.
                                                 if (image instanceof CloseableBitmap) {
                                                     // is_video here is the value passed to this download
                                                     // call, captured by the listener.
                                                     if (is_video)
                                                         save_image_listner.ImageSaved(true, null);
                                                     else {
                                                         Bitmap bt = ((CloseableBitmap) image).getUnderlyingBitmap();
                                                         boolean result = false;
                                                         // A missing underlying bitmap is reported as a
                                                         // failed save with the given path.
                                                         if (bt != null) {
                                                             result = Tools.SaveBitmapImage(bt, image_save_path);
                                                         }
                                                         save_image_listner.ImageSaved(result, image_save_path);
                                                     }
                                                 } else
                                                     save_image_listner.ImageSaved(false, image_save_path);
                                                 // Closing releases this reference to the decoded
                                                 // image so the pipeline can free it. This runs for
                                                 // every finished result, bitmap or not.
                                                 CloseableReference.closeSafely(imageReference);
                                             }

                                             @Override
                                             public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                                 // On failure the listener is told the image was not saved.
                                                 dataSource.getFailureCause();
                                                 save_image_listner.ImageSaved(false, image_save_path);
                                             }
                                         },
                            CallerThreadExecutor.getInstance());
                }
                // The overlays are shown as soon as any save fetch has been started, not after it
                // completes.
                if (is_video) {
                    if (play_video != null)
                        play_video.setVisibility(VISIBLE);
                    if (tv_video_duration != null)
                        tv_video_duration.setVisibility(VISIBLE);
                }
            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listner)
                .setUri(uri)
                .build();
        // Setting the controller replaces the view's previous one and starts loading the new URI.
        setController(controller);
    }

    /**
     * The saveImage flag is only stored. This overload passes no context or listener, so no save
     * is made.
     */
    public void download(String path, boolean isVideo, boolean saveImage) {
        this.save_image = saveImage;
        download(path, isVideo, null);
    }

    public void setPlay_video(ImageView play_video) {
        this.play_video = play_video;
    }


}
