/*
 * A horizontal, centred LinearLayout that throws away and rebuilds its child dots on every redraw.
 * Each adapter page gets one oval View: opaque white at the selected size for the current page,
 * and translucent white at the unselected size for the others. redraw runs when a page is
 * selected, through the listener setViewPager adds, and when a size setter is called. Callers must
 * call it themselves after the adapter's count changes, as SliderLayout does.
 */
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page of the pager it follows; the current page's dot is the selected one.
 */
public class PagerIndicator extends LinearLayout {

    /**
     * Maps to VISIBLE and INVISIBLE only; the hidden row keeps its space in the layout.
     */
    public enum IndicatorVisibility { Visible, Invisible }

    /**
     * DP values are multiplied by the display density; Px values are used as they are.
     */
    public enum Unit { DP, Px }

    private ViewPager mPager;
    private float mSelectedWidth;
    private float mSelectedHeight;
    private float mUnselectedWidth;
    private float mUnselectedHeight;

    public PagerIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Both states start at 6 dp; at density 2 that is 12 px.
        mSelectedWidth = mSelectedHeight = toPx(6, Unit.DP);
        mUnselectedWidth = mUnselectedHeight = toPx(6, Unit.DP);
    }

    public void setDefaultSelectedIndicatorSize(float width, float height, Unit unit) {
        mSelectedWidth = toPx(width, unit);
        mSelectedHeight = toPx(height, unit);
        redraw();
    }

    public void setDefaultUnselectedIndicatorSize(float width, float height, Unit unit) {
        mUnselectedWidth = toPx(width, unit);
        mUnselectedHeight = toPx(height, unit);
        redraw();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    public IndicatorVisibility getIndicatorVisibility() {
        return getVisibility() == VISIBLE ? IndicatorVisibility.Visible : IndicatorVisibility.Invisible;
    }

    /**
     * Each call adds one more listener that is never removed, so calling it twice runs redraw
     * twice per page change.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                redraw();
            }
        });
    }

    /** Rebuilds the dots from the pager's page count and current page. */
    public void redraw() {
        removeAllViews();
        // Without a pager or an adapter, the row stays empty after the views above are removed.
        if (mPager == null || mPager.getAdapter() == null) return;
        int count = mPager.getAdapter().getCount();
        int current = mPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            boolean selected = i == current;
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // An alpha of 136 out of 255 leaves unselected dots a little over half opaque.
            dot.setColor(selected ? Color.WHITE : Color.argb(136, 255, 255, 255));
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(
                    Math.round(selected ? mSelectedWidth : mUnselectedWidth),
                    Math.round(selected ? mSelectedHeight : mUnselectedHeight));
            // The 4-pixel side margins are raw pixels and are not scaled by density.
            params.setMargins(4, 0, 4, 0);
            addView(view, params);
        }
    }

    private float toPx(float size, Unit unit) {
        return unit == Unit.DP
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics())
                : size;
    }
}
