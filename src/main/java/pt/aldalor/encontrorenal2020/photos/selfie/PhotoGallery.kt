/*
 * Lists the image files of one public Pictures folder into a list that the grid adapter reads
 * directly, and opens a pager at the tapped position. The list belongs to the fragment rather than
 * the view, so it is rebuilt on each onCreateView and trimmed in place by refreshView.
 */
package pt.aldalor.encontrorenal2020.photos.selfie

import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.selfie.ImagePager

/**
 * The selfies saved in Pictures/<app_name>, in a grid. A cell opens ImagePager at that photo;
 * ImagePager finds this screen by its tag "PhotoGallery" to drop a deleted photo (refreshView).
 */
class PhotoGallery : Fragment() {
    /**
     * Shared by the adapter and refreshView; a position in this list is also a position in the
     * pager.
     */
    private val photos = ArrayList<String>()
    /**
     * Kept as a field so refreshView can notify the same adapter that the grid holds.
     */
    private val adapter = PhotoAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.selfie_gallery, container, false)
        Utils.navigationBar(rootView, getString(R.string.selfies_label), activity!!)

        // The same files in the same order as ImagePager lists them, so a cell's position is its
        // page there.
        photos.clear()
        // A view rebuilt on return from the back stack reuses this fragment and its list, hence
        // the clear just before.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty. Only names containing a dot are kept.
        folder.listFiles()?.forEach { if (it.name.contains(".")) photos.add(it.path) }

        val grid = rootView.findViewById<GridView>(R.id.gridview)
        // Shown instead of the grid while the adapter reports 0 items.
        grid.emptyView = rootView.findViewById(R.id.no_content_available)
        grid.adapter = adapter
        grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val pager = ImagePager()
            // The tapped cell's position becomes the pager's start page.
            pager.arguments = Bundle().apply { putInt("PagerPosition", position) }
            (activity as MainActivity).performTransaction(pager)
        }
        return rootView
    }

    /**
     * Drops a photo that was deleted elsewhere.
     */
    fun refreshView(path: String) {
        // Matches by equal path string. An unknown path changes nothing, though the grid still
        // redraws.
        photos.remove(path)
        adapter.notifyDataSetChanged()
    }

    private inner class PhotoAdapter : BaseAdapter() {
        override fun getCount(): Int = photos.size

        override fun getItem(position: Int): String = photos[position]

        /**
         * Positions double as ids, so an item's id changes when an earlier one is removed.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled cell is reused, and Glide's into() on it cancels the load that cell was
            // showing before.
            val cell = convertView ?: layoutInflater.inflate(R.layout.photos_gallery_item, parent, false)
            // The load is tied to this fragment's lifecycle, so it stops when the fragment is
            // destroyed.
            Glide.with(this@PhotoGallery)
                .load(File(getItem(position)))
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.image_not_found))
                .into(cell.findViewById<ImageView>(R.id.itemgallery))
            return cell
        }
    }
}
