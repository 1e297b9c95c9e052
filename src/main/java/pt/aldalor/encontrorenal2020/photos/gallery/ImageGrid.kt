/*
 * Shows a grid of image links and opens the tapped one full screen. onCreateView reads an optional
 * theme argument, fills the shared itemsAdaptor list through fetchData and gives that list to
 * ImageAdapter, which loads each link with Glide. Pull-to-refresh goes through update, which asks
 * the back office for a token and may show an update dialog. performUpdates then fetches infos
 * and, on a null response, rebuilds the list from the database. The adapter and the click listener
 * both read itemsAdaptor by position, so it must be refilled before notifyDataSetChanged.
 */
package pt.aldalor.encontrorenal2020.photos.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.FullScreenImage
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom
import pt.aldalor.encontrorenal2020.main_menu.GALERIA_THEME

class ImageGrid : Fragment() {

    private lateinit var listView: GridView
    private lateinit var swipe: SwipeRefreshCustom
    private lateinit var adapter: ImageGrid.ImageAdapter

    /**
     * Image source links in grid order. fetchData only appends, so any refill must clear it first
     * or links repeat.
     */
    private var itemsAdaptor: MutableList<String> = ArrayList()

    private var activity: Activity? = null
    private var theme : String? = null
    /**
     * Set once in onCreateView and read by fetchData to choose which query to run.
     */
    private var getFromDatabase : Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.photos_gallery, container, false)
        activity = getActivity()
        theme = arguments?.getString("INFO_THEME")
        // Without an explicit theme the gallery shows every stored image
        getFromDatabase = (theme == null)
        if (theme == null) {
            theme = GALERIA_THEME
        }
        // The fallback above makes theme non-null here. activity!! assumes the fragment is
        // attached.
        Utils.navigationBar(view, theme!!, activity!!)

        listView = view.findViewById(R.id.gridview)
        // GridView shows this view by itself whenever the adapter count is zero.
        listView.emptyView = view.findViewById(R.id.no_content_available)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val intent = Intent(getActivity(), FullScreenImage::class.java)
                // The click position indexes the same list that getItem reads, so the tapped cell
                // and the opened path match.
                intent.putExtra("ImagePath", itemsAdaptor[position])
                startActivity(intent)
            }
        }

        // Fills the list before the adapter is attached, so the first layout already has the right
        // count.
        fetchData()
        adapter = ImageAdapter()
        listView.adapter = adapter

        swipe = view.findViewById(R.id.swipe_container)
        swipe.setMyScrollableView(listView)
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!)) {
                    update()
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    // When offline there is no callback to stop the spinner, so it is stopped
                    // here.
                    swipe.isRefreshing = false
                }
            }
        })

        return view
    }

    /**
     * Appends links synchronously from the local database. With no theme, every image row is
     * added. Otherwise info items of the theme's category, ordered by orderValue, each add their
     * first image, and items without one are skipped. For example, three infos where one has no
     * image give two cells.
     */
    private fun fetchData() {
        if (getFromDatabase) {
            val imageList = App.instance.database.imageDao.queryForAll()
            imageList.forEach {
                itemsAdaptor.add(it.sourceLink)
            }
        } else {
            val infoList =
                App.instance.database.getInfoItemsFiltered(
                    "category",
                    theme,
                    -1,
                    "orderValue",
                    true
                )
            infoList.forEach {
                val first = App.instance.database.lookupFirstImageFor(it)
                first?.let { itemsAdaptor.add(it.sourceLink) }
            }
        }
    }


    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Callbacks can arrive after the fragment is detached, when activity and view are
                // gone, so they are ignored then.
                if (isAdded) {
                    // Only an Int response goes to the dialog check. Null or any other type
                    // updates directly.
                    if (response == null || response !is Int) {
                        performUpdates()
                    } else {
                        // If showUpdateDialog returns false, updates run at once. Otherwise the
                        // spinner stops and updates run only from the dialog's button callback.
                        if (!Utils.showUpdateDialog(
                                response,
                                activity!!,
                                { _, _ ->
                                    performUpdates()
                                },
                                view!!.findViewById(R.id.update_available)
                            )
                        ) {
                            performUpdates()
                        } else {
                            swipe.isRefreshing = false
                        }
                    }
                }
            }
        })
    }


    fun performUpdates() {
        // Asks for the theme this grid shows (GALERIA_THEME when none was given).
        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipe.isRefreshing = false
                    // Only a null response rebuilds the list. Any other value leaves the grid as
                    // it was, with the spinner already stopped.
                    if (response == null) {
                        // Cleared first because fetchData appends.
                        itemsAdaptor.clear()
                        fetchData()
                        adapter.notifyDataSetChanged()
                    }
                }
            }

        }, theme!!, 0, 100)
    }

    /**
     * An inner class, so it reads the fragment's itemsAdaptor and activity directly.
     */
    inner class ImageAdapter : BaseAdapter() {

        override fun getItem(position: Int): String {
            return itemsAdaptor[position]
        }

        override fun getCount(): Int {
            return itemsAdaptor.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Reuses a recycled cell when GridView passes one, and inflates only for new cells.
            val imageLayout = convertView ?: activity!!.layoutInflater.inflate(
                R.layout.photos_gallery_item, parent,
                false
            )

            val imageView = imageLayout.findViewById(R.id.itemgallery) as ImageView
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_not_found)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()

            // Tying Glide to the fragment cancels pending loads when the fragment stops.
            // DiskCacheStrategy.ALL keeps both the source and the center-cropped result on disk.
            Glide.with(this@ImageGrid)
                .load(getItem(position))
                .apply(options)
                .into(imageView)

            return imageLayout
        }
    }
}
