/*
 * Drives the agenda screens against the synced server state: a day's list, its refresh, the home
 * Schedule panel, the agenda picker, the tabbed CalendarMain and the detail screen. Other tests
 * cover the calendar icon that adds or removes a phone calendar event and a Calendar rebuilt from
 * saved state. PhoneCalendar is registered under the CalendarContract authority in the tests that
 * touch the phone calendar. Its companion holds events and cursors, so a test reads them after the
 * UI has acted. Sessions not sent by the server are written straight to calendarDao before
 * startSynced.
 */
package pt.aldalor.encontrorenal2020.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.provider.CalendarContract
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.MainMenuFragment
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom
import pt.aldalor.encontrorenal2020.main_menu.top_five.Schedule
import pt.aldalor.encontrorenal2020.click
import pt.aldalor.encontrorenal2020.pull
import pt.aldalor.encontrorenal2020.shown
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil

/** J4-J9 against the stand-in server's seed: SPN and APEDT sessions at 09:00 and 11:00, 26 to 30/10/2020. */
@RunWith(RobolectricTestRunner::class)
class ProgrammeTest {

    /**
     * Titles in the adapter's order, which is the order the rows show.
     */
    private fun Calendar.titles() = (0 until listAdapter.count).map { (listAdapter.getItem(it) as CalendarItem).title }

    /**
     * A null convertView makes the adapter build a fresh row, so each call shows the current
     * state, for example after an icon click.
     */
    private fun Calendar.row(position: Int) = listAdapter.getView(position, null, listView)

    /** MainMenu's SPN button, then the first day. */
    private fun openSpnFirstDay(activity: MainActivity): Calendar {
        // Each click waits one step, so the next button already exists when it is pressed.
        activity.click(R.id.line1_bt1)
        activity.click(R.id.button0)
        return activity.shown() as Calendar
    }

    @Test
    fun aDayListsItsAgendasSessionsByHour() {
        val day = openSpnFirstDay(startSynced())
        assertEquals(listOf("Abertura e conferência inaugural", "Sessão de comunicações SPN — dia 26"), day.titles())
        // The hour column shows each session's start: 09:00 for row 0 and 11:00 for row 1.
        assertEquals("09:00", day.row(0).findViewById<TextView>(R.id.day).text.toString())
        assertEquals("11:00", day.row(1).findViewById<TextView>(R.id.day).text.toString())
        assertEquals("26 OUTUBRO", day.view!!.findViewById<TextView>(R.id.date).text.toString())
    }

    @Test
    fun aRefreshedDayFindsTheSameSessions() {
        val day = openSpnFirstDay(startSynced())
        val before = day.titles()
        val swipe = day.view!!.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        swipe.pull()
        waitUntil { !swipe.isRefreshing && day.listAdapter.count > 0 }
        // The pull reloads the day, and the same titles come back in the same order.
        assertEquals(before, day.titles())
    }

    /**
     * A session that starts an hour from now, so it counts as upcoming on the Schedule panel.
     */
    private fun futureSession(): CalendarItem {
        val now = System.currentTimeMillis()
        // BEGIN_TIME is now plus 3600000 ms (1 h) and END_TIME now plus 7200000 ms (2 h); the id
        // is 99.
        val item = Gson().fromJson("""{"ID":99,"TITLE":"Sessão seguinte","TAG":"SPN","LOCATION":"Sala 2",
            "BEGIN_TIME":${now + 3600000},"END_TIME":${now + 7200000}}""", CalendarItem::class.java)
        // The date and hour strings are set separately from the timestamps, for the day list to
        // use.
        item.setStartDate("26/10/2020")
        item.setStartHour("09:00")
        App.instance.database.calendarDao.createOrUpdate(item)
        return item
    }

    private fun schedulePanel(activity: MainActivity): LinearLayout {
        // Page 2 of the home pager holds the Schedule panel; waitUntil { true } lets the page
        // change settle for one step.
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = 2
        waitUntil { true }
        val home = activity.shown() as MainMenuFragment
        val schedule = home.childFragmentManager.fragments.first { it is Schedule }
        return schedule.view!!.findViewById(R.id.child_container)
    }

