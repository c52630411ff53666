/*
 * Dialog that lets the user choose the camera or the gallery as an image source, reports the
 * choice through IChooseImageSource, and then closes. Choosing the camera first needs the CAMERA
 * permission; without it the dialog requests the permission and stays open without reporting
 * anything.
 */
package water.maken.emozioni;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import water.maken.enums.EImageSource;
import water.maken.intefaces.IChooseImageSource;
import water.maken.tools.Permissions;

public class DialogFromCameraOrGallery extends Dialog implements View.OnClickListener {

    private IChooseImageSource callback;
    private Activity context;
    /**
     * The request code given to requestPermission, so the activity can recognize the permission
     * result.
     */
    private static final int CAMERA_REQUEST = 151;


    public DialogFromCameraOrGallery(Activity context, IChooseImageSource c) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_choose_image);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        setTitle(R.string.select_image_source);

        this.callback = c;
        LinearLayout camera = (LinearLayout) findViewById(R.id.img_camera);
        LinearLayout gallery = (LinearLayout) findViewById(R.id.img_gallery);
        // One listener serves four views, the icon and the label of each option.
        LinearLayout.OnClickListener listener = DialogFromCameraOrGallery.this;

        camera.setOnClickListener(listener);
        gallery.setOnClickListener(listener);
        findViewById(R.id.tv_camera).setOnClickListener(listener);
        findViewById(R.id.tv_gallery).setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        // image source ids: 5 = camera, 6 = gallery
        int srcId = EImageSource.GALLERY;
        switch (v.getId()) {
            // Unknown ids fall through to the gallery case.
            default:
            case R.id.img_gallery:
            case R.id.tv_gallery:
                break;
            case R.id.img_camera:
            case R.id.tv_camera:
                // Returns without calling back or dismissing, so the user has to tap the camera
                // again once the permission is granted.
                if (!Permissions.checkPermission(new String[]{Manifest.permission.CAMERA}, context)) {

                    Permissions.requestPermission(new String[]{Manifest.permission.CAMERA}, context, CAMERA_REQUEST);
                    return;
                }
                srcId = EImageSource.CAMERA;
                break;
        }
        callback.onImageSourceSelected(srcId);
        dismiss();
    }
}
