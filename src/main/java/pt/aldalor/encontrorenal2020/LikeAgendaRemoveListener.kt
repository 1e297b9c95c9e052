/*
 * Completes an optimistic unlike of a CalendarItem. The tap has already emptied the heart, so
 * success only shows item.likes, and failure puts the filled heart back. A null likesNum leaves
 * the count as it was. Neither branch makes another server call.
 */
package pt.aldalor.encontrorenal2020

import android.widget.ImageView
import android.widget.TextView
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener

/**
 * Answer to Utils.likeAgenda's unlike of a session.
 * The heart was changed before posting. On success (null) BackOffice has already put the item's
 * new count, and the user's like, in the item and the database, so the count is shown in
 * likesNum; on failure the heart goes back to filled.
 */
class LikeAgendaRemoveListener(private val likesNum: TextView?, private val item: CalendarItem, private val userId: Int,
        private val likeIcon: ImageView) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response == null) {
            likesNum?.text = item.likes.toString()
        } else {
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
        }
    }
}
