/*
 * Shows a day picker for one of two agendas, chosen by the "TAG" argument, and opens the event
 * list for the picked day. onCreateView inflates the layout, sets the navigation bar title and a
 * theme string from the tag, bolds three day headings and wires five buttons. Each click queries
 * the app database for that tag's events on a fixed day string, builds a Calendar fragment from
 * the result with a short day label and the theme, and hands it to
 * MainActivity.performTransaction.
 */
package pt.aldalor.encontrorenal2020.calendar

import android.database.SQLException
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class CalendarDayList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.pre_calendar_day, container, false)
        // arguments!! throws if the fragment was created without arguments; any tag other than
        // "SPN", null included, selects the APEDT agenda.
        val tag = arguments!!.getString("TAG")
        val theme: String
        if (tag == "SPN") {
            Utils.navigationBar(rootView, "Agenda SPN", activity!!)
            theme = getString(R.string.agendaspn)
        } else {
            Utils.navigationBar(rootView, "Agenda APEDT", activity!!)
            theme = getString(R.string.agendaapedt)
        }
        // Arguments for the fragment that button0 opens, so it receives the theme and the tag that
        // picked this agenda.
        val infoCalendar = Bundle()
        infoCalendar.putString("INFO_THEME", theme)
        infoCalendar.putString("TAG", tag)

        // One variable is reused for the three headings; setTypeface keeps each heading's current
        // typeface and only adds bold.
        var mDayTitle: TextView
        mDayTitle = rootView.findViewById(R.id.march19)
        mDayTitle.setTypeface(mDayTitle.typeface, Typeface.BOLD)
        mDayTitle = rootView.findViewById(R.id.march20)
        mDayTitle.setTypeface(mDayTitle.typeface, Typeface.BOLD)
        mDayTitle = rootView.findViewById(R.id.march21)
        mDayTitle.setTypeface(mDayTitle.typeface, Typeface.BOLD)

        val button0 = rootView.findViewById<View>(R.id.button0)
        // The tag and the day string together select the rows; the result is cast to ArrayList,
        // and a result of another List type would throw ClassCastException, which the catch below
        // does not handle.
        button0.setOnClickListener {
            try {
                val events = App.instance.database
                    .getCurrentCalendarEvents(tag, "26 out 2020")
                val newFragmentToShow = Calendar.newInstance(events as java.util.ArrayList<CalendarItem>, "26/10", theme)

                // Attached after newInstance, before the transaction, so the new fragment has the
                // arguments when it is shown.
                newFragmentToShow.setArguments(infoCalendar)

                (activity as MainActivity).performTransaction(newFragmentToShow)
            } catch (e: SQLException) {
                // A failed query is only printed: no fragment is opened and this screen stays.
                e.printStackTrace()
            }
        }

        val button1 = rootView.findViewById<View>(R.id.button1)
        // Same steps as button0, with its own day string and label.
        button1.setOnClickListener {
            try {
                val events = App.instance.database
                    .getCurrentCalendarEvents(tag, "27 out 2020")
                val newFragmentToShow =
                    Calendar.newInstance(events as java.util.ArrayList<CalendarItem>, "27/10",theme)

                (activity as MainActivity).performTransaction(newFragmentToShow)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        val button2 = rootView.findViewById<View>(R.id.button2)
        button2.setOnClickListener {
            try {
                val events = App.instance.database
                    .getCurrentCalendarEvents(tag, "28 out 2020")
                val newFragmentToShow =
                    Calendar.newInstance(events as java.util.ArrayList<CalendarItem>, "28/10", theme)

                (activity as MainActivity).performTransaction(newFragmentToShow)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        val button3 = rootView.findViewById<View>(R.id.button3)
        button3.setOnClickListener {
            try {
                val events = App.instance.database
                    .getCurrentCalendarEvents(tag, "29 out 2020")
                val newFragmentToShow =
                    Calendar.newInstance(events as java.util.ArrayList<CalendarItem>, "29/10", theme)

                (activity as MainActivity).performTransaction(newFragmentToShow)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        val button4 = rootView.findViewById<View>(R.id.button4)
        button4.setOnClickListener {
            try {
                val events = App.instance.database
                    .getCurrentCalendarEvents(tag, "30 out 2020")
                val newFragmentToShow = Calendar.newInstance(events as java.util.ArrayList<CalendarItem>, "30/10", theme)

                (activity as MainActivity).performTransaction(newFragmentToShow)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        // The click listeners capture tag, theme and infoCalendar, so each click works from the
        // values read when the view was created.
        return rootView
    }
}
