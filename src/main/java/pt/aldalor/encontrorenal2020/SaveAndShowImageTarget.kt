/*
 * Saves a network-loaded bitmap to storage, writes its path into the image row, then displays it.
 * A failed load only hides the spinner.
 */
package pt.aldalor.encontrorenal2020

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition

import pt.aldalor.backend.database.tables.image.Image

/**
 * Glide target of Utils.loadImageGlide for an image fetched from its sourceLink: saves the bitmap
 * in the app's storage, records the file in image.path (and in the database) so the next load
 * reads it from the phone, then shows it and hides the loading progress bar.
 */
class SaveAndShowImageTarget(imageView: ImageView, private val loading: ProgressBar, private val image: Image) : BitmapImageViewTarget(imageView) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The check ignores case, so "a.PNG" gives png. Any other ending, or a null link, gives
        // jpg.
        val extension = if (image.sourceLink?.endsWith(".png", true) == true) "png" else "jpg"
        // The file is named after the image id.
        image.path = Utils.saveToInternalStorage(view.context, resource, image.id.toString(), extension)
        // The row is updated before display, so the stored path is already in the database when
        // the image shows.
        App.instance.database.imageDao.update(image)
        super.onResourceReady(resource, transition)
        loading.visibility = View.GONE
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // The spinner is hidden on failure too, so a failed load does not leave it running.
        super.onLoadFailed(errorDrawable)
        loading.visibility = View.GONE
    }
}
