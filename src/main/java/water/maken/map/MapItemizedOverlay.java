/*
 * Holds drawing state for a map overlay: a triangle path, rectangle coordinates, rectangle and
 * text paints, a screen point and a text width. The constructor stores the context and text size
 * and turns drawCustomCanvas on.
 */
package water.maken.map;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public class MapItemizedOverlay{
    private Path triangle_path;
    private float[] rectangle_coords;
    private Paint rectangle_paint;
    private Paint text_paint;
    private boolean drawCustomCanvas;
    private Point ptScreenCoord;
    private Context context;
    private int text_width;
    private int mTextSize;

    public MapItemizedOverlay(Drawable marker, Context context, int text_size){
        super();
        this.mTextSize = text_size;
        this.drawCustomCanvas = true;
        this.context = context;

    }
}
