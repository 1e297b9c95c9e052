/*
 * Overrides the refresh layout's check of whether the child can scroll up, so that it asks a
 * chosen view instead of the direct child.
 */
package pt.aldalor.encontrorenal2020._libraries;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose pull-to-refresh starts only when the view set with
 * setMyScrollableView (a list inside a pager page, say) is scrolled to its top.
 */
public class SwipeRefreshCustom extends SwipeRefreshLayout {

    /**
     * Null until set; while it is null, the default check applies.
     */
    private View myScrollableView;

    public SwipeRefreshCustom(Context context) {
        super(context);
    }

    public SwipeRefreshCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyScrollableView(View view) {
        myScrollableView = view;
    }

    @Override
    public boolean canChildScrollUp() {
        if (myScrollableView != null) {
            // -1 means upward. The call returns true while the view is not at its top, and that
            // keeps the refresh gesture from starting.
            return myScrollableView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
