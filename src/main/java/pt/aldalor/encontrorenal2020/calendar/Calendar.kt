/*
 * Shows one day's agenda as a list and lets the user add each entry to, or remove it from, the
 * device calendar. A newInstance factory hands in the items, a day string and an optional theme,
 * and setArrayList blanks repeated start hours before OrderAdapter draws the rows. A non-empty
 * theme turns on the toolbar, the day header and pull-to-refresh: the refresh asks the back office
 * for a token, may show an update dialog, then fetches the calendar and reloads the day from the
 * local database. Each row checks its stored event id against the calendar provider, and tapping
 * its icon toggles the event, saving the id through the calendar DAO.
 */
package pt.aldalor.encontrorenal2020.calendar

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.CalendarContract
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ListFragment
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.CALENDAR_PERMISSIONS
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom

class Calendar : ListFragment() {

    /**
     * Null or empty means the bare layout with no toolbar or refresh; on refresh, "Agenda SPN"
     * loads SPN events and any other value loads APEDT events.
     */
    private var theme: String? = null
    private var cor: String = "#2E3092"
    /**
     * Click positions index this list, while the adapter holds its own copy that performUpdates
     * refreshes from it.
     */
    private var listCalendar: List<CalendarItem>? = null
    private var activity: Activity? = null
    /**
     * Expected as day/month (for example "12/10"), since performUpdates appends a year and parses
     * it as dd/MM/yyyy.
     */
    var date: String? = null

    private fun setTheme(theme: String?) {
        this.theme = theme
    }

    private fun setColor(cor: String){
        this.cor = cor
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The cast needs listCalendar to be an ArrayList of Parcelable items. newInstance supplies
        // one. It, the theme and the date are read back under the same keys in onCreateView.
        outState.putParcelableArrayList("ITEMS", listCalendar as ArrayList<out Parcelable>)
        outState.putString("THEME", theme)
        outState.putString("DATE", date)
        super.onSaveInstanceState(outState)
    }

    /**
     * Keeps the list and blanks an item's startHour when it equals the last hour kept, so only the
     * first of a run shows its hour. The items themselves are changed, not copies.
     */
    private fun setArrayList(myAgenda: List<CalendarItem>) {
        listCalendar = myAgenda

        //remove repeted hours
        if (myAgenda.size > 1) {
            var prevHour = myAgenda[0].startHour
            // Example: hours 09:00, 09:00, 10:00, 09:00 become 09:00, "", 10:00, 09:00, because
            // only consecutive repeats match prevHour.
            for (i in 1 until myAgenda.size) {
                val item = myAgenda[i]
                if (item.startHour == prevHour)
                    item.startHour = ""
                else
                    prevHour = item.startHour
            }
        }
    }

