/*
 * Adds nothing to ViewPager; it only forwards both constructors.
 */
package pt.aldalor.encontrorenal2020._libraries;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the subcategory tabs (lists_viewpagertablayout): a ViewPager that can be declared
 * in a layout.
 */
public class MagicViewPager extends ViewPager {

    public MagicViewPager(Context context) {
        super(context);
    }

    /**
     * Inflation from XML uses this constructor, which passes the layout's attributes on.
     */
    public MagicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
