/*
 * Displays a freshly saved photo file without caching it. A button then starts an AsyncTask that
 * draws the watermark drawable in the bottom-left corner and rewrites the same file as JPEG. On
 * success the task opens the gallery; on failure it shows a toast and re-enables the button.
 */
package pt.aldalor.encontrorenal2020.photos.selfie

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileOutputStream
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

/**
 * Shows the selfie TakeAPhoto just saved (argument "PHOTO_PATH"). Its button draws the sticker onto
 * that file and opens the selfie gallery.
 */
class PhotoAddSticker : Fragment() {
    /**
     * Set in onCreateView and read by the task on its worker thread.
     */
    private lateinit var path: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.photo_add_sticker, container, false)
        Utils.navigationBar(rootView, getString(R.string.selfies_label), activity!!)
        path = arguments!!.getString("PHOTO_PATH")!!

        // Not cached, so the gallery later shows the file with its sticker, not this copy.
        Glide.with(this)
            .load(File(path))
            .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
            .into(rootView.findViewById<ImageView>(R.id.photo))

        // The button is disabled at once so a double tap cannot start two tasks writing the same
        // file. It is enabled again only after a failure.
        rootView.findViewById<View>(R.id.button_add_sticker).setOnClickListener { button ->
            button.isEnabled = false
            AddSticker(button).execute()
        }
        return rootView
    }

    /**
     * Draws the sticker onto the saved photo and writes it back; true when written.
     */
    private inner class AddSticker(private val button: View) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void?): Boolean {
            return try {
                // decodeFile gives an immutable bitmap, or null when the file cannot be decoded;
                // the resulting exception is caught below and yields false. Canvas can only draw
                // on the mutable ARGB_8888 copy.
                val photo = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true)
                // Fitted inside the photo and pinned to its bottom-left corner, as TakeAPhoto's
                // watermark is. Glide's get() blocks, which is why this runs in the background.
                val sticker = Glide.with(this@PhotoAddSticker)
                    .asBitmap()
                    .load(R.drawable.watermark)
                    .apply(RequestOptions().centerInside())
                    .submit(photo.width, photo.height)
                    .get()
                // x is 0 and y is the photo height minus the sticker height. centerInside never
                // enlarges, so a 600×200 sticker on a 3000×4000 photo stays 600×200 and is drawn
                // at y 3800.
                Canvas(photo).drawBitmap(sticker, 0f, (photo.height - sticker.height).toFloat(), null)
                // Overwrites the original at JPEG quality 100. The Boolean that compress returns
                // becomes the value of the try, and use closes the stream even when writing
                // throws.
                FileOutputStream(path).use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        override fun onPostExecute(written: Boolean) {
            // The task can end after the user has left the screen; a detached fragment has no
            // activity, so nothing more is done.
            if (!isAdded) return
            if (written) {
                (activity as MainActivity).performTransaction(PhotoGallery())
            } else {
                Toast.makeText(activity, getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show()
                // Enabled again so the user can retry.
                button.isEnabled = true
            }
        }
    }
}
