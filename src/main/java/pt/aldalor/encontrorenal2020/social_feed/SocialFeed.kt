/*
 * A ListFragment that inflates its layout with a navigation bar, installs an adapter over an
 * in-memory list of posts, and then asks the back office for posts. It passes a user id only for
 * the personal feed, followed by 0 and 100. When the callback brings a list, the list's contents
 * are replaced and the adapter is told. The adapter reads the same list directly, so rows always
 * show its current contents.
 */
package pt.aldalor.encontrorenal2020.social_feed

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

/**
 * The feed's posts, each with author, photo, text, date, likes and comments: the whole wall, or
 * with "isPersonalFeed" only the logged-in user's own posts.
 */
class SocialFeed : ListFragment() {

    /**
     * The adapter's only data. Each accepted answer clears and refills it rather than appending.
     */
    private val posts = ArrayList<APIInterface.FeedElement>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.social_feed, container, false)
        Utils.navigationBar(view, getString(R.string.feed), activity!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is set before the request starts, so the callback's cast always finds a
        // PostAdapter.
        listAdapter = PostAdapter()

        // No user asks for the wall; the user's id asks for that user's posts.
        val userId = if (arguments?.getBoolean("isPersonalFeed") == true)
            // A missing preference gives -1, which is sent on as the string "-1".
            App.instance.preferences.getInt("UserId", -1).toString()
        else null

        App.instance.backOffice.getFeedPosts(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // isAdded keeps an answer that arrives after the fragment has left from touching
                // it. A null or non-list response leaves the shown posts as they were.
                if (isAdded && response is List<*>) {
                    posts.clear()
                    // filterIsInstance drops any element of another type, so the list holds only
                    // FeedElement objects.
                    posts.addAll(response.filterIsInstance<APIInterface.FeedElement>())
                    (listAdapter as PostAdapter).notifyDataSetChanged()
                }
            }
        }, userId, 0, 100)
    }

    inner class PostAdapter : BaseAdapter() {
        override fun getCount(): Int = posts.size

        override fun getItem(position: Int): Any = posts[position]

        /**
         * Row ids come from post_id, not from the position.
         */
        override fun getItemId(position: Int): Long = posts[position].post_id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every field below is set on each call, whatever the reused row
            // showed before.
            val row = convertView ?: layoutInflater.inflate(R.layout.social_feed_item, parent, false)
            val post = posts[position]
            // Glide is bound to the fragment, so loads follow its lifecycle. The placeholder shows
            // until the author photo arrives or if it fails.
            Glide.with(this@SocialFeed).load(post.user_photo)
                    .apply(RequestOptions().placeholder(R.drawable.login_template).circleCrop())
                    .into(row.findViewById<ImageView>(R.id.user_image))
            row.findViewById<TextView>(R.id.user_name).text = post.user_name
            row.findViewById<TextView>(R.id.date).text = post.date
            row.findViewById<TextView>(R.id.text).text = post.text
            val photo = row.findViewById<ImageView>(R.id.photo)
            // Both branches set the visibility, because a recycled row may still carry the other
            // state from its previous post.
            if (post.photo.isNullOrEmpty()) {
                photo.visibility = View.GONE
            } else {
                photo.visibility = View.VISIBLE
                Glide.with(this@SocialFeed).load(post.photo).into(photo)
            }
            row.findViewById<TextView>(R.id.feed_likes).text = getString(R.string.feed_likes, post.likes)
            // The comment count is the size of the post's comments list, formatted into the string
            // resource.
            row.findViewById<TextView>(R.id.feed_comments).text = getString(R.string.feed_comments, post.comments.size)
            return row
        }
    }
}
