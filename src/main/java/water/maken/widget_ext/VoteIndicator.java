/*
 * A bar that draws a red rectangle across width_percentage of the view's width, then a green one
 * over it sized by the vote on a 0 to 10 scale. For a 200-pixel view at the default 0.8, red spans
 * 160 pixels, and setVote(7) gives 0.7 × 160 = 112 pixels of green.
 */
package water.maken.widget_ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VoteIndicator extends View {
    private float rect_width;
    private Paint paint = new Paint();
    private float vote = 0.0f;
    private float green_width;
    private float width_percentage=0.8f;

    public VoteIndicator(Context context) {
        super(context);
        rect_width = 0.0f;
        green_width = 0.0f;
    }

    public VoteIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect_width = 0.0f;
        green_width = 0.0f;
    }

    public void setVote(float vote) {
        // Votes are not clamped, so a vote of 12 draws green 1.2 times the red width.
        this.vote = vote / 10.0f;
        invalidate();
    }
    public void setVote(float vote,float w_p) {
        this.width_percentage=w_p;
        this.vote = vote / 10.0f;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        rect_width = this.getWidth() * width_percentage;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        // Both bars start at y = -2, above the view's top edge.
        canvas.drawRect(0, -2, rect_width, this.getHeight(), paint);
        paint.setColor(Color.GREEN);
        green_width = vote * rect_width;
        canvas.drawRect(0, -2, green_width, this.getHeight(), paint);
    }
}
