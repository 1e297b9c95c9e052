/*
 * Shows a schedule preview in the top_five_container layout, built from the calendar events that
 * getCurrentCalendarEvents returns for the arguments 5 and true. Each event gets a row with title,
 * location and date, plus a button that adds the event to the device calendar through
 * CalendarContract or removes it again. An item's calendarEventId links the two stores. Nonzero
 * means an event was inserted, and it is reset to 0 and saved through calendarDao.createOrUpdate
 * whenever the device event is deleted or no longer found. onViewCreated calls
 * setCreateEventOnClick for each row, and its click handler addToCalendarClick uses
 * queryingCalendar and getPrimaryCalendarId to pick the calendar for a new event.
 */
package pt.aldalor.encontrorenal2020.main_menu.top_five

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.util.TimeZone

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class Schedule : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts from an empty child_container, so only the rows added below appear.
        view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        val calendarItemList = App.instance.database.getCurrentCalendarEvents(5, true)

        // With no events only the placeholder is shown, and neither a see-more row nor any
        // calendar button is created.
        if(calendarItemList.isNullOrEmpty()) {
            val no_content_available: View = layoutInflater.inflate(R.layout.layout_no_content_available, null)

            //Set the content with leftSpace
            Utils.setContentWithLeftSpace(activity!!, no_content_available)

            no_content_available.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)

            view!!.findViewById<LinearLayout>(R.id.child_container).addView(no_content_available)
        } else {
            // One row per event, added in the order the database returned them.
            for(z in 0..calendarItemList.size-1) {
                val itemListView: View = layoutInflater.inflate(R.layout.listview_item_calendar, null)

                val currentCalendarItem: CalendarItem = calendarItemList[z]

                // An image error is only printed, and the row is still added.
                try {
                    Utils.fillImageView(
                        this,
                        itemListView.findViewById<ImageView>(R.id.image),
                        currentCalendarItem,
                        false,
                        false,
                        false
                    )
                } catch (exception: SQLException) {
                    exception.printStackTrace()
                }

                itemListView.findViewById<TextView>(R.id.title).text = currentCalendarItem.title
                // The location is used as the subtitle without a visibility check, unlike the news
                // rows.
                itemListView.findViewById<TextView>(R.id.subtitle).text = currentCalendarItem.location
                itemListView.findViewById<TextView>(R.id.date).text = currentCalendarItem.formatedDate

                itemListView.setOnClickListener {
                    val activity = activity as MainActivity
                    // Passes the calendar_label string as the detail screen's theme argument,
                    // where the news rows pass NEWS_THEME.
                    Utils.startDetailFragment(activity, currentCalendarItem, getString(R.string.calendar_label))
                }

                val calendar = itemListView.findViewById<ImageView>(R.id.addToGoogleCalendar)

                // Must run for every row: it sets both the button's starting icon and its click
                // handler.
                setCreateEventOnClick(calendar, currentCalendarItem)

                view!!.findViewById<LinearLayout>(R.id.child_container).addView(itemListView)

            }

            val see_more_layout: View = layoutInflater.inflate(R.layout.layout_see_more, null)

            see_more_layout.setOnClickListener {
                val activity: MainActivity = activity as MainActivity
                activity.goToCalendar()
            }

            view!!.findViewById<LinearLayout>(R.id.child_container).addView(see_more_layout)
        }

    }

    /**
     * If the item( event ) was added to the user calendar, checks that it still exists there: if so the icon is
     * set to calendar, otherwise the icon is set to the one with the '+' and the stored event Id is reset.
     * Always sets the onClick listener that adds or removes the event.
     * */
    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {
        val beginTimeInMillis = item.beginTimeInMillis
        val endTimeInMillis = item.endTimeInMillis
        // Zero means the item has no event in the device calendar, so the check is skipped and the
        // layout's default icon stays.
        if (item.calendarEventId != 0) {
            val eventTitle = item.title
            // Without READ_CALENDAR (revoked since the add) the calendar can't be asked, so the
            // stored id is shown as added.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || checkIfEventExistsInCalendar(beginTimeInMillis, endTimeInMillis, eventTitle)) {
                calendar.setImageResource(R.drawable.calendar)
            } else {
                calendar.setImageResource(R.drawable.ic_calendar_main)
                //Change this value because this event doesn't exist anymore
                item.calendarEventId = 0
                try {
                    // Saving the reset id means later renders skip this lookup for the item and
                    // show the add icon directly.
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        }

        // The listener is attached whether or not the event exists; when
        // Utils.checkCalendarPermissions returns false, that click does nothing.
        calendar.setOnClickListener {
            if (Utils.checkCalendarPermissions(this)) {
                addToCalendarClick(item, calendar)
            }
        }
    }

    /**
     * Toggles the event. A nonzero stored id deletes that device event, and zero inserts a new
     * one. The local id, the icon and the saved row change only when the provider reports success.
     */
    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        val activity = getActivity()!!
        val contentResolver = activity.contentResolver

        //A non-zero id means that we already have this event created
        if (item.calendarEventId != 0) {
            // Builds the event's own URI from its id, e.g. id 42 appended to Events.CONTENT_URI;
            // the delete is by id alone, not by title or time.
            val deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId.toLong())
            val rows = contentResolver.delete(deleteUri, null, null)
            //Deleted successfully
            if (rows > 0) {
                //Save it locally
                item.calendarEventId = 0;
                Toast.makeText(activity, getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                //Change the drawable to the one with the +
                calendar.setImageResource(R.drawable.ic_calendar_main)
                try {
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        } else {
            //Add it to the calendar
            val values = ContentValues()
            // DTSTART and DTEND are epoch milliseconds, taken from the item as stored.
            values.put(CalendarContract.Events.DTSTART, item.beginTimeInMillis)
            values.put(CalendarContract.Events.DTEND, item.endTimeInMillis)
            values.put(CalendarContract.Events.TITLE, item.title)
            values.put(CalendarContract.Events.DESCRIPTION, item.description)
            // EVENT_LOCATION is only written when the item has a location.
            if (item.location != null)
                values.put(CalendarContract.Events.EVENT_LOCATION, item.location)

            // Gets 0 when no Google calendar matches, and that value is still put into
            // CALENDAR_ID.
            val primaryCalendarId = getPrimaryCalendarId(queryingCalendar())
            values.put(CalendarContract.Events.CALENDAR_ID, primaryCalendarId)
            // The provider expects a time zone on an inserted event; the device default is used.
            val timeZone = TimeZone.getDefault().id
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone)
            // Without WRITE_CALENDAR nothing is inserted and the click changes nothing.
            if (
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // A provider that rejects the event (no calendar to put it in) throws or returns
                // null; either way nothing is stored.
                val uri = try { contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) } catch (e: Exception) { null }
                //The returned URI is smth like content://
                val eventId = uri?.lastPathSegment?.toLong() ?: 0L
                // The new event id is the URI's last path segment, e.g. a segment of 57 stores 57;
                // 0 means the insert failed and nothing is saved.
                if (eventId != 0L) {
                    item.calendarEventId = eventId.toInt()
                    Toast.makeText(activity, getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    calendar.setImageResource(R.drawable.calendar)
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Get the first primary calendar Id if it exists
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                // The first row wins. Either IS_PRIMARY is "1", or IS_PRIMARY is null and
                // ACCOUNT_NAME equals OWNER_ACCOUNT; a row with account "A" and owner "A" gives
                // its _ID.
                if (cur.getString(4) != null && cur.getString(4) == "1") {
                    return cur.getLong(0)
                } else if (cur.getString(4) == null && cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }

        return 0L
    }


    /**
     * The caller owns the returned cursor and has to close it; getPrimaryCalendarId does this.
     */
    private fun queryingCalendar(): Cursor? {
        val activity = getActivity()!!
        val EVENT_PROJECTION = arrayOf(
            CalendarContract.Calendars._ID, // 0
            CalendarContract.Calendars.ACCOUNT_NAME, // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2
            CalendarContract.Calendars.OWNER_ACCOUNT, // 3
            CalendarContract.Calendars.IS_PRIMARY
        )

        // The ? placeholder is bound to selectionArgs below, so only calendars whose ACCOUNT_TYPE
        // is "com.google" are returned.
        val selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))"

        val calendars: Uri = CalendarContract.Calendars.CONTENT_URI
        val manager = AccountManager.get(activity)
        // The account names are only logged; the query itself filters on account type alone.
        val accounts = manager.getAccountsByType("com.google")
        val names = arrayOfNulls<String>(accounts.size)
        for (i in names.indices) {
            Log.w("Calendar", "AccountManager : " + accounts[i].name)
            names[i] = accounts[i].name
        }
        val selectionArgs = arrayOf("com.google")

        return activity.contentResolver.query(calendars, EVENT_PROJECTION, selection, selectionArgs, null)
    }

    /**
     * Matches on any instance overlapping the begin to end window whose text matches the title,
     * not on the stored event id. An instance with the same title in that window also counts as
     * existing. `use` closes the cursor after the count is read.
     */
    private fun checkIfEventExistsInCalendar(beginTime: Long, endTime: Long, title: String): Boolean {
        val projection = arrayOf(
            CalendarContract.Instances._ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_ID
        )
        val activity = getActivity()!!
        val cursor = CalendarContract.Instances.query(activity.contentResolver, projection, beginTime, endTime, title)
        return cursor.use { it.count > 0 }
    }
}
