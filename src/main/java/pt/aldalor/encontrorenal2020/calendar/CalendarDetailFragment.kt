/*
 * Shows one calendar session, looked up by the integer "id" argument, on top of DetailFragment.
 * onCreateView reads the id and theme, loads the CalendarItem into the inherited item field and
 * passes the inflated view to setLayout. The setContent and setBottomButtons overrides each call
 * the base version first and then cast item to CalendarItem, so item must be loaded before either
 * runs.
 */
package pt.aldalor.encontrorenal2020.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.lists.small_rows_list.DetailFragment
import pt.aldalor.imageslider.SliderLayout

class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        // With no container there is nothing to inflate into, so no view is made.
        if (container == null) return null
        val rootView = inflater.inflate(R.layout.calendar_detail_view, container, false)
        try {
            // Missing arguments give no view; getInt returns 0 when "id" is absent, while a
            // missing "theme" throws at the !!.
            val args = arguments ?: return null
            val id = args.getInt("id")
            this.theme = args.getString("theme")!!
            item = App.instance.database.calendarDao.queryForId(id)
        } catch (e: SQLException) {
            // A failed query leaves no item to show, so the fragment shows nothing, as without
            // arguments.
            e.printStackTrace()
            return null
        }

        // activity!! requires the fragment to be attached.
        setLayout(rootView, activity!!)
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        val i = item as CalendarItem

        var view =rootView.findViewById<TextView>(R.id.title_main)
        view.text = i.title

        // The gradient is looked up inside the slider and hidden.
        val gradient = rootView.findViewById<SliderLayout>(R.id.slider).findViewById<View>(R.id.gradient)
        gradient.visibility = View.GONE

        val locale = Locale.getDefault()
        val sdf = SimpleDateFormat("HH:mm", locale)
        // The end time is formatted in the device locale and default time zone; e.g. startDate
        // "Mon", startHour "09:00" and an end time of 10:30 give "Mon, 09:00 - 10:30".
        val title = i.startDate + ", " + i.startHour + " - " + sdf.format(Date(i.endTimeInMillis))

        view = rootView.findViewById(R.id.subtitle)
        if (title.isEmpty())
            view.visibility = View.GONE
        else {
            view.text = title
            view.visibility = View.VISIBLE
        }

        val location = i.location
        // The location view is shown only for a non-empty location; otherwise it keeps the
        // visibility set in the layout.
        if (location != null && location.isNotEmpty()) {
            view = rootView.findViewById(R.id.location)
            view.text = location
            view.visibility = View.VISIBLE
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        val context = activity!!
        val videoLink = (item as CalendarItem).videoLink
        val buttonImageView = v.findViewById<ImageView>(R.id.video_button_icon)
        val button = v.findViewById<View>(R.id.video_button)
        Utils.startYoutubeWithFullscreenOption(context, videoLink, buttonImageView, button)

        // The heart shows the user's like; a click likes or unlikes the session.
        val likeIcon = v.findViewById<ImageView>(R.id.likes_icon)
        // The filled heart is set only for a liked item; otherwise the icon from the layout stays.
        if (Utils.userLikesItem(item)) likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
        likeIcon.setOnClickListener { Utils.likeAgenda(this, likeIcon, null, item as CalendarItem) }
    }
}
