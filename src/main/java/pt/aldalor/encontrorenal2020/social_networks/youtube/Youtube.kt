/*
 * Reads its state from the arguments in onCreateView, shows it through an inner adapter over the
 * videos list, and fetches the next page with FetchVideos when the list is scrolled to its end.
 * The loading flag keeps at most one request in flight. postExecuteMethod clears that flag, stores
 * the new token and appends the new videos. When an answer brings a null token, whether on the
 * last page or after a failed read, no further request starts.
 */
package pt.aldalor.encontrorenal2020.social_networks.youtube

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

/**
 * The full list of a channel's videos. Arguments: VIDEOS (the first page), INFO_THEME (title),
 * IS_CHANNEL and, when there are more pages, NEXT_PAGE_TOKEN. Scrolling to the end loads the next
 * page; a row opens the video in YoutubeDetailActivity.
 */
class Youtube : ListFragment(), IYoutube {

    /**
     * Reassigned from the arguments on every onCreateView, so a recreated view starts again from
     * the first page and its token.
     */
    private var videos = ArrayList<VideoItem>()
    private var isChannel = true
    private var nextPageToken: String? = null
    /**
     * Set when a request starts and cleared when its answer arrives. onScroll fires repeatedly
     * while the list rests at its end, and without this flag each call would start another
     * request.
     */
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_youtube, container, false)
        // Unchecked cast: VIDEOS must hold an ArrayList of VideoItem.
        videos = arguments!!.getSerializable("VIDEOS") as ArrayList<VideoItem>
        isChannel = arguments!!.getBoolean("IS_CHANNEL")
        // An absent NEXT_PAGE_TOKEN gives null, which turns paging off from the start.
        nextPageToken = arguments!!.getString("NEXT_PAGE_TOKEN")
        Utils.navigationBar(view, arguments!!.getString("INFO_THEME")!!, activity!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listAdapter = VideoAdapter()
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // With first visible 3, 5 rows visible and 8 in total, 3 + 5 >= 8 means the end is
                // reached. A list shorter than the screen meets this on its first layout.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && nextPageToken != null && !loading) {
                    loading = true
                    // The channel id comes from preferences, or an empty string if it is missing.
                    // A null maxResults leaves the page size to the API.
                    FetchVideos(this@Youtube, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
                            isChannel, null, nextPageToken).execute()
                }
            }
        })
    }

    /**
     * The next page arrived: its videos go after the ones shown.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The flag is cleared even for an empty page, so the next scroll may try again whenever a
        // token remains.
        loading = false
        this.nextPageToken = nextPageToken
        this.videos.addAll(videos)
        // The videos are appended even when the fragment is detached; only the adapter
        // notification is skipped.
        if (isAdded) (listAdapter as VideoAdapter).notifyDataSetChanged()
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val intent = Intent(activity, YoutubeDetailActivity::class.java)
        // The clicked position indexes the videos list directly.
        intent.putExtra("videoId", videos[position].idVideo)
        startActivity(intent)
    }

    inner class VideoAdapter : BaseAdapter() {
        override fun getCount(): Int = videos.size

        override fun getItem(position: Int): Any = videos[position]

        /**
         * The id is just the position, so it changes if rows are inserted ahead of it.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: layoutInflater.inflate(R.layout.row_youtube, parent, false)
            val item = videos[position]
            Glide.with(this@Youtube).load(item.thumbnail)
                    .apply(RequestOptions().placeholder(R.drawable.image_not_found).centerCrop())
                    .into(row.findViewById<ImageView>(R.id.thumbnail))
            row.findViewById<TextView>(R.id.title).text = item.name
            row.findViewById<TextView>(R.id.subtitle).text = item.description
            row.findViewById<TextView>(R.id.date).text = item.date
            return row
        }
    }
}
