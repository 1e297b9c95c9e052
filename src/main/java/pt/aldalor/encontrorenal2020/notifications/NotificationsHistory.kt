/*
 * Builds the notification history screen: a vertical, divided list backed by HistoryAdapter,
 * filled from the back office each time the view is created. Swiping a row sends a read report for
 * that notification's ID and then removes the row locally. The adapter is held in a field, so the
 * same instance and its list last as long as the fragment, across view recreations.
 */
package pt.aldalor.encontrorenal2020.notifications

import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class NotificationsHistory : Fragment() {
    private val simpleAdapter = HistoryAdapter(mutableListOf())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is nothing to attach the layout to, so no view is built.
        if (container == null) return null
        val view = inflater.inflate(R.layout.notifications_history, container, false)

        // Requires an INFO_THEME argument and an attached activity, since the !! checks throw if
        // either is missing.
        Utils.navigationBar(view, arguments!!.getString("INFO_THEME"), activity!!)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        with(recyclerView) {
            layoutManager = LinearLayoutManager(activity!!)
            adapter = simpleAdapter

            addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))

            val swipeHandler = object : SwipeToDeleteCallback(activity!!) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Gets the adapter back from the RecyclerView taken by with, not from the
                    // field.
                    val adapter = this@with.adapter as HistoryAdapter

                    // The notification is read before removeAt, because removal shifts later items
                    // and the same position would then point at the next row.
                    App.instance.backOffice.postNotificationReadReport(intArrayOf(adapter.getItem(viewHolder.adapterPosition).notificationId))
                    adapter.removeAt(viewHolder.adapterPosition)
                }
            }

            ItemTouchHelper(swipeHandler).attachToRecyclerView(this)
        }

        // The answer arrives later; only a List replaces the adapter contents, and null or any
        // other value leaves the list unchanged.
        App.instance.backOffice.getNotificationHistory(object: Listener<Any>{
            override fun onResponse(response: Any?) {
                if (response is List<*>) {
                    val notificationList = response as List<APIInterface.NotificationObj>
                    (recyclerView.adapter as HistoryAdapter).setItems(notificationList)
                }
            }
        })

        return view
    }
}
