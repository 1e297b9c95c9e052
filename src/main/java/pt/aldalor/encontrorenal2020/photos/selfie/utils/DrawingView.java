/*
 * Draws nothing but an outlined rectangle from the last setHaveTouch call, scaled from the
 * camera's -1000..1000 area space to this view's size.
 */
package pt.aldalor.encontrorenal2020.photos.selfie.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the focus square over the camera preview where the user touched.
 */
public class DrawingView extends View {
    private boolean haveTouch;
    private Rect touchArea;
    private final Paint paint;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // 2 dp in pixels, for example 4 px at density 2.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows (or, with false, hides) the square of the focus area, given as TakeAPhoto hands it to
     * the camera: from -1000 to 1000 across each side of this view.
     */
    public void setHaveTouch(boolean haveTouch, Rect focusArea) {
        // Only stores the values; the square appears or goes at the next redraw, once invalidate()
        // is called.
        this.haveTouch = haveTouch;
        this.touchArea = focusArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (haveTouch && touchArea != null) {
            // Back from the camera's -1000..1000 space to this view's pixels.
            float width = getWidth();
            float height = getHeight();
            // On a 1080×1920 view, the area (-100, -100, 100, 100) gives left 486, top 864, right
            // 594 and bottom 1056.
            canvas.drawRect((touchArea.left + 1000) * width / 2000, (touchArea.top + 1000) * height / 2000,
                    (touchArea.right + 1000) * width / 2000, (touchArea.bottom + 1000) * height / 2000, paint);
        }
    }
}
