/*
 * Shows a screen with two bold-labelled buttons, each opening a CalendarDayList fragment through
 * the hosting MainActivity with a "TAG" argument of "SPN" or "APEDT". onCreateView inflates the
 * layout and stores the view and host activity in fields that initButtons and getButton then read,
 * so those fields must be set before initButtons runs.
 */
package pt.aldalor.encontrorenal2020.calendar

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class PreCalendar : Fragment() {

    private var v: View? = null
    private var activity: Activity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.pre_calendar, container, false)

        activity = getActivity()

        initButtons()

        // If arguments exist, the "INFO_THEME" string must be present or the !! throws; otherwise
        // the bar title falls back to the agenda string.
        if(arguments!= null) Utils.navigationBar(v!!, arguments!!.getString("INFO_THEME")!!, activity!!)
        else Utils.navigationBar(v!!, getString(R.string.agenda), activity!!)

        return v
    }

    private fun getButton(id: Int): FrameLayout {
        return v!!.findViewById<FrameLayout>(id)
    }

    private fun initButtons() {
        // Re-applies each label's current typeface with the bold style.
        v!!.findViewById<TextView>(R.id.spn).setTypeface(v!!.findViewById<TextView>(R.id.spn).typeface, Typeface.BOLD)
        v!!.findViewById<TextView>(R.id.apedt).setTypeface(v!!.findViewById<TextView>(R.id.apedt).typeface, Typeface.BOLD)
        // Both handlers cast the activity to MainActivity, so hosting this fragment in any other
        // activity throws on click.
        this.getButton(R.id.button_spn).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("TAG", "SPN")
            val fragment = CalendarDayList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }
        this.getButton(R.id.button_apedt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("TAG", "APEDT")
            val fragment = CalendarDayList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }
    }

}
