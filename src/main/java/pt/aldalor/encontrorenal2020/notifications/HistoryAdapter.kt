/*
 * Shows notification history entries in a RecyclerView, filling each row's title, subtitle, body
 * and an image chosen by the notification's type. The adapter owns the mutable list passed to it,
 * so removeAt and setItems change that list in place and then tell the RecyclerView what changed.
 * For types 2 and 1 the image comes from stored content looked up in the app database, while types
 * 0 and 3 get fixed icons.
 */
package pt.aldalor.encontrorenal2020.notifications

import android.graphics.Matrix
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R

class HistoryAdapter(private val items: MutableList<APIInterface.NotificationObj>): RecyclerView.Adapter<HistoryAdapter.VH>() {
    /**
     * Each holder inflates its own row layout into the parent's context, so onCreateViewHolder
     * needs only the parent to build one.
     */
    class VH(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater
            .from(parent.context).inflate(R.layout.notifications_history_item, parent, false)) {

        fun bind(item: APIInterface.NotificationObj): Matrix = with(itemView) {
            findViewById<TextView>(R.id.title).text = item.title
            findViewById<TextView>(R.id.subtitle).text = item.subtitle
            findViewById<TextView>(R.id.description).text = item.body

            when(item.type){
                // Types 2 and 1 point to stored content whose first image is shown
                2, 1 -> {
                    // Type 2 is looked up through infoDao, and type 1 reaches the else branch and
                    // uses calendarDao, both keyed by contentID.
                    val content = when(item.type){
                        2 ->
                                App.instance.database.infoDao.queryForId(item.contentID)
                        else ->
                                App.instance.database.calendarDao.queryForId(item.contentID)
                    }

                    // A missing record and a record with no first image both fall back to the
                    // image_not_found drawable, so rows of types 1 and 2 always get some image
                    // set.
                    if(content != null){
                        val image = App.instance.database.lookupFirstImageFor(content)

                        if(image != null){
                            // Glide loads the image's sourceLink without blocking this call and
                            // centre-crops it into the row's image view.
                            Glide
                                    .with(this)
                                    .load(image.sourceLink)
                                    .apply(RequestOptions().centerCrop())
                                    .into(findViewById<ImageView>(R.id.image))
                        }else
                            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)
                    }else
                        findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)
                }
                0 -> {
                    findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_info_black_24dp)
                }
                3 -> {
                    findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_web_black_24dp)
                }
            }

            findViewById<TextView>(R.id.date).text = System.nanoTime().toString()
            findViewById<ImageView>(R.id.image).imageMatrix
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(parent)
    override fun onBindViewHolder(holder: VH, position: Int) { holder.bind(items[position]) }

    override fun getItemCount(): Int = items.size

    /**
     * Notifies only the removed position so the RecyclerView can animate that single row away; a
     * position outside 0 until size makes removeAt throw.
     */
    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Replaces the list contents in place and redraws every row; an empty list leaves the screen
     * with no rows.
     */
    fun setItems(notificationList: List<APIInterface.NotificationObj>) {
        items.clear()
        items.addAll(notificationList)
        notifyDataSetChanged()
    }

    /**
     * Lets callers read a notification by position, as the swipe handler does before removing its
     * row.
     */
    fun getItem(position: Int): APIInterface.NotificationObj = items[position]
}
