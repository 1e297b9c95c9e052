/*
 * Shows a drawable loaded from local storage and hides the spinner whether the load succeeds or
 * fails.
 */
package pt.aldalor.encontrorenal2020

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target of Utils.loadImageGlide for an image already on the phone: shows it in imageView
 * and hides the loading progress bar once the load ends.
 */
class ShowImageTarget(imageView: ImageView, private val loading: ProgressBar) : DrawableImageViewTarget(imageView) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // super sets the drawable on the ImageView, with any transition, before the spinner is
        // hidden.
        super.onResourceReady(resource, transition)
        loading.visibility = View.GONE
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // super shows errorDrawable if there is one. The spinner is hidden either way, so a failed
        // load is not left spinning.
        super.onLoadFailed(errorDrawable)
        loading.visibility = View.GONE
    }
}
