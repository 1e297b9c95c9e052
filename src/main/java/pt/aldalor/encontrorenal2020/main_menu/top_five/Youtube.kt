/*
 * Shows a short list of YouTube videos for the channel ID kept in the app preferences, then a "see
 * more" row. When the view is created, a FetchVideos task starts with this fragment as its
 * IYoutube receiver and 5 as its last argument. Its result comes back through postExecuteMethod,
 * which rebuilds child_container. That container ends up holding either a single no-content panel,
 * or one row per video followed by the see-more row. Tapping see-more runs a second fetch with its
 * own receiver and hands those results to a separate Youtube fragment through MainActivity.
 */
package pt.aldalor.encontrorenal2020.main_menu.top_five

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.sql.SQLException
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.social_networks.youtube.FetchVideos
import pt.aldalor.encontrorenal2020.social_networks.youtube.IYoutube
import pt.aldalor.encontrorenal2020.social_networks.youtube.VideoItem
import pt.aldalor.encontrorenal2020.social_networks.youtube.YoutubeDetailActivity

class Youtube : Fragment(), IYoutube {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fetch starts on every view creation, so coming back to this screen fetches again and
        // postExecuteMethod rebuilds the rows.
        FetchVideos(this, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID",
                ""), true, 5).execute()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The result arrives asynchronously. If the fragment is no longer added, or its view is gone
        // (the home left for another screen), view and activity can be null and the !! calls below
        // would throw.
        if (this.isAdded && view != null) {
            // The container is cleared first so that a repeated result replaces the earlier rows
            // instead of stacking duplicates under them.
            view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
            // When the list is empty, the container gets only the no-content panel. The early
            // return keeps the see-more row off the screen.
            if (videos.isEmpty()) {
                val notFound = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                Utils.setContentWithLeftSpace(activity!!, notFound)
                notFound.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                view!!.findViewById<LinearLayout>(R.id.child_container).addView(notFound)
                return
            }
            for (i in 0..videos.size - 1) {
                val view = layoutInflater.inflate(R.layout.row_youtube, null)
                val item = videos[i]
                // The same options object serves both the first thumbnail load and the fallback
                // load started in onLoadFailed, so both use the same placeholder, priority and
                // crop.
                val requestOptions = RequestOptions()
                        .priority(Priority.HIGH)
                        .placeholder(R.drawable.image_not_found)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
                // The first attempt always loads this URL built from the video id. item.thumbnail
                // is used only if this load fails.
                val thumbnailLink = "https://img.youtube.com/vi/" + item.idVideo + "/mqdefault.jpg"
                try {
                    Glide.with(this)
                            .load(thumbnailLink).apply(requestOptions).listener(object : RequestListener<Drawable?> {
                                // Falls back to the item's own thumbnail when the YouTube still can't be loaded
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                                    // Retries into the same ImageView with the item's own
                                    // thumbnail, posted because Glide refuses a new load inside
                                    // its callback. Returning false still lets Glide finish its
                                    // normal failure handling for the first request.
                                    view.post { Glide.with(this@Youtube).load(item.thumbnail).apply(requestOptions).into(view.findViewById<ImageView>(R.id.thumbnail)) }
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    return false
                                }
                            }).into(thumbnail)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
                val title = view.findViewById<TextView>(R.id.title)
                title.text = item.name
                val description = view.findViewById<TextView>(R.id.subtitle)
                description.text = item.description
                val date = view.findViewById<TextView>(R.id.date)
                date.text = item.date
                // Each listener captures its own item, so a tap opens the detail screen with that
                // row's video id.
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(activity, YoutubeDetailActivity::class.java)
                        intent.putExtra("videoId", item.idVideo)
                        activity!!.startActivity(intent)
                    }
                })
                // Rows are appended in list order, so the first video in the list is shown at the
                // top.
                this@Youtube.view!!.findViewById<LinearLayout>(R.id.child_container).addView(view)
            }
            // The see-more row is added after the loop, so it is always the last child of the
            // container.
            val seeMore = layoutInflater.inflate(R.layout.layout_see_more, null)
            val tv = seeMore.findViewById<TextView>(R.id.see_more_textview)
            tv.text = getString(R.string.see_more_male)
            seeMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The connectivity check happens at tap time. Offline, only the toast is shown
                    // and no fetch starts.
                    if (Utils.isOnline(activity!!)) {
                        // This fetch omits the final 5 argument, and its result goes to this
                        // anonymous receiver rather than to the fragment's own postExecuteMethod,
                        // so the home rows are not rebuilt.
                        FetchVideos(object : IYoutube {
                            override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
                                // The fetch can return after the panel was dropped (the pager
                                // moved on); a detached fragment has no screen to open it from.
                                if (!isAdded) return
                                val bundle = Bundle()
                                bundle.putSerializable("VIDEOS", videos)
                                bundle.putString("INFO_THEME", getString(R.string.youtube))
                                bundle.putBoolean("IS_CHANNEL", isChannel)
                                // The token is stored only when present, so the receiving fragment
                                // sees the key missing when no further page exists.
                                if (nextPageToken != null)
                                    bundle.putString("NEXT_PAGE_TOKEN", nextPageToken)
                                // The fully qualified name is needed because the target class has
                                // the same simple name as this fragment.
                                val youtubeFrag = pt.aldalor.encontrorenal2020.social_networks.youtube.Youtube()
                                youtubeFrag.arguments = bundle
                                (activity as MainActivity).performTransaction(youtubeFrag)
                            }
                        }, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""), true).execute()
                    } else
                        Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            })
            view!!.findViewById<LinearLayout>(R.id.child_container).addView(seeMore)
        }
    }
}
