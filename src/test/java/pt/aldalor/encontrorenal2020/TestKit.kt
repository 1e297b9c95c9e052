/*
 * Shared helpers for the Robolectric tests. They wait on the main looper while network threads
 * answer, start a synced MainActivity, find the shown fragment, tap, and trigger a swipe refresh.
 * waitUntil and settle both poll with a 10 s cap. startSynced uses both: first to wait for the
 * sync's own answer, then for the work that answer starts.
 */
package pt.aldalor.encontrorenal2020

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ListFragment
import pt.aldalor.backend.services.Listener
import java.time.Duration

/** Runs the main looper, its clock and the background threads until the condition holds (at most 10 s). */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        // idleFor also moves the looper's clock 20 ms, so delayed posts fire as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The condition is checked after a step, so waitUntil { true } runs exactly one 20 ms
        // step.
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

/**
 * Runs the main looper until what is in flight with the stand-in server has answered and nothing
 * has been left to run for 100 ms (at most 10 s).
 */
fun settle() {
    val end = System.currentTimeMillis() + 10000
    var quietSince = System.currentTimeMillis()
    // Leaves once 100 ms pass with nothing to do, or at 10 s; unlike waitUntil it never fails.
    while (System.currentTimeMillis() - quietSince < 100 && System.currentTimeMillis() < end) {
        val looper = shadowOf(Looper.getMainLooper())
        val busy = Thread.getAllStackTraces().keys.any {
            // && binds tighter than ||, so the RUNNABLE test applies only to the server thread;
            // any live OkHttp thread counts as busy.
            it.name.startsWith("OkHttp http") || it.name == "stand-in server" && it.state == Thread.State.RUNNABLE
        }
        if (!looper.isIdle || busy) {
            quietSince = System.currentTimeMillis()
        }
        looper.idle()
        Thread.sleep(10)
    }
}

/** MainActivity after the start's sync with the stand-in server has stored what the server holds. */
fun startSynced(): MainActivity {
    standin.StandInServer.start(8089)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var synced = false
    // Its own syncAtStart call gives a listener to wait on; any sync started by the launch is not
    // awaited directly.
    App.instance.backOffice.syncAtStart(object : Listener<Any> {
        override fun onResponse(response: Any?) {
            synced = true
        }
    })
    waitUntil { synced }
    // The sync's answer can post more work, which settle lets finish.
    settle()
    return activity
}

fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

/** A user's tap on the view, then the screens it opens. */
fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    // The condition runs pending fragment transactions once and is then true, so this is one 20 ms
    // step.
    waitUntil { supportFragmentManager.executePendingTransactions(); true }
}

/** The first page's list of the ViewPagerWithList shown now. */
fun MainActivity.rowsPage() = shown()!!.childFragmentManager.fragments.first { it is ListFragment } as ListFragment

/** What a user's pull on the list does: the spinner shows and the layout's refresh listener runs. */
fun SwipeRefreshLayout.pull() {
    // Set first so the spinner is showing when the listener runs, as after a real pull.
    isRefreshing = true
    // The refresh listener is private in SwipeRefreshLayout and is read by reflection; a layout
    // with no listener set fails the cast.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
