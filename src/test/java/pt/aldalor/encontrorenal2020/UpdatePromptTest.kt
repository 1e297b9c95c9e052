/*
 * Opens the sponsors list after a synced start and then changes the server under it. The first
 * item is deleted and the update priority raised before a pull to refresh, which must show the
 * update badge and the dialog. Dismissing the dialog lets the refresh drop the deleted item, and
 * the badge then opens the stored store link.
 */
package pt.aldalor.encontrorenal2020

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.encontrorenal2020.lists.DetailedList
import standin.StandInServer

/** J2 (and J11's refresh): a refresh asks the server's update priority before it updates the list. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {

    @After
    fun seedAgain() = StandInServer.reset()

    @Test
    fun aCriticalUpdateShowsTheBadgeAndDialogThenTheRefreshAppliesTheServersDeletes() {
        val activity = startSynced()
        activity.findViewById<View>(R.id.line1_bt4).performClick()
        waitUntil { activity.shown() is DetailedList }
        val sponsors = activity.shown() as DetailedList
        val first = sponsors.listAdapter.getItem(0) as InfoItem
        // Both changes are made after the list is drawn, so only the refresh can bring them in.
        StandInServer.deleteItem("Info", first.id)
        StandInServer.setUpdatePriority(UPDATE_CRITICAL)

        // What a pull on the list does.
        val swipe = sponsors.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipe.pull()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }

        val badge = sponsors.view!!.findViewById<TextView>(R.id.update_available)
        assertEquals(View.VISIBLE, badge.visibility)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.updates_normal), shadowOf(dialog).message.toString())
        // The negative button dismisses the prompt and lets the refresh go on.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        // Waits for the spinner to stop and for a different item to head the list.
        waitUntil { !swipe.isRefreshing && sponsors.listAdapter.count > 0 && (sponsors.listAdapter.getItem(0) as InfoItem).id != first.id }
        // The deleted item is checked for at every position, not just the first.
        assertFalse((0 until sponsors.listAdapter.count).any { (sponsors.listAdapter.getItem(it) as InfoItem).id == first.id })

        badge.performClick()
        // The badge starts a view intent at STORE_LINK as stored by the start sync.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(App.instance.preferences.getString("STORE_LINK", ""), store.data.toString())
    }
}
