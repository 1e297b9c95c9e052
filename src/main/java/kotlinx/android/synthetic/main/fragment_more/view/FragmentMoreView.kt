package kotlinx.android.synthetic.main.fragment_more.view

import android.view.View
import android.widget.ImageView

import pt.aldalor.encontrorenal2020.R

/**
 * The view accessors that Kotlin Android Extensions generated for layout fragment_more (the plugin
 * no longer loads), for the ids More.kt reaches through a view holding the layout.
 */

val View.userimage: ImageView get() = findViewById<ImageView>(R.id.userimage)
