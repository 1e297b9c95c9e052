/*
 * Subclasses BottomSheetBehavior so that layouts can name it, and offers a typed lookup of the
 * instance attached to a view.
 */
package pt.aldalor.encontrorenal2020._libraries;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The bottom-sheet behaviour of the map's list of interest points, set on the sheet in the maps
 * layout (app:layout_behavior).
 */
public class MapBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * CoordinatorLayout creates behaviours named in XML through this constructor, so it must stay
     * public with these parameters.
     */
    public MapBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The MapBehavior of a view inside a CoordinatorLayout.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> MapBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Throws, rather than returning null, for a view outside a CoordinatorLayout or one with
        // another behaviour or none.
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof MapBehavior)) {
            throw new IllegalArgumentException("The view has no MapBehavior");
        }
        // The instanceof check above covers the class, but not the V type argument, hence the
        // suppressed warning.
        return (MapBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
    }
}
