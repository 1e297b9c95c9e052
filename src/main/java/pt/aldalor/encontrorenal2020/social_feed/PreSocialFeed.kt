/*
 * Shows the feed entry screen with two buttons that each swap the main activity's content for a
 * SocialFeed fragment. The "my publications" button adds an "isPersonalFeed" flag, and it does so
 * only when a non-empty "Username" is stored in the app preferences. Otherwise it shows an alert
 * with the no-login message.
 */
package pt.aldalor.encontrorenal2020.social_feed

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class PreSocialFeed : Fragment() {
    private var activity: Activity? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pre_social_feed, container, false)

        Utils.navigationBar(view, getString(R.string.feed), getActivity()!!)
        // The click listeners below use this field to reach MainActivity, so it has to be set
        // before either button can be tapped.
        activity = getActivity()
        var feedButton = view.findViewById<View>(R.id.btmural) as Button
        var myPublicationsButton = view.findViewById<View>(R.id.btmypub) as Button
        myPublicationsButton.setOnClickListener()
        {
            // The user counts as logged in when the stored "Username" is not empty; a missing key
            // reads as "" and so counts as no session.
            if(checkUserHasSession())
            {
                // The "isPersonalFeed" flag is the only thing that differs from the mural button,
                // which passes no arguments at all.
                val b = Bundle()
                b.putBoolean("isPersonalFeed", true);
                val feed = SocialFeed()
                feed.arguments = b
                (activity as MainActivity).performTransaction(feed)
            }
            else
            {
                // The OK listener is empty, so tapping it just closes the dialog and the screen
                // stays as it is.
                val alertDialogBuilder  = android.app.AlertDialog.Builder(getContext()).setMessage(getContext()!!.getString(R.string.no_login))
                    // Add the buttons
                    .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->

                    })

                alertDialogBuilder.show();


            }

        }

        feedButton.setOnClickListener()
        {
            (activity as MainActivity).performTransaction(SocialFeed())
        }
        return view
    }


    companion object
    {
        private fun checkUserHasSession(): Boolean = App.instance.preferences.getString("Username", "") != ""
    }
}