    /**
     * Inflates the shared list layout, restores state, attaches the adapter and then sets up
     * either the themed mode or the bare mode.
     */
    @SuppressLint("SetTextI18n") // We don't translate here
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no parent container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.listview_default, container, false)
        activity = getActivity()
        // On re-creation the list, theme and date set by newInstance are gone, so they are
        // restored from the saved state.
        if (savedInstanceState != null) {
            listCalendar = savedInstanceState.getParcelableArrayList("ITEMS")
            theme = savedInstanceState.getString("THEME")
            date = savedInstanceState.getString("DATE")
        }
        // Needs a non-null listCalendar, set either by newInstance or by the saved state.
        val context = activity!!
        // The adapter gets a mutable copy, so clearing it in setItems leaves listCalendar intact.
        val listAdapter = OrderAdapter(context, listCalendar!!.toMutableList())
        this.listAdapter = listAdapter

        if (!theme.isNullOrEmpty()) {
            Utils.navigationBar(
                view,
                theme!!,
                context
            )
            val dateLayout = view.findViewById<View>(R.id.date_parent)
            dateLayout.visibility = View.VISIBLE
            val dateTextView = view.findViewById<TextView>(R.id.date)
            dateTextView.setTypeface(dateTextView.typeface, Typeface.BOLD)
            // "12/10" splits into "12" and "10", with trailing empty parts dropped, so the header
            // reads "12 OUTUBRO".
            dateTextView.text = date!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] + " OUTUBRO"
            val swipeLayout = view.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
            swipeLayout.isEnabled = true
            // Refreshing needs a connection; offline, a toast is shown and the spinner is stopped
            // at once so it does not spin forever.
            swipeLayout.setOnRefreshListener {
                if (Utils.isOnline(activity!!)) {
                    update(swipeLayout)
                } else {
                    Toast.makeText(
                        activity!!,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    swipeLayout.isRefreshing = false
                }
            }
        } else {
            // Bare mode, which newInstance without a theme selects by passing "": no toolbar and
            // no pull-to-refresh.
            val actionBar = view.findViewById<View>(R.id.toolbar)
            actionBar.visibility = View.GONE

            val swipeLayout = view.findViewById<View>(R.id.swipe_container)
            swipeLayout.isEnabled = false
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the themed mode enables the swipe layout, and only then is the list registered as
        // its scrollable child.
        val swipeLayout = this.view!!.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        if (swipeLayout.isEnabled) {
            swipeLayout.setMyScrollableView(listView)
        }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val bundle = Bundle()
        // Reads listCalendar by list position. After each refresh it matches the adapter's rows,
        // because setItems copies the same list.
        bundle.putInt("id", listCalendar!![position].id)
        bundle.putString("theme", theme)
        val f = CalendarDetailFragment()
        f.arguments = bundle
        val mainActivity = getActivity() as MainActivity
        mainActivity.performTransaction(f)
    }

    /**
     * First step of a refresh. The token response decides whether an update dialog comes first;
     * performUpdates runs either now or from the dialog's callback.
     */
    private fun update(swipeLayout: SwipeRefreshCustom) {
        App.instance.backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // Callbacks can arrive after the fragment is detached, and getString, activity and
                // view all need it attached.
                if (isAdded) {
                    if (response is Int) {
                        // When the dialog is shown, the spinner stops here and performUpdates runs
                        // only if the dialog's callback fires. When it is not shown, the update
                        // goes ahead directly.
                        val shouldShowUpdateDialog = Utils.showUpdateDialog(
                            response,
                            activity!!,
                            { _, _ ->
                                performUpdates(swipeLayout)
                            },
                            view!!.findViewById(R.id.update_available)
                        )
                        if (!shouldShowUpdateDialog) {
                            performUpdates(swipeLayout)
                        } else {
                            swipeLayout.isRefreshing = false
                        }
                    } else {
                        performUpdates(swipeLayout)
                    }
                }
            }
        })
    }

    /**
     * Asks the back office for the calendar and, on success, rebuilds this day's list from the
     * local database and pushes it into the adapter.
     */
    fun performUpdates(swipeLayout: SwipeRefreshCustom) {
        App.instance.backOffice.getCalendar(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout.isRefreshing = false
                    // A null response is the success path. Anything else only shows the error
                    // toast and leaves the list as it was.
                    if (response == null) {
                        var auxDate: String? = null
                        try {
                            val originalFormat = SimpleDateFormat("dd/MM/yyyy")
                            // Example: date "12/10" becomes "12/10/2019", parsed as 12 October
                            // 2019, then reformatted with the back office's dayFormat for the
                            // query.
                            val mDate = originalFormat.parse(date!! + "/2019")
                            auxDate = App.instance.backOffice.dayFormat.format(mDate!!)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                        // Events are read back by group: "SPN" for this theme, "APEDT" for every
                        // other theme.
                        if (theme == "Agenda SPN") {
                            val myList = App.instance.database.getCurrentCalendarEvents(
                                "SPN",
                                auxDate!!
                            )
                            setArrayList(myList)
                        } else {
                            val myList = App.instance.database.getCurrentCalendarEvents(
                                "APEDT",
                                auxDate!!
                            )
                            setArrayList(myList)
                        }
                        // setArrayList has blanked repeated hours in the new list; setItems copies
                        // it into the adapter and redraws.
                        val listAdapter: OrderAdapter =
                            this@Calendar.listAdapter as OrderAdapter
                        listAdapter.setItems(listCalendar!!)
                    } else {
                        Toast.makeText(
                            activity!!,
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }, 0, 100)
    }

    /**
     * Handles only the calendar permission request: if any result is a denial, the user is told
     * and sent to the app's settings screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == CALENDAR_PERMISSIONS) {
            if (!Utils.checkGrantedPermissions(grantResults)) {
                Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
                Utils.startInstalledAppDetailsActivity(getActivity())
            }
        }
    }

    /**
     * Turns HTML into plain text for the row. From Android N on it uses the mode-taking fromHtml;
     * older versions use the one-argument form.
     */
    fun stripHtml(html: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    /**
     * Sets the row's calendar icon from the stored event id and makes the icon toggle the event.
     * It runs on every getView, so it queries the provider each time a row is bound.
     */
    private fun setCreateEventOnClick(calendarImage: ImageView, item: CalendarItem) {
        val beginTimeInMillis = item.beginTimeInMillis
        val endTimeInMillis = item.endTimeInMillis
        // A non-zero id means the entry was added earlier; 0 means it was not.
        if (item.calendarEventId != 0) {
            if (Utils.checkCalendarPermissions(this)) {
                // The stored id is not trusted when permission exists: an event with this time
                // range and title must still be in the provider.
                if (checkIfEventExistsInCalendar(
                        beginTimeInMillis!!,
                        endTimeInMillis!!,
                        item.title
                    )
                ) {
                    calendarImage.setImageResource(R.drawable.calendar_act)
                } else {
                    // The event is gone from the device calendar, so the id is reset and saved,
                    // and the next tap inserts it again.
                    calendarImage.setImageResource(R.drawable.calendar)
                    item.calendarEventId = 0
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Without permission the provider cannot be read, so the stored id alone decides
                // the icon.
                calendarImage.setImageResource(R.drawable.calendar_act)
            }
        } else {
            calendarImage.setImageResource(R.drawable.calendar)
        }

        calendarImage.setOnClickListener {
            // Tapping does nothing unless the calendar permission check passes.
            if (Utils.checkCalendarPermissions(this))
                addToCalendarClick(item, calendarImage)
        }
    }

    /**
     * Toggles the entry: it deletes the event when an id is stored, and inserts one otherwise,
     * storing the new id.
     */
    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        var mEventUri: Uri?
        val cr = getActivity()!!.contentResolver
        val values  = ContentValues()
        if (item.calendarEventId != 0 ) {
            // The state is reset only if the provider reports a deleted row; if nothing was
            // deleted, the id and icon stay as they are.
            if (cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId.toLong()), null, null) > 0 ) {
                item.calendarEventId = 0
                Toast.makeText(getActivity(), getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.calendar)
                try {
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        }
        else  {
            values.put(CalendarContract.Events.DTSTART, item.beginTimeInMillis)
            values.put(CalendarContract.Events.DTEND, item.endTimeInMillis)
            values.put(CalendarContract.Events.TITLE, item.title)
            values.put(CalendarContract.Events.DESCRIPTION, item.description)
            if (item.location != null) {
                values.put(CalendarContract.Events.EVENT_LOCATION, item.location)
            }
            // Chooses the target calendar from the Google-account calendars; see
            // getPrimaryCalendarId for how it picks one and its fallback of 0.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))
            // Uses the device's current time zone for the event.
            val timeZone = TimeZone.getDefault()
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)

            if (ActivityCompat.checkSelfPermission(getActivity()!!, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // A provider that rejects the event (no calendar to put it in) throws or returns
                // null; either way nothing is stored.
                mEventUri = try { cr.insert(CalendarContract.Events.CONTENT_URI, values) } catch (e: Exception) { null }
                // The provider returns the new event's URI with its id as the last segment. A null
                // URI gives 0, which means nothing is saved.
                val eventID: Long = mEventUri?.lastPathSegment?.toLong() ?: 0L
                if (eventID != 0L) {
                    item.calendarEventId = eventID.toInt()
                    Toast.makeText(getActivity(), getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    calendar.setImageResource(R.drawable.calendar_act)
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Column indexes follow the projection in queryingCalendar: 0 _ID, 1 ACCOUNT_NAME, 3
     * OWNER_ACCOUNT, 4 IS_PRIMARY. The first matching row wins, and the cursor is closed in every
     * case.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                // A calendar flagged as primary is taken at once.
                if (cur.getString(4) == "1") {
                    return cur.getLong(0)
                }
                // When the flag is absent, a calendar whose account name equals its owner account,
                // meaning the account's own calendar, is taken.
                if (cur.getString(4) == null && cur.getString(1) == cur.getString(3) ) {
                    return cur.getLong(0)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }
        // Reached when no row matches, or when the cursor is null or fails; the
        // NullPointerException from cur!! is caught above.
        return 0
    }

    /**
     * Queries the calendars of "com.google" accounts with the five columns getPrimaryCalendarId
     * reads by index. It also logs each such account name.
     */
    private fun queryingCalendar() : Cursor? {
        val cr = getActivity()!!.contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI
        val selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))"
        val accounts = AccountManager.get(getActivity()).getAccountsByType("com.google")
        val accountName = arrayOfNulls<String>(accounts.size)
        for (i in accounts.indices) {
            val account = accounts[i]
            Log.w("Calendar","AccountManager : " + account.name)
            accountName[i] = account.name
        }
        val selectionArgs = arrayOf("com.google")
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.IS_PRIMARY)
        // Returns the cursor unread and unclosed; getPrimaryCalendarId owns and closes it.
        return cr.query(uri, projection, selection, selectionArgs, null)
    }

    /**
     * Searches the event instances within the given time range for the title. Any hit counts as
     * the event existing, and the cursor is closed by use.
     */
    private fun checkIfEventExistsInCalendar(dtStart: Long, dtEnd: Long, title: String): Boolean {
        val projection = arrayOf(
            CalendarContract.Instances._ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_ID)
        val cursor = CalendarContract.Instances.query(getActivity()!!.contentResolver, projection, dtStart, dtEnd, title)
        return cursor.use { it.count > 0 }
    }

    /**
     * Inner class, so it can use the fragment's stripHtml and setCreateEventOnClick; it owns a
     * mutable list separate from listCalendar.
     */
    inner class OrderAdapter(
        private val context: Context, private var listCalendar: MutableList<CalendarItem>
    ) : BaseAdapter() {

        /**
         * Replaces the contents in place and tells the list view to redraw.
         */
        fun setItems(list: List<CalendarItem>) {
            listCalendar.clear()
            listCalendar.addAll(list)
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): CalendarItem {
            return listCalendar[position]
        }

        override fun getCount(): Int {
            return listCalendar.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView

            // Recycled row views are reused. That is why every field below is set on each call,
            // including clearing the hour text.
            if (view == null) {
                val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.calendar_listview_item, parent, false)
            }
            val day = view!!.findViewById<View>(R.id.day) as TextView
            val title = view.findViewById<View>(R.id.title) as TextView
            val html = view.findViewById<View>(R.id.html) as TextView
            val calendarImage = view.findViewById<View>(R.id.addToGoogleCalendar) as ImageView
            val item = listCalendar[position]
            title.text = item.title

            // A blank startHour, set by setArrayList for repeated hours, shows as an empty hour
            // cell.
            if (!item.startHour.isNullOrEmpty())
                day.text = item.startHour
            else
                day.text = ""

            html.text = if (item.html != null) stripHtml(item.html!!) else ""

            html.visibility = View.VISIBLE

            // Done for each bind, so a recycled row's icon and click target follow the current
            // item.
            setCreateEventOnClick(calendarImage, item)

            return view
        }
    }

    companion object {

        /**
         * Bare mode: the empty theme hides the toolbar and disables refresh in onCreateView.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?): Calendar {
            val calendar = Calendar()
            calendar.setArrayList(myAgenda)
            calendar.setTheme("")
            calendar.date = date
            return calendar
        }

        /**
         * Themed mode when theme is non-empty. The theme also picks the SPN or APEDT group on
         * refresh.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?): Calendar {
            val calendar = Calendar()
            calendar.setArrayList(myAgenda)
            calendar.date = date
            calendar.setTheme(theme)
            return calendar
        }

        /**
         * Same as the three-argument form, and also stores the colour in cor.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?, color: String): Calendar {
            val calendar = Calendar()
            calendar.setArrayList(myAgenda)
            calendar.date = date
            calendar.setTheme(theme)
            calendar.setColor(color)
            return calendar
        }

    }

}
