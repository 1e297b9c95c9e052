/*
 * A FrameLayout that stacks, in order, a ViewPagerEx that fills it, a full-size gradient view and
 * a PagerIndicator at the bottom centre, so each later child draws over the earlier ones. Slides
 * live in mSliders, which the private adapter reads; every change to that list is followed by
 * notifyDataSetChanged and an indicator redraw. Auto-cycling runs on a main-thread Handler. It is
 * scheduled on attach unless stopAutoCycle was called, reposts itself every cycle and is removed
 * on detach. Page listeners added through this class are wrapped and remembered, so they can be
 * cleared without touching the indicator's own listener.
 */
package pt.aldalor.imageslider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pt.aldalor.encontrorenal2020.R;
import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;

/**
 * An image slider: a pager of slides, a shading gradient (R.id.gradient) over them and a row of
 * page dots at the bottom. It moves to the next slide every few seconds until stopAutoCycle.
 */
public class SliderLayout extends FrameLayout {

    /**
     * Milliseconds between automatic slide changes.
     */
    private static final long CYCLE_DELAY_MS = 4000;

    private final ViewPagerEx mViewPager;
    private final PagerIndicator mIndicator;
    private final ArrayList<BaseSliderView> mSliders = new ArrayList<>();
    private final ArrayList<ViewPager.OnPageChangeListener> mPageListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked only when the view is attached. Once stopAutoCycle clears it, reattaching no longer
     * restarts the cycle.
     */
    private boolean mAutoCycle = true;

    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            if (mSliders.size() > 1) {
                // Wraps to the first slide: with 3 slides and the current one at 2, (2 + 1) % 3
                // gives 0.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mSliders.size(), true);
            }
            // It reposts even when there are 0 or 1 slides, so cycling begins by itself once more
            // slides are added.
            mHandler.postDelayed(this, CYCLE_DELAY_MS);
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPagerEx(context);
        // The adapter must be in place before the indicator is linked, because the indicator's
        // redraw reads the pager's adapter.
        mViewPager.setAdapter(new SliderAdapter());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View gradient = new View(context);
        // The fixed id lets other code find the gradient with findViewById.
        gradient.setId(R.id.gradient);
        gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.argb(120, 0, 0, 0)}));
        addView(gradient, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicator = new PagerIndicator(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // A bottom gap of 8 dp, converted to pixels by the display density.
        params.bottomMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(mIndicator, params);
        mIndicator.setViewPager(mViewPager);
    }

    public void addSlider(BaseSliderView slider) {
        mSliders.add(slider);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page instead of
        // trying to match old ones.
        mViewPager.getAdapter().notifyDataSetChanged();
        // The indicator redraws on its own only when a page is selected, so a change in count
        // needs this call.
        mIndicator.redraw();
    }

    public void removeAllSliders() {
        mSliders.clear();
        mViewPager.getAdapter().notifyDataSetChanged();
        mIndicator.redraw();
    }

    public int getSliderCount() {
        return mSliders.size();
    }

    public void stopAutoCycle() {
        mAutoCycle = false;
        // Removes a pending step, so the pager stops at its current slide.
        mHandler.removeCallbacks(mCycle);
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        mIndicator.setIndicatorVisibility(visibility);
    }

    public PagerIndicator.IndicatorVisibility getIndicatorVisibility() {
        return mIndicator.getIndicatorVisibility();
    }

    public PagerIndicator getPagerIndicator() {
        return mIndicator;
    }

    /** Swiping no longer changes the slide. */
    public void disableInteractions() {
        mViewPager.setInteractionsEnabled(false);
    }

    /** Swiping changes the slide again. */
    public void enableInteractions() {
        mViewPager.setInteractionsEnabled(true);
    }

    /** Removes every listener given to addOnPageChangeListener; the dots keep theirs. */
    public void clearOnPageChangeListeners() {
        for (ViewPager.OnPageChangeListener pageListener : mPageListeners) {
            mViewPager.removeOnPageChangeListener(pageListener);
        }
        mPageListeners.clear();
    }

    /**
     * The wrapper adapts the slider's listener type to ViewPager's. The wrapper, not the listener,
     * is stored, so adding the same listener twice makes two wrappers and it is called twice.
     */
    public void addOnPageChangeListener(final ViewPagerEx.OnPageChangeListener listener) {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        mPageListeners.add(pageListener);
        mViewPager.addOnPageChangeListener(pageListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach come in pairs, and detach removes the runnable, so each attach starts
        // exactly one cycle.
        if (mAutoCycle) mHandler.postDelayed(mCycle, CYCLE_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before the superclass detaches, so no step runs against a detached pager.
        mHandler.removeCallbacks(mCycle);
        super.onDetachedFromWindow();
    }

    private class SliderAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mSliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getView builds a new view on every call, so every instantiated page is a fresh view.
            View view = mSliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that every existing page is gone, so notifyDataSetChanged destroys
            // and re-creates all of them. This is how removals and insertions show up at all.
            return POSITION_NONE;
        }
    }
}
