/*
 * One Matrix holds the whole image transform, and scale tracks the zoom relative to the fitted
 * state. Touch events go to a ScaleGestureDetector for pinches. When no pinch is in progress they
 * also go to a GestureDetector for double taps and drags. Both paths edit matrix through zoom or
 * postTranslate, then keepInView corrects the position and shows the result. fitImage resets
 * matrix and scale whenever the bitmap or the view size changes.
 */
package water.maken.widget_ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap to the view and lets the user zoom it with a pinch or a double
 * tap and pan it with a drag. Zoom goes from 1 (fitted) to MAX_SCALE.
 */
public class TouchImageView extends ImageView {

    /**
     * Relative to the fitted size, not to the bitmap's own pixels.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Changed in place; every change ends with setImageMatrix so the view draws it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Must stay in step with matrix: fitImage sets it to 1, and zoom sets it to the clamped
     * product.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw with the image matrix instead of its own scaling.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the previous event, so multiplying it into scale
                // builds up the pinch.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets the detector go on to report scrolls and double taps
                // for this gesture.
                return true;
            }

            // At scale 3 the factor is 1/3, so zoom reaches target 1 and undoes the whole zoom
            // around the tap.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in: back to fitted; fitted: zoom in around the tap.
                zoom(scale > 1f ? 1f / scale : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the distance scrolled since the last call, positive when the
                // finger moves left or up, so they are negated to make the image follow the
                // finger.
                matrix.postTranslate(-dx, -dy);
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Also called from onSizeChanged, because the bitmap or the view size may arrive first.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A two-finger pinch is kept away from the gesture detector so it is not also taken as a
        // drag.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Whole image centred in the view, zoom 1.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        // Before layout the width is 0; onSizeChanged calls this again once the size is known.
        if (d == null || getWidth() == 0 || getHeight() == 0)
            return;
        // CENTER scales uniformly so the whole image fits. A 2000x1000 image in a 1000x1000 view
        // becomes 1000x500, with its top at 250.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        // At scale 3.5 a factor of 1.5 gives 5.25, which is clamped to 4; the matrix then grows by
        // 4/3.5. Pinching below the fitted size stops at 1.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Scaling around the focus keeps the point under the fingers in place.
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        keepInView();
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise leaves no
     * empty border along that side.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        // Maps the image bounds through matrix to find where the image is drawn now.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        // For a 500-wide image at left 100 in a 1000-wide view, the shift is 250 - 100 = 150,
        // which centres it. For a wider image, a left edge at 20 gives -20, and a right edge at
        // 900 gives 100.
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }
}
