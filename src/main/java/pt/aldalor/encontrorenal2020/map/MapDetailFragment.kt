/*
 * Shows the detail screen for one interest point using the shared DetailFragment layout.
 * onCreateView reads an id and a theme from the arguments, loads the InterestPoint with that id
 * through the database DAO, and then calls setLayout. The two overrides adapt the generic layout:
 * setContent fills the title and an optional location and hides the date block, and
 * setBottomButtons greys the video icon and hides the likes group.
 */
package pt.aldalor.encontrorenal2020.map

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.lists.small_rows_list.DetailFragment

class MapDetailFragment : DetailFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // With no container there is nowhere to attach the view, so no view is created.
        if (container == null)
            return null
        val rootView = inflater.inflate(R.layout.detail_view, container, false)
        try {
            // Without arguments the method returns before setLayout. getInt yields 0 when the id
            // key is missing.
            val bundle = arguments ?: return null
            val id = bundle.getInt("id")
            this.theme = bundle.getString("theme")!!
            // If the query throws SQLException, item keeps its previous value and the layout is
            // still built from it.
            item = App.instance.database.interestPointsDao.queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        setLayout(rootView, activity!!)
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // This cast requires item to be an InterestPoint, as loaded in onCreateView.
        val item = item as InterestPoint
        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = item.title
        title.visibility = View.VISIBLE
        val location = item.location
        val address = rootView.findViewById<TextView>(R.id.subtitle)
        // A null or empty location removes the subtitle from the layout entirely instead of
        // leaving a blank line.
        if (location.isNullOrEmpty())
            address.visibility = View.GONE
        else {
            address.text = location
            address.visibility = View.VISIBLE
        }
        val dateParent = rootView.findViewById<LinearLayout>(R.id.date_parent)
        dateParent.visibility = View.GONE
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        // The filter tints the icon's existing drawable gray. Hiding the likes icon's parent
        // removes the whole likes group, not just the icon.
        v.findViewById<ImageView>(R.id.video_button_icon).drawable
                .setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        (v.findViewById<View>(R.id.likes_icon).parent as View).visibility = View.GONE
    }
}
