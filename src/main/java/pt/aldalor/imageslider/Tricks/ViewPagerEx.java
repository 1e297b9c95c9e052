/*
 * Both touch entry points return false while interactions are off, so the pager neither takes
 * touches from its children nor handles its own, and swiping stops. Calls to setCurrentItem, such
 * as the slider's automatic cycling, still change pages. The nested listener interface mirrors
 * ViewPager's three callbacks, and SliderLayout adapts it.
 */
package pt.aldalor.imageslider.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The slider's pager: a support ViewPager whose swiping can be switched off, with the slider's own
 * page listener type.
 */
public class ViewPagerEx extends ViewPager {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * On by default, so the pager behaves like a plain ViewPager until this is switched off.
     */
    private boolean interactionsEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public void setInteractionsEnabled(boolean enabled) {
        interactionsEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while interactions are off the superclass sees none of these
        // events.
        return interactionsEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here also declines ACTION_DOWN, so the rest of the gesture goes to other
        // views.
        return interactionsEnabled && super.onTouchEvent(ev);
    }
}
