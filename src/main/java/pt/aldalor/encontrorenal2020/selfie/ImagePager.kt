/*
 * Shows the app's saved photos from the public Pictures folder as full-screen pages the user can
 * swipe through, starting at the page given in the arguments or at the one saved before the
 * fragment was recreated. onCreateView sets the button listeners and fills images before it
 * attaches the adapter, because the adapter reads its page count from that list. Delete and share
 * both act on the path at the pager's current index. After a delete, the PhotoGallery fragment is
 * refreshed and the screen goes back.
 */
package pt.aldalor.encontrorenal2020.selfie

import android.os.Bundle
import android.content.Intent
import android.os.Environment
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.STORAGE_PERMISSIONS
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.photos.selfie.PhotoGallery

class ImagePager : Fragment() {
    /**
     * Absolute photo paths; a page index in the pager is an index into this list.
     */
    private var images: ArrayList<String>? = null
    private var pager: ViewPager? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.image_pager, container, false)
        Utils.navigationBar(rootView, getString(R.string.selfies_label), activity!!)

        setButtonsOnClick(rootView)
        fetchPhotoPaths()
        val pagerPosition = arguments!!.getInt("PagerPosition", 0);
        // A saved position takes precedence over the argument: with PagerPosition 2 and a saved 5,
        // page 5 opens.
        val stateCurrentItem = (savedInstanceState?.getInt("STATE_POSITION") ?: pagerPosition)
        pager = rootView.findViewById(R.id.pager)
        pager!!.adapter = ImagePagerAdapter()
        pager!!.currentItem = stateCurrentItem

        return rootView
    }

    /**
     * Rebuilds the list on each call. The folder named after the app under Pictures is created
     * first if it is missing.
     */
    private fun fetchPhotoPaths() {
        images = ArrayList()
        val file = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), getString(R.string.app_name)
        )
        if (!file.exists()) {
            file.mkdirs()
        }
        // listFiles returns null when the path is not a readable directory; images then stays
        // empty and the pager has no pages.
        val files = file.listFiles()
        if (files != null) {
            // only entries whose name contains a dot (file extension) are treated as photos
            for (fi in files) {
                if (fi.name.contains(".")) images!!.add(fi.path)
            }
        }
    }

    /**
     * Writes the visible page under the same key that onCreateView reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_POSITION, pager!!.currentItem)
    }

    private fun setButtonsOnClick(rootView: View) {
        rootView.findViewById<ImageView>(R.id.button_removepicture).setOnClickListener { _ ->
            showConfirmDeletionDialog()
        }
        rootView.findViewById<ImageView>(R.id.button_share_picture).setOnClickListener {
            // Shares at once only when this check passes; otherwise onRequestPermissionsResult can
            // start the share later.
            if (Utils.checkStoragePermissions(this)) {
                shareImage()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any other request code, or any denied grant, shows a toast and opens the app's details
        // screen through Utils.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(
                activity, getString(R.string.storage_permission),
                Toast.LENGTH_LONG
            ).show()
            Utils.startInstalledAppDetailsActivity(
                activity
            )
        }
    }

    private fun shareImage() {
        try {
            // The file shared is the one on the page currently shown.
            val file = File(images!![pager!!.currentItem])

            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.type = "image/png"
            // The Uri comes from the FileProvider whose authority is the package name plus
            // ".provider". A file outside that provider's configured paths makes getUriForFile
            // throw, and the catch below handles it.
            share.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    activity!!, activity!!.packageName +
                            ".provider", file
                )
            )
            startActivity(share)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
        }

    }

    private fun showConfirmDeletionDialog() {
        AlertDialog.Builder(
                activity!!
        ).setMessage(getString(R.string.confirm_delete_photo))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.sim)
                ) { _, _ ->
                    val imagePath = images!![pager!!.currentItem]
                    // A file that can't be removed stays in the gallery.
                    if (!File(imagePath).delete()) {
                        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    // The cast expects a PhotoGallery registered under this tag. It is told which
                    // path was deleted, and then the back press leaves the pager.
                    val photoFragment =
                        this@ImagePager.activity!!.supportFragmentManager
                            .findFragmentByTag("PhotoGallery") as PhotoGallery
                    photoFragment.refreshView(imagePath)
                    this@ImagePager.activity!!.onBackPressed()
                }.show()
    }

    private inner class ImagePagerAdapter : PagerAdapter() {
        /**
         * Read when the adapter is created, so the fragment must be attached to an activity.
         */
        private val inflater: LayoutInflater = this@ImagePager.activity!!.layoutInflater

        override fun getCount(): Int {
            return images!!.size
        }

        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            val imageLayout = inflater.inflate(R.layout.image_fullscreen, view, false)
            val imageView = imageLayout.findViewById<ImageView>(R.id.image)

            // Glide is bound to this fragment's lifecycle and shows the placeholder until the file
            // loads.
            Glide.with(this@ImagePager)
                .load(File(images!![position]))
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .centerInside()
                        .placeholder(R.drawable.image_not_found)
                ).into(imageView)
            // The inflated layout is both the view added to the container and the key object
            // returned. isViewFromObject and destroyItem rely on that same object.
            view.addView(imageLayout, 0)
            return imageLayout
        }


        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

        }

        /**
         * The adapter keeps no state of its own; pages are rebuilt from images.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun startUpdate(container: View) {

        }

        override fun finishUpdate(container: View) {

        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    companion object {
        /**
         * Its value matches the literal key read in onCreateView.
         */
        private var STATE_POSITION = "STATE_POSITION"
    }
}
