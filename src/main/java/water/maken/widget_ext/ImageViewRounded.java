/*
 * An image view that clips its drawing to a rectangle covering the whole view with 4-pixel rounded
 * corners, then lets the normal ImageView drawing run, so the image's corners appear rounded.
 */
package water.maken.widget_ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewRounded extends ImageView {
    public ImageViewRounded(Context context) {
        super(context);
    }

    public ImageViewRounded(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        // The radius is in canvas pixels, not density-independent units.
        float radius = 4.0f;
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // If building or applying the clip throws, the error is ignored and the image is drawn
        // unclipped.
        try {
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }catch(Exception el){}
        super.onDraw(canvas);
    }
}
