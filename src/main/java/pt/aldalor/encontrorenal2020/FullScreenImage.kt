/*
 * Loads the image named by the ImagePath extra with Glide and scales it with fitCenter, so it fits
 * the screen without cropping. When loading fails, the image_not_found drawable is shown instead.
 */
package pt.aldalor.encontrorenal2020

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Shows the image at the "ImagePath" extra (a URL or a file path) over the whole screen.
 */
class FullScreenImage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_fullscreen)
        Glide.with(this)
            .load(intent.getStringExtra("ImagePath"))
            .apply(RequestOptions().fitCenter().error(R.drawable.image_not_found))
            .into(findViewById<ImageView>(R.id.image))
    }
}
