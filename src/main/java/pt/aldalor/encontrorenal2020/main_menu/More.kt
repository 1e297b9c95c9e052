/*
 * A menu fragment where each button either builds an argument Bundle and passes a new fragment to
 * MainActivity.performTransaction, or opens a stored link with an ACTION_VIEW intent. Links, ids,
 * the username and the profile picture are read from App.instance.preferences, which onCreateView
 * stores before onViewCreated and onResume use it. The YouTube button starts FetchVideos with this
 * fragment as the IYoutube callback, and postExecuteMethod turns the returned videos into a
 * Youtube screen. The selfie button can also reach TakeAPhoto later, through
 * onRequestPermissionsResult.
 */
package pt.aldalor.encontrorenal2020.main_menu

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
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

import kotlinx.android.synthetic.main.fragment_more.*
import kotlinx.android.synthetic.main.fragment_more.view.*

import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BOForm
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.PHOTO_PERMISSIONS
import pt.aldalor.encontrorenal2020.lists.DetailedList
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.encontrorenal2020.map.Maps
import pt.aldalor.encontrorenal2020.notifications.NotificationsHistory
import pt.aldalor.encontrorenal2020.photos.gallery.ImageGrid
import pt.aldalor.encontrorenal2020.photos.selfie.TakeAPhoto
import pt.aldalor.encontrorenal2020.social_feed.PreSocialFeed
import pt.aldalor.encontrorenal2020.social_networks.Twitter
import pt.aldalor.encontrorenal2020.social_networks.youtube.FetchVideos
import pt.aldalor.encontrorenal2020.social_networks.youtube.IYoutube
import pt.aldalor.encontrorenal2020.social_networks.youtube.VideoItem
import pt.aldalor.encontrorenal2020.social_networks.youtube.Youtube
import pt.aldalor.encontrorenal2020.user_profile.UserProfile

/**
 * These pick fixed positions 3, 2 and 5 of BuildConfig.THEMES_ARRAY_NOT_PARSED, so the array needs
 * at least six entries or reading these values throws.
 */
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val PASSATEMPOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[5]

class More : Fragment(), IYoutube {


    /**
     * Stays null until onCreateView, and every use dereferences it with !!. The Fragment lifecycle
     * calls onCreateView before onViewCreated and onResume, which keeps those calls from failing.
     */
    private var preferences: SharedPreferences? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preferences = App.instance.preferences
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The picture is loaded once here. onResume loads it again depending on the login state.
        fetchUserPicture(view.userimage)

