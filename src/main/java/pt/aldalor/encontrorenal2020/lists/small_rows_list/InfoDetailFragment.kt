/*
 * Shows the detail screen of one info item. onCreateView reads an item id and a theme from the
 * fragment arguments, loads the item through the database's info DAO, and picks the layout by
 * theme before passing it to setLayout. setContent and setBottomButtons then fill the title,
 * author, subtitle, image, video button and like icon. They share the inherited item and theme
 * fields, and both cast item to InfoItem, so they depend on onCreateView having stored one.
 */
package pt.aldalor.encontrorenal2020.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException

import com.facebook.R as FacebookR

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.main_menu.ORADORES_THEME

class InfoDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is built and the fragment has no layout.
        container ?: return null

        var rootView = inflater.inflate(R.layout.detail_view, container, false)

        try { // Get fields from `parent`
            val startingBundle = arguments ?: return null
            val itemID = startingBundle.getInt("id")

            // A missing "theme" argument leaves theme null, so neither the notification remap nor
            // the oradores layout applies.
            theme = startingBundle.getString("theme")

            val itemRef = App.instance.database.infoDao.queryForId(itemID) as Item
            item = itemRef

            // In Notifications this detail view receives an InfoItem, whose category replaces the theme
            itemRef.let {
                // Opened from Notifications, theme is replaced by the item's category; an InfoItem
                // whose category equals ORADORES_THEME therefore gets the oradores layout below.
                if (theme == getString(R.string.notifications) && it is InfoItem) {
                    theme = it.category
                }
            }
        } catch (e: SQLException) {
            // A failed query is only logged; the view is still built with whatever theme and item
            // were set before the failure.
            e.printStackTrace()
        }

        // This check must run after the notification remap so that the remapped category can
        // select the layout.
        if (theme == ORADORES_THEME) {
            // Overwriting the layout with a special case
            rootView = inflater.inflate(R.layout.detail_view_oradores, container, false)
        }

        setLayout(rootView, activity!!)

        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        val item = item as InfoItem

        if (theme == ORADORES_THEME) {
            Utils.fillImageView(this,
                    rootView.findViewById<ImageView>(FacebookR.id.image), item, false, false, true
            )
        }

        val author = rootView.findViewById<TextView>(R.id.author)
        // The author line is only written when the stored options hold "Autor"; otherwise the
        // layout's own text stays.
        Utils.getValueFrom(item.optionsStored,"Autor")?.let {
            author.text =  String.format(resources.getString(R.string.by_author), it)
        }

        // Defining the title
        val titleText: TextView = rootView.findViewById(R.id.title_main)
        if (item.isShowTitle) {
            titleText.text = item.title
            titleText.visibility = View.VISIBLE
        } else {
            // With the title gone, the date row gets a 10dp bottom margin; the cast requires its
            // parent to be a RelativeLayout.
            titleText.visibility = View.GONE
            val params = rootView.findViewById<LinearLayout>(R.id.date_parent).layoutParams
                    as RelativeLayout.LayoutParams
            params.bottomMargin = Utils.dpToPx(10, activity)
            rootView.findViewById<LinearLayout>(R.id.date_parent).layoutParams = params
        }

        val subtitle: TextView = rootView.findViewById<TextView>(R.id.subtitle).apply {
            Utils.getValueFrom(item.optionsStored,"Subtitle").let { // Handling for no subtitle
                // Both a missing and an empty "Subtitle" value hide the view.
                if (it.isNullOrEmpty()) visibility = View.GONE
                else {
                    text = it
                    visibility = View.VISIBLE
                }
            }
        }

        App.instance.database.lookupFirstImageFor(item)
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val item = item as InfoItem
        val activity = activity!!

        val youtubeButton: ImageView = v.findViewById(R.id.video_button_icon)
        val youtubeButtonContainer: View = v.findViewById(R.id.video_button)

        Utils.startYoutubeWithFullscreenOption(activity, item,
                youtubeButton, youtubeButtonContainer, "Video Link"
        )

        // The heart shows the user's like; a click likes or unlikes the item.
        val likeIcon: ImageView = v.findViewById(R.id.likes_icon)
        // The icon is only changed when the item is liked; otherwise the layout's default drawable
        // stays.
        if (Utils.userLikesItem(item)) likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
        likeIcon.setOnClickListener { Utils.likeItem(this, likeIcon, null, item) }
    }

}
