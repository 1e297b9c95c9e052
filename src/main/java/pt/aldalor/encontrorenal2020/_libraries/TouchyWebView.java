/*
 * Hooks WebView touch handling so that each event updates both the parent's interception flag and
 * the optional paging listener.
 */
package pt.aldalor.encontrorenal2020._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that keeps the gestures it is touched with: while a finger is on it the enclosing
 * views may not intercept the touch, and the listener (the pager holding it) is told to stop
 * paging until the finger lifts.
 */
public class TouchyWebView extends WebView {

    public interface ViewPagerListener {
        void setPagingEnabled(boolean enabled);
    }

    /**
     * Optional; when it is null, only the interception flag is changed.
     */
    private ViewPagerListener listener;

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ViewPagerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN, MOVE and pointer changes count as touching; only UP and CANCEL end it.
        boolean touching = event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
        // True stops ancestors such as a pager from taking over a horizontal drag. False, on UP or
        // CANCEL, hands control back.
        requestDisallowInterceptTouchEvent(touching);
        if (listener != null) {
            listener.setPagingEnabled(!touching);
        }
        // The WebView still handles every event, and the return value is its own.
        return super.onTouchEvent(event);
    }
}
