/*
 * Fills the top_five_container layout with news rows read from the app database. onCreateView only
 * inflates the container, and onViewCreated does all the filling once the view exists. It clears
 * child_container, then adds either a single no-content placeholder or one row per item followed
 * by a see-more row. The items come from getInfoItemsFiltered, filtered on category NEWS_THEME
 * with the arguments 5, "createdOn" and false. Row clicks go to Utils.startDetailFragment and the
 * see-more row calls MainActivity.goToNews, so both casts need the fragment to be hosted by a
 * MainActivity.
 */
package pt.aldalor.encontrorenal2020.main_menu.top_five

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.main_menu.NEWS_THEME

class News : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts from an empty child_container, so only the views added below appear, whatever the
        // layout already holds.
        view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        val displayItems: List<InfoItem> =
            App.instance.database.getInfoItemsFiltered("category",
                NEWS_THEME, 5, "createdOn", false)

        // An empty result shows just the placeholder, with no see-more row.
        if(displayItems.isNullOrEmpty()) {
            // Inflating with a null parent drops the layout's own root layout params, which is why
            // they are set explicitly below.
            val no_content_available: View = layoutInflater.inflate(R.layout.layout_no_content_available, null)

            //Set the content with leftSpace
            Utils.setContentWithLeftSpace(activity!!, no_content_available)

            // MATCH_PARENT in both directions lets the placeholder fill the whole container.
            no_content_available.layoutParams =
                LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)

            view!!.findViewById<LinearLayout>(R.id.child_container).addView(no_content_available)
        }else {
            // Visits every index in order; for three items z takes 0, 1 and 2, so rows keep the
            // database order.
            for(z in 0..displayItems.size-1) {
                val itemListView: View = layoutInflater.inflate(R.layout.listview_item, null)

                val currentItem: InfoItem = displayItems[z]

                // A failed image load only prints the stack trace; the row is still filled and
                // added without its image.
                try {
                    Utils.fillImageView(
                        this,
                        itemListView.findViewById<ImageView>(R.id.image),
                        currentItem,
                        false,
                        false,
                        false
                    )
                } catch (exception: SQLException) {
                    exception.printStackTrace()
                }

                itemListView.findViewById<TextView>(R.id.title).text = currentItem.title
                // The subtitle comes from the item's optionsStored under the key "Subtitle".
                val itemSubtitle: String? = Utils.getValueFrom(currentItem.optionsStored, "Subtitle")
                // INVISIBLE, unlike GONE, keeps the subtitle's space, so rows without a subtitle
                // keep the same layout as the others.
                if(itemSubtitle.isNullOrEmpty()) {
                    itemListView.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
                }else {
                    itemListView.findViewById<TextView>(R.id.subtitle).text = itemSubtitle
                    itemListView.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
                }
                itemListView.findViewById<TextView>(R.id.likes).text = currentItem.likes.toString()

                itemListView.findViewById<TextView>(R.id.date).text = currentItem.formatedDate

                // The lambda captures this iteration's currentItem, so each row opens its own
                // item, and the activity is read and cast only when the row is clicked.
                itemListView.setOnClickListener {
                    val activity = activity as MainActivity
                    Utils.startDetailFragment(activity, currentItem, NEWS_THEME)
                }

                view!!.findViewById<LinearLayout>(R.id.child_container).addView(itemListView)

            }

            // Appended after the last item row, so it always sits at the bottom of the list.
            val see_more_layout: View = layoutInflater.inflate(R.layout.layout_see_more, null)

            see_more_layout.setOnClickListener {
                val activity: MainActivity = activity as MainActivity
                activity.goToNews()
            }

            view!!.findViewById<LinearLayout>(R.id.child_container).addView(see_more_layout)
        }
    }
}
