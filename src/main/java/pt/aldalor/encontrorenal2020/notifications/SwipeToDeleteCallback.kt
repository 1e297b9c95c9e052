/*
 * Passes no drag directions and only LEFT as the swipe direction to SimpleCallback, leaving
 * onSwiped to subclasses.
 */
package pt.aldalor.encontrorenal2020.notifications

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Lets a row be swiped away to the left; rows can't be dragged. What a swipe does is up to the
 * subclass (onSwiped).
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Reports that no move took place.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false
}