    @Test
    fun theSchedulePanelShowsTheNextSessions() {
        futureSession()
        val panel = schedulePanel(startSynced())
        // The upcoming session is the panel's first row, and its location is the subtitle.
        assertEquals("Sessão seguinte", panel.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Sala 2", panel.getChildAt(0).findViewById<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun theAgendaPickerOpensEachAgendasDays() {
        futureSession()
        val activity = startSynced()
        val panel = schedulePanel(activity)
        // The panel's last child opens the agenda picker.
        panel.getChildAt(panel.childCount - 1).performClick()
        waitUntil { activity.shown() is PreCalendar }
        activity.click(R.id.button_apedt)
        // The APEDT button passes its agenda as the TAG argument.
        assertEquals("APEDT", activity.shown()!!.arguments!!.getString("TAG"))
        // button1 is the second day.
        activity.click(R.id.button1)
        val day = activity.shown() as Calendar
        assertEquals(listOf("Viver com diálise", "Sessão de comunicações APEDT — dia 27"), day.titles())
    }

    @Test
    fun theTabbedAgendaHasATabPerDayAndOpensOnTheSelectedDay() {
        val activity = startSynced()
        activity.performTransaction(CalendarMain().apply {
            // SelectedDay matches the third tab's label, so the pager should open at index 2.
            arguments = Bundle().apply { putString("INFO_THEME", "Agenda SPN"); putString("TAG", "SPN"); putString("SelectedDay", "28/10") }
        })
        waitUntil { activity.shown() is CalendarMain }
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("26/10", "27/10", "28/10", "29/10", "30/10"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Of the five day tabs, the one at index 2 is selected.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    @Test
    fun aSessionsDetailShowsItsFields() {
        val activity = startSynced()
        val day = openSpnFirstDay(activity)
        // Calls the list's click handler directly with row 0's view and position.
        day.onListItemClick(day.listView, day.row(0), 0, 0)
        waitUntil { activity.shown() is CalendarDetailFragment }
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Abertura e conferência inaugural", text(R.id.title_main))
        // The subtitle ends with the session's hour range, start to end.
        assertTrue(text(R.id.subtitle), text(R.id.subtitle).endsWith("09:00 - 10:30"))
        assertEquals("Auditório 1", text(R.id.location))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.image_slider_parent).visibility)

        // A session without images (4) drops the slider; its title stays below the toolbar.
        activity.performTransaction(CalendarDetailFragment().apply { arguments = Bundle().apply { putInt("id", 4); putString("theme", "Agenda SPN") } })
        // Elvis binds tighter than >, so this waits until the title has a height, meaning layout
        // has run.
        waitUntil { activity.shown()!!.view?.findViewById<View>(R.id.title_main)?.height ?: 0 > 0 }
        val shown = activity.shown()!!.view!!
        assertEquals(View.GONE, shown.findViewById<View>(R.id.image_slider_parent).visibility)
        // The y coordinate of the view's top in the window.
        fun top(id: Int) = IntArray(2).also { shown.findViewById<View>(id).getLocationInWindow(it) }[1]
        // The title starts at or below the toolbar's bottom edge.
        assertTrue(top(R.id.title_main) >= top(R.id.toolbar) + shown.findViewById<View>(R.id.toolbar).height)
    }

    @Test
    fun theCalendarIconInsertsThenDeletesThePhoneEvent() {
        // Registering calls PhoneCalendar.onCreate, which clears what earlier tests left.
        Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY)
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val day = openSpnFirstDay(startSynced())
        val icon = day.row(0).findViewById<ImageView>(R.id.addToGoogleCalendar)

        icon.performClick()
        // The click inserted an event and stored its id on session 1.
        val stored = App.instance.database.calendarDao.queryForId(1).calendarEventId
        assertEquals(1, PhoneCalendar.events.size)
        // The id the provider gave the event is the one saved on the session.
        assertEquals(PhoneCalendar.events.keys.single().toInt(), stored)
        // Drawn again, the row finds its event in the phone's calendar and keeps it.
        val again = day.row(0).findViewById<ImageView>(R.id.addToGoogleCalendar)
        // The fresh row looks the event up by title and shows the calendar_act icon.
        assertEquals(R.drawable.calendar_act, shadowOf(again.drawable).createdFromResId)

        again.performClick()
        assertTrue(PhoneCalendar.events.isEmpty())
        // A second click deletes the phone event and sets the stored id back to 0.
        assertEquals(0, App.instance.database.calendarDao.queryForId(1).calendarEventId)
        // Every calendar query (rows drawn, the calendar looked up for the insert) was closed.
        assertTrue(PhoneCalendar.cursors.all { it.isClosed })
    }

    @Test
    fun withoutAGoogleCalendarOnThePhoneTheIconsAddNothing() {
        Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY)
        // Set after registration, because onCreate sets calendars back to true.
        PhoneCalendar.calendars = false
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        futureSession()
        val activity = startSynced()
        // Tries both icons, the one on the Schedule panel and the one on the day list.
        schedulePanel(activity).getChildAt(0).findViewById<ImageView>(R.id.addToGoogleCalendar).performClick()
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = 0
        waitUntil { true }
        openSpnFirstDay(activity).row(0).findViewById<ImageView>(R.id.addToGoogleCalendar).performClick()