        // The notification history and quiz buttons both pass the menu_form string as their
        // INFO_THEME.
        notification_history.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.menu_form))
            val notificationsHistory = NotificationsHistory()
            notificationsHistory.arguments = bundle
            (activity as MainActivity).performTransaction(notificationsHistory)
        }

        quiz_bt.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.menu_form))
            val inqueritos = BOForm()
            inqueritos.arguments = bundle
            (activity as MainActivity).performTransaction(inqueritos)
        }


        em_destaque_bt.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.highlights_label))

            val highlights = ViewPagerWithList()
            highlights.arguments = bundle
            (activity as MainActivity).performTransaction(highlights)
        }

        // The picture and the login button lead to the same UserProfile screen.
        userimage.setOnClickListener {
            (activity as MainActivity).performTransaction(UserProfile())
        }


        login_bt.setOnClickListener {
            (activity as MainActivity).performTransaction(UserProfile())
        }

        noticias_bt.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", NEWS_THEME)
            val noticias = ViewPagerWithList()
            noticias.arguments = bundle
            (activity as MainActivity).performTransaction(noticias)
        }


        mapa_bt.setOnClickListener {
            (activity as MainActivity).performTransaction(Maps())

        }

        // The Bundle is empty, so ImageGrid receives arguments with no INFO_THEME key.
        galeria_bt.setOnClickListener {
            val bundle = Bundle()
            val galeria = ImageGrid()
            galeria.arguments = bundle
            (activity as MainActivity).performTransaction(galeria)

        }

        store_bt.setOnClickListener {
            (activity as MainActivity).performTransaction(PreSocialFeed())
        }

        // When the check returns false nothing opens here. TakeAPhoto is then shown only from
        // onRequestPermissionsResult, after a granted PHOTO_PERMISSIONS request.
        selfies_bt.setOnClickListener {
            if (Utils.checkPhotoPermissions(this)) {
                (activity as MainActivity).performTransaction(TakeAPhoto())
            }

        }

        contacts_bt.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", CONTACTS_THEME)
            val contacts = DetailedList()
            contacts.arguments = bundle
            (activity as MainActivity).performTransaction(contacts)

        }

        facebook_bt.setOnClickListener {
            // The "" default makes a missing key and a stored empty value both do nothing. The
            // preference is read a second time to build the URI.
            if (preferences!!.getString("PARAMS_FACEBOOKLINK", "") != "") {
                val uri =
                    Uri.parse(preferences!!.getString("PARAMS_FACEBOOKLINK", ""))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        twitter_bt.setOnClickListener {
            // Connectivity is checked first, so offline users get the toast even when no Twitter
            // id is stored. Online with an empty id, the tap does nothing.
            if (Utils.isOnline(activity!!)) {
                if (preferences!!.getString("PARAMS_TWITTERID", "") != "") {
                    (activity as MainActivity).performTransaction(
                        Twitter.newInstance(
                            preferences!!.getString("PARAMS_TWITTERID", ""),
                            true
                        )
                    )
                }
            } else {
                Toast.makeText(
                    activity!!, getString(R.string.need_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        instagram_bt.setOnClickListener {
            if (preferences!!.getString("PARAMS_INSTAGRAMLINK", "") != "") {
                val uri =
                    Uri.parse(preferences!!.getString("PARAMS_INSTAGRAMLINK", ""))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        youtube_bt.setOnClickListener {
            if (Utils.isOnline(activity!!)) {
                if (preferences!!.getString("PARAMS_YOUTUBECHANNELID", "") != "") {
                    // Nothing opens here. The fetched videos come back through postExecuteMethod,
                    // because this fragment is passed as the callback.
                    FetchVideos(
                        this,
                        activity,
                        preferences!!.getString("PARAMS_YOUTUBECHANNELID", ""), true
                    ).execute()
                }
            } else {
                Toast.makeText(
                    activity!!, getString(R.string.need_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        website_bt.setOnClickListener {
            // Same pattern as the Facebook and Instagram buttons: a non-empty stored link is
            // parsed and handed to whatever app handles ACTION_VIEW.
            if (preferences!!.getString("PARAMS_WEBSITESOCIALLINK", "") != "") {
                val uri =
                    Uri.parse(preferences!!.getString("PARAMS_WEBSITESOCIALLINK", ""))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        // An empty or missing Username counts as logged out. In that case the label falls back to
        // login_menu and the default-picture path runs.
        if (App.instance.preferences.getString("Username", "") != "") {
            login_bt.text = App.instance.preferences.getString("Username", "")
            fetchUserPicture(userimage)
        } else {
            login_bt.text = getText(R.string.login_menu)
            fetchDefaultUserPicture(userimage)
        }
        super.onResume()
    }

    /**
     * Callback from FetchVideos. It packs the result into the Youtube fragment's arguments and
     * navigates there.
     */
    override fun postExecuteMethod(
        videos: ArrayList<VideoItem>,
        nextPageToken: String?,
        isChannel: Boolean
    ) {
        val bundle = Bundle()
        // ArrayList is Serializable, so the whole list travels in the Bundle.
        bundle.putSerializable("VIDEOS", videos)
        bundle.putString("INFO_THEME", "YOUTUBE")
        bundle.putBoolean("IS_CHANNEL", isChannel)
        // The key is added only when a token exists. When the token is null, the Youtube screen
        // finds no NEXT_PAGE_TOKEN at all.
        if (nextPageToken != null) {
            bundle.putString("NEXT_PAGE_TOKEN", nextPageToken)
        }

        val youtube = Youtube()
        youtube.arguments = bundle
        (activity as MainActivity).performTransaction(youtube)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The screen opens only for the PHOTO_PERMISSIONS request code and only when
        // Utils.checkGrantedPermissions accepts the results. Other request codes are left to the
        // superclass.
        if (requestCode == PHOTO_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            (activity as MainActivity).performTransaction(TakeAPhoto())
        }
    }

    /**
     * Shared by onViewCreated and onResume. It loads the URL stored under ProfilePicture into the
     * given view and throws if the view is null.
     */
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val source = preferences!!.getString("ProfilePicture", "")

        // Any color filter on the view is removed and the view is redrawn before loading, so the
        // photo is not shown tinted.
        userPhoto!!.setColorFilter(null)
        userPhoto.colorFilter = null
        userPhoto.invalidate()

        // DiskCacheStrategy.ALL caches both the fetched and the circle-cropped image.
        // login_template shows until the load finishes.
        Glide.with(this)
            .load(source)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto)
    }

    /**
     * Runs the same Glide request as fetchUserPicture but leaves any existing color filter in
     * place. The logged-out picture therefore keeps whatever tint the view already has.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
        val source = preferences!!.getString("ProfilePicture", "")

        Glide.with(this).load(source)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto!!)
    }
}
