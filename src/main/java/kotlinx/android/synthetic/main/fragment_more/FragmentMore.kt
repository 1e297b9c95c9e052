/*
 * Each property looks its widget up again in the fragment's current view on every read, with
 * nothing cached, so it works only while the fragment has a view, between onCreateView and
 * onDestroyView; at any other time view!! throws. The id decides which widget comes back, and the
 * declared type is what callers see.
 */
package kotlinx.android.synthetic.main.fragment_more

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import pt.aldalor.encontrorenal2020.R

/**
 * The view accessors that Kotlin Android Extensions generated for layout fragment_more (the plugin
 * no longer loads): each id of the layout as a property of the fragment showing it.
 */

val Fragment.notification_history: View get() = view!!.findViewById<View>(R.id.notification_history)
/**
 * Every read runs findViewById again, so a caller that uses one of these many times can keep it in
 * a local.
 */
val Fragment.quiz_bt: View get() = view!!.findViewById<View>(R.id.quiz_bt)
val Fragment.em_destaque_bt: View get() = view!!.findViewById<View>(R.id.em_destaque_bt)
/**
 * Typed as ImageView: the view with this id must be one, or the read fails with a
 * ClassCastException.
 */
val Fragment.userimage: ImageView get() = view!!.findViewById<ImageView>(R.id.userimage)
/**
 * Typed as TextView so callers can change its text as well as its clicks; the same cast rule as
 * userimage holds.
 */
val Fragment.login_bt: TextView get() = view!!.findViewById<TextView>(R.id.login_bt)
val Fragment.noticias_bt: View get() = view!!.findViewById<View>(R.id.noticias_bt)
val Fragment.mapa_bt: View get() = view!!.findViewById<View>(R.id.mapa_bt)
val Fragment.galeria_bt: View get() = view!!.findViewById<View>(R.id.galeria_bt)
val Fragment.store_bt: View get() = view!!.findViewById<View>(R.id.store_bt)
val Fragment.selfies_bt: View get() = view!!.findViewById<View>(R.id.selfies_bt)
val Fragment.contacts_bt: View get() = view!!.findViewById<View>(R.id.contacts_bt)
val Fragment.facebook_bt: View get() = view!!.findViewById<View>(R.id.facebook_bt)
val Fragment.twitter_bt: View get() = view!!.findViewById<View>(R.id.twitter_bt)
val Fragment.instagram_bt: View get() = view!!.findViewById<View>(R.id.instagram_bt)
val Fragment.youtube_bt: View get() = view!!.findViewById<View>(R.id.youtube_bt)
val Fragment.website_bt: View get() = view!!.findViewById<View>(R.id.website_bt)
