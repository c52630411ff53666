/*
 * Keeps a long-tap flag, false from construction until HandleLongTap sets it, and a fixed
 * LONGPRESS_THRESHOLD of 500; onTouchEvent returns true for every event.
 */
package water.maken.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EmozioniMapView {
    static final long LONGPRESS_THRESHOLD = 500;
    private boolean handle_long_tap;

    public EmozioniMapView(Context ctx, AttributeSet attr) {
        handle_long_tap = false;
    }

    public void HandleLongTap(){
        handle_long_tap = true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!handle_long_tap){
            event.getAction();
        }
    return true;
    }
}
