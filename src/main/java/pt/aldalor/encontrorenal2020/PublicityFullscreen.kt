/*
 * Reads one publicity row from the app database by id and shows its image through Glide. When the
 * row asks for it, the fragment schedules its own removal.
 */
package pt.aldalor.encontrorenal2020

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Shows the publicity stored under the "id" argument full screen; with an AUTO_CLOSE_TIME it leaves
 * the back stack after that many seconds.
 */
class PublicityFullscreen : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.publicity_fullscreen, container, false)
        val publicity = App.instance.database.publicityDao.queryForId(arguments!!.getInt("id"))
        Glide.with(this).load(publicity.sourceLink).into(view.findViewById<ImageView>(R.id.image))
        // isAutoCloseTime gives seconds or null, and null leaves the screen open. With 5, the pop
        // runs after 5000 ms, and only if the fragment is still resumed by then.
        publicity.isAutoCloseTime()?.let { seconds ->
            view.postDelayed({ if (isResumed) fragmentManager!!.popBackStack() }, seconds * 1000L)
        }
        return view
    }
}
