/*
 * A SurfaceView that always measures itself as a square, and whose touch handler turns the finger
 * lifting into a focus rectangle for the TakeAPhoto listener. The listener, drawing view and
 * camera all arrive through setters, and taps do nothing until both listener and camera are set.
 * The drawing view must be set before the first tap that passes that check, because the delayed
 * clearing uses it directly.
 */
package pt.aldalor.encontrorenal2020.photos.selfie.utils;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import pt.aldalor.encontrorenal2020.photos.selfie.TakeAPhoto;

/**
 * The camera preview surface, kept square. A tap asks the camera to focus there, through the
 * listener's touchFocus, and the focus square shows on the drawing view for a while.
 */
public class SquareCameraPreview extends SurfaceView {
    /** Half the side of the focus area around a tap, in dp. */
    private static final int FOCUS_AREA_HALF_SIDE = 50;
    /**
     * Milliseconds before the focus square is cleared from the drawing view.
     */
    private static final long FOCUS_SQUARE_TIME = 1500;

    private TakeAPhoto listener;
    private DrawingView drawingView;
    private Camera camera;

    public SquareCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The screen told of taps, or null while taps must not focus.
     */
    public void setListener(TakeAPhoto listener) {
        this.listener = listener;
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    /**
     * The camera shown, or null when none is open.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height gives no usable bound, so the width alone sets the side; otherwise
        // the smaller side wins. For example, 1080 by 1920 at most gives a 1080 by 1080 square.
        int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && camera != null) {
            // A square around the tap, kept inside this view.
            int half = Math.round(FOCUS_AREA_HALF_SIDE * getResources().getDisplayMetrics().density);
            // The centre is clamped so the square never leaves the view. At density 3, half is
            // 150: a tap at x 40 on a view 1080 wide moves to 150, giving 0 to 300, and a tap at
            // 1070 moves to 930, giving 780 to 1080.
            int x = Math.max(half, Math.min(getWidth() - half, (int) event.getX()));
            int y = Math.max(half, Math.min(getHeight() - half, (int) event.getY()));
            listener.touchFocus(new Rect(x - half, y - half, x + half, y + half));
            // Each tap posts its own clearing and none cancels an earlier one, so a quick second
            // tap can have its square cleared by the first tap's timer.
            drawingView.postDelayed(() -> {
                drawingView.setHaveTouch(false, null);
                drawingView.invalidate();
            }, FOCUS_SQUARE_TIME);
        }
        // Every event is consumed, including ACTION_DOWN. Without that, the platform stops sending
        // the rest of the gesture, and the ACTION_UP that triggers focusing never arrives.
        return true;
    }
}