        assertTrue(PhoneCalendar.events.isEmpty())
        assertEquals(0, App.instance.database.calendarDao.queryForId(99).calendarEventId)
        // Neither session is given an event id.
        assertEquals(0, App.instance.database.calendarDao.queryForId(1).calendarEventId)
    }

    @Test
    fun theSchedulePanelShowsAnAddedSessionAfterTheCalendarPermissionIsRevoked() {
        // The provider is registered but no calendar permission is granted, so its queries throw
        // SecurityException.
        Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY)
        val added = futureSession()
        // The session carries event id 7, which the phone calendar does not hold.
        added.calendarEventId = 7
        App.instance.database.calendarDao.createOrUpdate(added)
        val panel = schedulePanel(startSynced())
        // With the lookup refused, the row shows the plain calendar icon, and the panel still
        // lists the session.
        assertEquals(R.drawable.calendar, shadowOf(panel.getChildAt(0).findViewById<ImageView>(R.id.addToGoogleCalendar).drawable).createdFromResId)
    }

    @Test
    fun aRecycledRowShowsItsOwnHourAndCalendarIcon() {
        val activity = startSynced()
        // The SPN sessions of the first day, read straight from the database.
        val sessions = App.instance.database.getCurrentCalendarEvents("SPN", "26 out 2020")
        // Both at 09:00, so the second row shows no hour; the first is in the phone's calendar.
        sessions[1].startHour = sessions[0].startHour
        sessions[0].calendarEventId = 7
        // Built from the list directly, without a server call.
        val day = Calendar.newInstance(ArrayList(sessions), "26/10", "Agenda SPN")
        activity.performTransaction(day)
        waitUntil { day.view != null }
        // Passing row 0's view as convertView makes the adapter reuse it for item 1, which must
        // not keep row 0's hour or icon.
        val recycled = day.listAdapter.getView(1, day.row(0), day.listView)
        assertEquals("", recycled.findViewById<TextView>(R.id.day).text.toString())
        assertEquals(R.drawable.calendar, shadowOf(recycled.findViewById<ImageView>(R.id.addToGoogleCalendar).drawable).createdFromResId)
    }

    @Test
    fun aDayMadeAgainFromItsSavedStateKeepsItsHeaderAndRefresh() {
        val activity = startSynced()
        val day = openSpnFirstDay(activity)
        // The html text of each row, built fresh through row.
        val htmls = { list: Calendar -> (0 until list.listAdapter.count).map { list.row(it).findViewById<TextView>(R.id.html).text.toString() } }
        val shown = htmls(day)
        // As the system does after the process ended: a new instance given the saved state, through a Parcel.
        val parcel = Parcel.obtain().apply { writeParcelable(activity.supportFragmentManager.saveFragmentInstanceState(day), 0); setDataPosition(0) }
        // setInitialSavedState hands the restored state to a Calendar given no arguments.
        val again = Calendar().apply { setInitialSavedState(parcel.readParcelable(javaClass.classLoader)) }
        activity.performTransaction(again)
        waitUntil { again.view != null }
        assertEquals(day.titles(), again.titles())
        // At least one row has html, so the comparison below is not between empty texts.
        assertTrue(shown.any { it.isNotEmpty() })
        assertEquals(shown, htmls(again))
        assertEquals("26 OUTUBRO", again.view!!.findViewById<TextView>(R.id.date).text.toString())
        // Refresh is still enabled on the restored day.
        assertTrue(again.view!!.findViewById<SwipeRefreshCustom>(R.id.swipe_container).isEnabled)
    }
}

/**
 * The phone's calendar: events kept in memory; instances are the events; one primary calendar (1), or none
 * when calendars is false; reading needs READ_CALENDAR. The cursors it hands out are kept.
 */
class PhoneCalendar : ContentProvider() {
    /**
     * Companion state is shared by every provider instance and read by the tests after the UI has
     * acted.
     */
    companion object {
        val events = LinkedHashMap<Long, ContentValues>()
        val cursors = ArrayList<Cursor>()
        var calendars = true
    }

    /**
     * Runs when setupContentProvider registers the provider, clearing state from earlier tests.
     */
    override fun onCreate() = true.also { events.clear(); cursors.clear(); calendars = true }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Only calendar 1 is accepted; an insert for any other calendar throws.
        if (values!!.getAsLong(CalendarContract.Events.CALENDAR_ID) != 1L) throw IllegalArgumentException("no such calendar")
        // Ids are the highest kept plus one, starting at 1; deleting the highest frees its id, so
        // with only event 1 held, deleting it makes the next insert 1 again.
        val id = (events.keys.maxOrNull() ?: 0) + 1
        events[id] = values!!
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Deletes by the id at the end of the uri and answers 1 or 0 rows; selection and args are not
     * read.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Every query checks READ_CALENDAR first and throws if it is not granted.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("READ_CALENDAR")
        return MatrixCursor(projection).apply {
            // Calendar queries get one row for calendar 1 when calendars is true; MatrixCursor
            // throws if the projection does not have five columns.
            if (uri.path!!.startsWith("/calendars")) { if (calendars) addRow(arrayOf(1, "me@gmail.com", "me", "me@gmail.com", "1")) }
            else for ((id, event) in events) if (event.getAsString(CalendarContract.Events.TITLE) == uri.lastPathSegment)
                addRow(arrayOf(id, event.getAsLong(CalendarContract.Events.DTSTART), event.getAsLong(CalendarContract.Events.DTEND), id))
        }.also { cursors.add(it) }
    }

    /**
     * Updates change nothing and report 0 rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
