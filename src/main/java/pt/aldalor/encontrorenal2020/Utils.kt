/*
 * Gathers UI, image, permission, network and formatting helpers in one singleton object that
 * screens call directly. Many helpers share state through App.instance. They read and write its
 * preferences (UserId, UPDATE_PRIORITY, STORE_LINK, SCREEN_HEIGHT, publicityCounter), query its
 * database for images and likes, and send requests through its backOffice. showUpdateDialog stores
 * the update level in UPDATE_PRIORITY, and both navigationBar overloads later colour the toolbar's
 * update button from it. Permission checks request whatever is missing and return false, leaving
 * the outcome to the caller's permission callback, where checkGrantedPermissions reads the
 * results. Image helpers prefer a local file and otherwise download through Glide.
 */
package pt.aldalor.encontrorenal2020

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.j256.ormlite.dao.ForeignCollection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.calendar.CalendarDetailFragment
import pt.aldalor.encontrorenal2020.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.encontrorenal2020.main_menu.APRESENTACOES_THEME
import pt.aldalor.encontrorenal2020.main_menu.CONTACTS_THEME
import pt.aldalor.encontrorenal2020.social_networks.youtube.YoutubeDetailActivity
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView

object Utils {

    /**
     * Module-visible shared flag that starts as true; being an AtomicBoolean, reads and writes
     * from different threads see a single value without locking.
     */
    internal val success = AtomicBoolean(true)
    /**
     * Counter that starts at zero; AtomicInteger updates are atomic across threads, but because
     * this is a var, replacing the whole counter object is a separate, non-atomic step.
     */
    internal var receivedResponses = AtomicInteger(0)


    /**
     * Returns a new empty map on each call, so callers never share or mutate a common analytics
     * map.
     */
    fun getAnalyticsMap(): HashMap<String, String>{
        return HashMap()
    }

    /**
     * Records the key with an empty string as its value by delegating to the two-argument
     * overload.
     */
    fun getAnalyticsMap(key: String): HashMap<String, String>{
        return getAnalyticsMap(key, "")
    }

    /**
     * Builds a fresh map that holds exactly one entry.
     */
    fun getAnalyticsMap(key: String, value: String): HashMap<String, String>{
        val analytics = getAnalyticsMap()
        analytics[key] = value
        return analytics
    }

    /**
     * Fills the toolbar found in the activity's content view. It picks a title, wires the title
     * and likes button to main-menu navigation, and shows or hides the update button from the
     * stored update priority. The layout must contain toolbar, title, likes and updateAvailable
     * views; if one is missing, findViewById yields null and the non-null use fails.
     */
    fun navigationBar(activity: Activity, theme: String){

        // Three known theme keys map to localized strings; any other theme string is shown as the
        // title unchanged.
        var title = theme
        if(theme == CONTACTS_THEME){
            title = activity.getString (R.string.contacts_label)
        }else if(theme == APRESENTACOES_THEME){
            title = activity.getString (R.string.apresentacoes)
        }else if(theme == "PoliticaPrivacidade"){
            title = activity.getString(R.string.policy)
        }
        // getFont resolves the bundled font resource, and the BOLD style set below is applied on
        // top of it.
        var typeFace = ResourcesCompat.getFont(activity, R.font.gotham_bold)
        val titleText = activity.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        titleText.text = title
        titleText.setTypeface(typeFace, Typeface.BOLD)
        // Tapping the title returns to the home screen. The static screen index is reset and
        // scheduleInfo cleared before MainActivity rebuilds its pager, so the pager reads the new
        // state. In any other activity only the static fields change.
        titleText.setOnClickListener {
            MainMenuFragment.screenIndex = MainMenuFragment.HOME_MENU_INDEX
            MainMenuFragment.scheduleInfo = null
            (activity as? MainActivity)?.checkViewPagerInit(true)
        }

        val likesButton = activity.findViewById<ImageView>(R.id.likes)
        // The likes button goes to the more-menu page through the same sequence: set the static
        // index, then reinitialise.
        likesButton.setOnClickListener {
            MainMenuFragment.screenIndex = MainMenuFragment.MORE_MENU_INDEX
            (activity as? MainActivity)?.checkViewPagerInit(true)
        }

        val updateButton = activity.findViewById<TextView>(R.id.updateAvailable)
        // The priority is whatever showUpdateDialog last stored; if nothing was ever stored, the
        // default UPDATE_DISABLED keeps the button hidden.
        val updatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updatePriority != UPDATE_DISABLED) {
            updateButton.visibility = View.VISIBLE
            // NORMAL and CRITICAL have their own colours; every other enabled value gets the
            // forced-update colour.
            if(updatePriority == UPDATE_NORMAL ){
                updateButton.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            }else if(updatePriority == UPDATE_CRITICAL ){
                updateButton.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            }else{
                updateButton.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            // A visible update button always opens the store page, whatever the level.
            updateButton.setOnClickListener {
                goToGoogleStore(activity)
            }
        } else {
            updateButton.visibility = View.GONE
        }
    }

    /**
     * Does the same toolbar setup as the activity overload, but looks up every view under the
     * given root, such as a fragment's inflated layout. Strings, font, colours and navigation
     * still come from the activity. Here the title gets the font without an explicit BOLD style.
     */
    fun navigationBar(v: View, theme: String, activity: Activity){

        var titleBar = theme
        if(theme == CONTACTS_THEME){
            titleBar = activity.getString (R.string.contacts_label)
        }else if(theme == APRESENTACOES_THEME){
            titleBar = activity.getString (R.string.apresentacoes)
        }else if(theme == "PoliticaPrivacidade"){
            titleBar = activity.getString(R.string.policy)
        }
        var typeFace = ResourcesCompat.getFont(activity, R.font.gotham_bold)
        val titleText = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        titleText.text = titleBar
        titleText.setTypeface(typeFace)
        titleText.setOnClickListener {
            MainMenuFragment.screenIndex = MainMenuFragment.HOME_MENU_INDEX
            MainMenuFragment.scheduleInfo = null
            (activity as? MainActivity)?.checkViewPagerInit(true)
        }

        val likesButton = v.findViewById<ImageView>(R.id.likes)
        likesButton.setOnClickListener {
            MainMenuFragment.screenIndex = MainMenuFragment.MORE_MENU_INDEX
            (activity as? MainActivity)?.checkViewPagerInit(true)
        }

        val updateButton = v.findViewById<TextView>(R.id.updateAvailable)
        // Reads the same preference as the activity overload, so both kinds of toolbar show the
        // same update level.
        val updatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updatePriority != UPDATE_DISABLED) {
            updateButton.visibility = View.VISIBLE
            if(updatePriority == UPDATE_NORMAL ){
                updateButton.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            }else if(updatePriority == UPDATE_CRITICAL ){
                updateButton.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            }else{
                updateButton.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            updateButton.setOnClickListener {
                goToGoogleStore(activity)
            }
        } else {
            updateButton.visibility = View.GONE
        }
    }

    /**
     * Opens the detail screen for an item. The fragment receives only the item id and the theme in
     * its arguments, so it has to load the item itself by that id. CalendarItem instances get the
     * calendar detail screen; every other Item gets the info detail screen. A null theme is stored
     * as a null string argument.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?) {
        val args = Bundle()
        args.putInt("id", item.id)
        args.putString("theme", theme)

        var frag : Fragment = InfoDetailFragment()
        if(item is CalendarItem){
            frag = CalendarDetailFragment()
        }

        frag.arguments = args

        // MainActivity.performTransaction decides how the fragment is shown.
        activity.performTransaction(frag)

    }

    /**
     * Doubles are formatted with the pattern "0.0#", giving one or two decimals: 3.0 gives "3.0"
     * and 2.456 gives "2.46". DecimalFormat follows the default locale, so the separator may be a
     * comma. Any other value goes through toString(), and null yields the text "null" rather than
     * a null result.
     */
    fun format(number: Any?): String? {
        if (number is Double) {
            val formatter = DecimalFormat("0.0#")
            return formatter.format(number)
        }
        return number.toString()
    }

    /**
     * Encodes the string as a QR code 130 dp on each side (for example 390 px at density 3.0) and
     * turns the matrix into a bitmap. Set modules become white and all others transparent. Returns
     * null when ZXing rejects the input with IllegalArgumentException.
     */
    fun createQRCode(str: String, activity: Activity): Bitmap? {
        val result: BitMatrix
        try {
            result = MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, dpToPx(130, activity), dpToPx(130, activity), null)
        } catch (iae: IllegalArgumentException) {
            return null
        }

        val w = result.width
        val h = result.height
        val pixels = IntArray(w * h)
        // Fills the flat pixel array row by row, with row y starting at index y * w.
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (result.get(x, y)) Color.WHITE else Color.TRANSPARENT
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, dpToPx(130, activity), 0, 0, w, h)
        return bitmap
    }

    /**
     * Adds nextFragment into main_container on top of the current screen and records it on the
     * back stack, so Back removes it. Does nothing when current is null or not added, because only
     * an added fragment has a fragmentManager to use. commitAllowingStateLoss lets the transaction
     * run even after the activity has saved its state.
     */
    fun createFragment(current: Fragment?, nextFragment: Fragment){
        if (current != null && current.isAdded) {
            current.fragmentManager!!.beginTransaction().add(R.id.main_container, nextFragment).addToBackStack(null).commitAllowingStateLoss()
        }
    }

    /**
     * Shows an item's HTML body inside the WebView, or hides the view when the body is null or
     * empty.
     */
    fun setWebview(webView: WebView, item: Item) {
        // setSafeBrowsingEnabled exists only from API 26, so the check is turned off for this
        // WebView only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val webSettings = webView.settings
            webSettings.setSafeBrowsingEnabled(false)
        }
        if (item.html != null && item.html.isNotEmpty()) {
            // Wraps the item's HTML in a full page whose stylesheet loads the bundled asset font,
            // draws white text at medium size, and scales images down to the view width while
            // keeping their aspect ratio.
            val html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/$FONT_PATH\")}body {font-family: MyFont;font-size: medium;color:white;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>" + item.html + "</body></html>"

            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            // The single-column layout narrows content to the view width, and the transparent
            // background lets the screen behind show through the white text.
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            webView.isScrollContainer = false
        } else {
            webView.visibility = View.GONE
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    private fun fromHtml(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }


    /**
     * Scans the stored options for the first one whose name equals name exactly, including case. A
     * null collection or no match gives null; if names repeat, the first one in iteration order
     * wins.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String?{
        if(options != null){
            for (option in options){
                if(option.name == name){
                    return option.value
                }
            }
        }
        return null
    }


    /**
     * Extracts the run of letters and digits that follows the last "v=" in the link. For example,
     * "watch?v=abc123&t=10" gives "abc123", because the capture stops at the first other character
     * such as '&'. A link with no "v=" followed by a letter or digit returns null.
     */
    fun getYoutubeIdFrom(youtubeLink: String): String?{
        val pC = Pattern.compile("^.*v=([a-zA-Z0-9]+).*$")
        val m = pC.matcher(youtubeLink)
        if (m.find()) {
            return m.group(1)
        } else {
            return null
        }
    }


    /**
     * Binds a main-menu video button. The link is read from the item's options under optionValue
     * and reduced to a video id, and the button is shown only if an id results. A tap passes just
     * that id to YoutubeDetailActivity under VIDEO_TAG; the id is captured at binding time, so
     * later option changes need a new call.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, item: InfoItem, videoButton: ImageView, optionValue: String) {
        val videoLink = getValueFrom(item.optionsStored, optionValue)
        if(videoLink.isNullOrEmpty()){
            videoButton.visibility = View.GONE
        }else{
            // The !! is backed by the isNullOrEmpty check just above.
            val uniqueId = getYoutubeIdFrom(videoLink!!)
            if(uniqueId.isNullOrEmpty())
                videoButton.visibility = View.GONE
            else{
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener{
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra(VIDEO_TAG, uniqueId)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Works like the option-based overload but takes the link directly; a null or empty link, or
     * one without an id, hides the button.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, value: String?, videoButton: ImageView) {
        if(value.isNullOrEmpty()){
            videoButton.visibility = View.GONE
        }else{
            val uniqueId = getYoutubeIdFrom(value!!)
            if(uniqueId.isNullOrEmpty())
                videoButton.visibility = View.GONE
            else{
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener{
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra(VIDEO_TAG, uniqueId)
                    activity.startActivity(intent)
                }
            }
        }
    }


    /**
     * Variant for option rows. The button never hides; it switches between the inactive and active
     * drawables. The click listener goes on the parent view, so the whole row opens the video when
     * an id exists.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, item: InfoItem, videoButton: ImageView, videoButtonParent: View, optionValue: String) {
        val videoLink = getValueFrom(item.optionsStored, optionValue)
        if(videoLink.isNullOrEmpty()){
            videoButton.setImageResource(R.drawable.loud_inactive)
        }else{
            val uniqueId = getYoutubeIdFrom(videoLink!!)
            if(uniqueId.isNullOrEmpty())
                videoButton.setImageResource(R.drawable.loud_inactive)
            else{
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener{
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra(VIDEO_TAG, uniqueId)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Direct-link form of the option variant, with the same icon and parent-click rules.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, value: String?, videoButton: ImageView, videoButtonParent: View) {
        if(value.isNullOrEmpty()){
            videoButton.setImageResource(R.drawable.loud_inactive)
        }else{
            val uniqueId = getYoutubeIdFrom(value!!)
            if(uniqueId.isNullOrEmpty())
                videoButton.setImageResource(R.drawable.loud_inactive)
            else{
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener{
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra(VIDEO_TAG, uniqueId)
                    activity.startActivity(intent)
                }
            }
        }
    }


    /**
     * Creates one image-slider page. An image with a non-empty sourceLink loads from that URL, and
     * the not-found drawable stands in both while loading and on error. A null image shows that
     * drawable directly; a non-null image with a null or empty link sets neither. centerCrop
     * chooses between filling the page with cropped edges and fitting the whole image inside it.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean):BaseSliderView{
        var textSliderView = DefaultSliderView(context)
        if(image != null){
            if(image.sourceLink != null && (image.sourceLink?.isNotEmpty())!!){
                textSliderView
                        .setUrl(image.sourceLink, R.drawable.image_not_found, R.drawable.image_not_found)
            }
        }else{
            textSliderView.image(R.drawable.image_not_found)
        }

        if(centerCrop)
            textSliderView.scaleType = BaseSliderView.ScaleType.CenterCrop
        else
            textSliderView.scaleType = BaseSliderView.ScaleType.CenterInside


        return textSliderView
    }


    /**
     * Loads the first image the database links to item into imageView. The Glide request is bound
     * to the fragment, so it follows that fragment's lifecycle. When no image exists,
     * hideIfNullImage decides between hiding the view and showing the placeholder.
     */
    fun fillImageView(context: Fragment, imageView: ImageView, item: Any?, goToFullscreen: Boolean, hideIfNullImage: Boolean, isCircle: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)

        if (image != null) {

            // HIGH priority moves this load ahead of normal-priority requests.
            // DiskCacheStrategy.ALL caches both the original download and the transformed result,
            // so later displays can skip the network.
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_not_found)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            if(isCircle) options.circleCrop()
            else options.centerCrop()

            Glide.with(context)
                .load(image.sourceLink)
                .apply(options)
                .into(imageView)
            if (goToFullscreen) {
                // The full-screen viewer receives the remote sourceLink under "ImagePath".
                imageView.setOnClickListener {
                    val intent = Intent(it.context, FullScreenImage::class.java)
                    intent.putExtra("ImagePath", image.sourceLink)
                    it.context.startActivity(intent)
                }
            }
            imageView.visibility = View.VISIBLE

        } else {
            // Circular images become INVISIBLE and keep their layout space; others become GONE and
            // give it up.
            if(hideIfNullImage){
                if(isCircle){
                    imageView.visibility = View.INVISIBLE
                }else{
                    imageView.visibility = View.GONE
                }
            }else {
                // The placeholder is set by hand here because no Glide request was made that could
                // supply one.
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Follows the same loading and missing-image rules as fillImageView, but takes the URL from
     * imagelink and uses login_template as the loading placeholder. An empty string counts as
     * missing, and the missing-image fallback is still image_not_found.
     */
    fun fillImageViewRatting(context: Fragment, imageView: ImageView, imagelink: String?, goToFullscreen: Boolean, hideIfNullImage: Boolean, isCircle: Boolean) {

        if (imagelink != null && imagelink != "") {

            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.login_template)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            if(isCircle) options.circleCrop()
            else options.centerCrop()

            Glide.with(context)
                .load(imagelink)
                .apply(options)
                .into(imageView)
            if (goToFullscreen) {
                imageView.setOnClickListener {

                    val cutInx = imagelink!!.lastIndexOf("/")

                    val endLink = imagelink.substring(cutInx+1)

                }
            }
            imageView.visibility = View.VISIBLE

        } else {
            if(hideIfNullImage){
                if(isCircle){
                    imageView.visibility = View.INVISIBLE
                }else{
                    imageView.visibility = View.GONE
                }
            }else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the first stored image for item, preferring its file on disk and otherwise downloading
     * the bitmap.
     */
    fun fillImageViewSelfie(activity: Activity, imageView: ImageView, item: Any, goToFullscreen: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)

        // An image with both path and sourceLink set is needed. Otherwise the fallback drawable is
        // shown, even if one of them alone would work.
        if(image != null && image.path != null && image.sourceLink != null) {
            // getImageFile returns null when no file exists at the stored path, which sends
            // control to the download branch.
            val imageFile = image.path?.let { getImageFile(it) }
            if (imageFile != null) {
                // The local file loads without animation, centred inside the view, with white as
                // the placeholder.
                Glide.with(activity)
                        .load(imageFile)
                        .apply(RequestOptions()
                                .centerInside()
                                .dontAnimate()
                                .placeholder(R.color.white))
                        .into(imageView)
            } else {
                // The download goes into a custom SimpleTarget, so Glide hands over the decoded
                // bitmap and the code sets it on the view itself. A null resource leaves the
                // placeholder in place.
                Glide.with(activity)
                        .asBitmap()
                        .load(image.sourceLink)
                        .apply(RequestOptions()
                                .priority(Priority.HIGH)
                                .placeholder(R.color.white)
                                .dontAnimate())
                        .into(object: SimpleTarget<Bitmap>(){
                            override fun onResourceReady(resource: Bitmap?, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                                if (resource != null) {
                                    imageView.setImageBitmap(resource)
                                }
                            }
                        })
            }

            if (goToFullscreen) {
                imageView.setOnClickListener {
                    val intent = Intent(activity, FullScreenImage::class.java)
                    // The viewer gets the remote link even when the local file is the one on
                    // screen.
                    intent.putExtra("ImagePath", image.sourceLink)
                    activity.startActivity(intent)
                }
            }
        }else{
            // Unlike fillImageView, this branch never changes the view's visibility.
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Shows a publicity banner from its sourceLink. When goToFullscreen is set, each tap counts
     * toward a full-screen advert and may also open the publicity's link. A null sourceLink shows
     * the not-found drawable and sets no click handling.
     */
    fun fillPublicity(activity: Activity, imageView: ImageView, publicityItem: Publicity, goToFullscreen: Boolean){

        if(publicityItem.sourceLink != null) {
            val options = RequestOptions()
                .priority(Priority.HIGH).dontAnimate()
                .placeholder(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()

            val image = publicityItem.sourceLink
            // Glide will not start a request for a destroyed activity, so the load is skipped once
            // this activity is finishing or destroyed (a rotation destroys it without finishing).
            if(!activity.isFinishing && !activity.isDestroyed) {
                Glide.with(activity)
                    .load(image)
                    .apply(options)
                    .into(imageView)
            }
            if(goToFullscreen){
                imageView.setOnClickListener {
                    // The counter lives in preferences, so it persists across launches. Values 0
                    // to 4 are incremented; a tap that finds 5 resets it to 0 and opens
                    // PublicityFullscreen. Starting from 0, the sixth tap is the first to open it,
                    // and every sixth tap after that does too.
                    if(App.instance.preferences.getInt("publicityCounter", 0) < 5) {
                        App.instance.preferences.edit().putInt("publicityCounter", App.instance.preferences.getInt("publicityCounter", 0) + 1).apply()
                    } else{
                        App.instance.preferences.edit().putInt("publicityCounter", 0).apply()
                        val frag = PublicityFullscreen()
                        val fullscreenBundle = Bundle()
                        // PublicityFullscreen receives only the publicity id in its arguments.
                        fullscreenBundle.putInt("id", publicityItem.id)
                        frag.arguments = fullscreenBundle

                        (activity as? MainActivity)?.performTransaction(frag)
                    }
                    // This runs on every tap, independent of the counter, so a tap that opens full
                    // screen can also launch the browser. Only strings that match the web-URL
                    // pattern are opened.
                    if (canOpenLink(publicityItem.url)) {
                        val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(publicityItem.url))
                        activity.startActivity(openLinkIntent)
                    }
                }
            }
        }else{
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Makes sure a DCIM/Camera folder exists at the external storage root, creating any missing
     * parent folders as well.
     */
    fun fixMediaDir() {
        val sdcard = Environment.getExternalStorageDirectory()
        if (sdcard != null) {
            val mediaStorageDir = File(sdcard, "DCIM/Camera")
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs()
            }
        }
    }

    /**
     * True only for a non-null string that Patterns.WEB_URL matches in full; a scheme is not
     * required.
     */
    fun canOpenLink(potentialUrl: String?): Boolean{
        if(potentialUrl == null){
            return false
        }
        if(Patterns.WEB_URL.matcher(potentialUrl).matches()){
            return true
        }
        return false
    }

    /**
     * Returns null when nothing exists at the path; a directory also counts as existing.
     */
    fun getImageFile(path: String): File?{
        val file = File(path)
        if(!file.exists()){
            return null
        }
        return file
    }

    /**
     * Gives selected and unselected page dots the same square size of PAGER_INDICATOR_SIZE dp.
     */
    fun resizeSliderPageIndicators(slider: SliderLayout){
        slider.pagerIndicator.setDefaultSelectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
        slider.pagerIndicator.setDefaultUnselectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest integer. For
     * example, 130 dp at density 2.0 gives 260 px, and 1 dp at density 1.5 gives 2, since 1.5
     * rounds up. A null context gives density 0, so the result is 0.
     */
    fun dpToPx(dp: Int, context:Context?) : Int {
        val density = context?.resources?.displayMetrics?.density ?: 0F
        return Math.round(dp.toFloat() * density)
    }

    /**
     * Computes a power-of-two inSampleSize from bounds already decoded into options. It keeps
     * doubling while both halved dimensions, divided by the current sample, still exceed the
     * request. Example: 4000x3000 requested at 1000x750 has halves 2000x1500. At sample 1 both
     * exceed, so it doubles to 2; at 2 the height gives 750, which no longer exceeds 750, so the
     * result is 2.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // An image that fits the request in both dimensions keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Stretches source to exactly newWidth x newHeight with Matrix.ScaleToFit.FILL, so the aspect
     * ratio is not kept. For example, 200x100 to 50x50 scales x by 0.25 and y by 0.5. Filtering is
     * on, and a null source gives null.
     */
    fun resizeBitmap(source: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        var newbitmap: Bitmap? = null
        val matrix = Matrix()
        if (source != null) {
            matrix.setRectToRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.FILL)
            newbitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            // The source is recycled after the copy, so callers must not draw or reuse the bitmap
            // they passed in.
            source.recycle()
        }
        return newbitmap
    }

    /**
     * Builds and immediately shows a non-cancelable alert titled "Aviso" with a single "Ok" button
     * wired to clickListener. The returned builder has already been shown once; calling show() on
     * it again opens a second dialog.
     */
    fun getDialog(activity: Activity, message: String, clickListener: DialogInterface.OnClickListener): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
                .setTitle("Aviso")
                .setPositiveButton("Ok", clickListener)
                .setCancelable(false)
                .show()
        return builder
    }

    /**
     * Shows the same dialog, with the Ok click handled by a ShowDialogListener built from flag and
     * the activity.
     */
    fun showDialog(activity: Activity, message: String, flag: Int): AlertDialog.Builder {

        return getDialog(activity, message, ShowDialogListener(flag, activity))
    }

    /**
     * Sets alpha on the top-bar background, if the layout has one, and shows the toolbar separator
     * once alpha reaches MAX_VISIBILITY_TOP_BAR. The separator view must exist in the layout.
     */
    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        var topBarBg = rootView.findViewById<View>(R.id.topBarBg)
        if(topBarBg != null){
            topBarBg.alpha = alpha
        }
        if(alpha >= MAX_VISIBILITY_TOP_BAR){
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.VISIBLE
        }else{
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.GONE
        }
    }

    /**
     * Any denied entry gives false. An empty array, which the platform delivers when the request
     * is interrupted, gives false too.
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean{
        for(result in grantResults){
            if(result == PackageManager.PERMISSION_DENIED){
                return false
            }
        }
        return grantResults.isNotEmpty()
    }


    /**
     * Opens the system settings page for this app. NEW_TASK lets it start as its own task,
     * NO_HISTORY drops it from the back stack once the user leaves it, and EXCLUDE_FROM_RECENTS
     * keeps it out of the recents list. A null activity does nothing.
     */
    fun startInstalledAppDetailsActivity(
        context: Activity?
    ) {
        if (context == null) {
            return
        }

        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        i.addCategory(Intent.CATEGORY_DEFAULT)
        // The package: URI selects which app's details page is shown.
        i.data = Uri.parse("package:" + context.packageName)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(i)
    }

    /**
     * Returns true when both storage permissions are already granted. Otherwise it requests only
     * the missing ones with request code STORAGE_PERMISSIONS and returns false; the answer arrives
     * later in the fragment's onRequestPermissionsResult. fragment.activity!! throws if the
     * fragment is not attached.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(fragment: Fragment): Boolean {
        val activity = fragment.activity!!
        val permissionWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), STORAGE_PERMISSIONS)
            return false

        }
        return true
    }

    /**
     * Calendar counterpart with the same contract: read and write calendar access, requested with
     * CALENDAR_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        val activity = fragment.activity!!
        val permissionWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
        val permissionRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_CALENDAR)
        }
        if (permissionRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CALENDAR)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), CALENDAR_PERMISSIONS)
            return false

        }
        return true
    }

    /**
     * Checks only ACCESS_FINE_LOCATION and requests it with LOCATION_PERMISSIONS when it is
     * missing.
     */
    @SuppressLint("NewApi")
    fun checkLocationPermissions(fragment: Fragment): Boolean {
        val activity = fragment.activity!!
        val permissionCoarseLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), LOCATION_PERMISSIONS)
            return false

        }
        return true
    }
    /**
     * Searches the services that ActivityManager reports as running for one whose class name
     * equals serviceClass's name; Integer.MAX_VALUE asks for the whole list. Since Android 8 this
     * call reports only the caller's own services.
     */
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Activity form of the storage check. The caller chooses the request code, and the result
     * arrives in the activity's onRequestPermissionsResult. Activity.requestPermissions exists
     * only from API 23.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        val permissionWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            activity.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false

        }
        return true
    }

    /**
     * Checks camera and fine location and requests the missing ones with PHOTO_PERMISSIONS.
     * checkPhotoPermissions uses the same code, so a result handler cannot tell the two requests
     * apart by code alone.
     */
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        val activity = fragment.activity!!
        val permissionCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        val permissionLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionCamera != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if(permissionLocation != PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if(listPermissionsNeeded.isNotEmpty()){
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Needs the camera permission plus both storage permissions and returns true only when all
     * three are held.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {
        val activity = fragment.activity!!
        val permissionCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        val permissionWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionCamera != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permissionWrite != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionRead != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if(listPermissionsNeeded.isNotEmpty()){
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Asks the input method to hide the soft keyboard for a window token; flag 0 hides it however
     * it was shown.
     */
    fun hideKeyboard(activity: Activity){
        // Check if no view has focus:
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus
        if (view == null) {
            // Here a newly created View is used only to obtain a window token.
            inputManager.hideSoftInputFromWindow(View(activity).windowToken, 0)
        } else
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Checks the whole string, ignoring case. It needs a local part of letters, digits and ._%+-,
     * then an @, then a domain of letters, digits, dots and hyphens, ending in a dot and 2 to 6
     * letters. A final label of seven or more letters fails, and the pattern is compiled on every
     * call.
     */
    fun validEmail(email: String): Boolean {
        val VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
        val matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email)
        return matcher.find()
    }

    /**
     * Same three-permission photo check, but with a request code chosen by the caller.
     */
    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val activity = fragment.activity!!
        val permissionCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        val permissionWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        var listPermissionsNeeded = ArrayList<String>()
        if (permissionCamera != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permissionWrite != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionRead != PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if(listPermissionsNeeded.isNotEmpty()){
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }
        return true
    }

    /**
     * Shows image through one of two Glide targets. A file at image.path loads into
     * ShowImageTarget. Otherwise sourceLink is fetched as a bitmap into SaveAndShowImageTarget,
     * which also receives the Image record and the progress bar. Both targets are created up
     * front, but each call uses only one.
     */
    fun loadImageGlide(imageView: ImageView, loading: ProgressBar, image: Image) {
        val showImageTarget = ShowImageTarget(imageView, loading)
        val saveAndShowImageTarget = SaveAndShowImageTarget(imageView, loading, image)

        // Takes the local branch only when the path is non-null and points to an existing file;
        // getImageFile runs again to supply the load source.
        if(image.path != null && getImageFile(image.path) != null){
            Glide.with(imageView.context)
                    .load(getImageFile(image.path))
                    .apply(RequestOptions()
                            .placeholder(R.drawable.image_not_found))
                    .into(showImageTarget)
        }else{
            Glide.with(imageView.context)
                    .asBitmap()
                    .load(image.sourceLink)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.image_not_found))
                    .into(saveAndShowImageTarget)
        }
    }

    /**
     * Starts three back-office requests one after another: highlights without a theme, infos for
     * theme, and the calendar. Each passes 0 and 100, and all report to one shared
     * PerformBackOfficeListener that wraps listener. This method only issues the calls; the
     * wrapper decides when and how listener is notified.
     */
    fun performBackOfficeRequests(listener: Listener<Any>, theme: String) {
        val dataGetterListener = PerformBackOfficeListener(listener)
        App.instance.backOffice.getHighlights(dataGetterListener, null, 0, 100)
        App.instance.backOffice.getInfos(dataGetterListener, theme, 0, 100)
        App.instance.backOffice.getCalendar(dataGetterListener, 0, 100)
    }


    /**
     * Shows a non-cancelable platform AlertDialog asking the user to log in, whose OK button only
     * dismisses it. The fragment's activity is the context, so the fragment must be attached.
     */
    fun showLoginNeededDialog(current: Fragment) {
        android.app.AlertDialog.Builder(current.activity).setMessage(current.getString(R.string.login_needed))
                .setPositiveButton(current.getString(R.string.ok), null)
                .setCancelable(false)
                .show()
    }

    /**
     * Toggles the current user's like on an info item. A stored UserId of -1, the default when
     * none is stored, shows only the login dialog. Otherwise the local database gives the current
     * state. An unliked item gets the pulse animation, the filled heart and a like request; a
     * liked item gets the outline heart and a dislike request. The icon changes before any server
     * reply, and the listeners receive the count view, item, user and icon.
     */
    fun likeItem(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: InfoItem){
        val userId = App.instance.preferences.getInt("UserId", -1)
        if(userId == -1){
            showLoginNeededDialog(fragment)
        }else{
            var didLike = userLikesItem(item)
            Log.d("userliked", "" + didLike.toString())
            didLike = !didLike
            if(didLike) {
                likeIcon.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse))
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                App.instance.backOffice.postItemLike(LikeItemListener(likesNum, item, userId, fragment, likeIcon), userId, item)
            } else{
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                App.instance.backOffice.postItemDislike(LikeItemRemoveListener(likesNum, item, userId, likeIcon), userId, item)
            }
        }
    }

    /**
     * Same toggle for calendar items, sent through the agenda like and dislike requests.
     */
    fun likeAgenda(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: CalendarItem){
        val userId = App.instance.preferences.getInt("UserId", -1)
        if(userId == -1){
            showLoginNeededDialog(fragment)
        }else{
            var didLike = userLikesItem(item)
            Log.d("userliked", "" + didLike.toString())
            didLike = !didLike
            if(didLike) {
                likeIcon.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse))
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                App.instance.backOffice.postAgendaLike(LikeAgendaListener(likesNum, item, userId, fragment, likeIcon), userId, item)
            }else{
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                App.instance.backOffice.postAgendaDislike(LikeAgendaRemoveListener(likesNum, item, userId, likeIcon), userId, item)
            }
        }
    }

    /**
     * Asks the local database whether the stored user likes item; with no stored UserId the answer
     * is false and no lookup happens.
     */
    fun userLikesItem(item: Item): Boolean{
        val userId = App.instance.preferences.getInt("UserId", -1)
        if(userId != -1){
            return App.instance.database.userLikesItem(item, userId)
        }
        return false
    }

    /**
     * True when an active network is connected or connecting, and false when there is no active
     * network. This reflects only the device's link state; isInternetAvailable adds a reachability
     * check on top.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    /**
     * Encodes the bitmap as Base64 JPEG text, lowering quality until the bytes fit within MB_3.
     * Quality starts at 100 and drops by 15 per pass (100, 85, 70, 55 and so on). Each pass writes
     * into a fresh stream, so earlier attempts are discarded. Base64.DEFAULT inserts line breaks
     * into the output.
     */
    fun getImageBase64(bitmap: Bitmap): String{
        var baos = ByteArrayOutputStream()
        var compressionValue = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressionValue, baos)
        while(baos.size() > MB_3){
            baos = ByteArrayOutputStream()
            compressionValue -= 15
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionValue, baos)
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Writes the bitmap to image_<name>.<extension> inside the app-private directory from
     * getDir("imageDir"), which Android names app_imageDir, replacing any existing file. "png"
     * writes PNG; any other extension writes JPEG at quality 100. Write errors are only printed,
     * and the absolute path is returned in every case.
     */
    fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, name: String, extension: String): String{
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "image_" + name + "." + extension)
        var fos: FileOutputStream? = null

        try{
            try {
                fos = FileOutputStream(mypath, false)

                // Use the compress method on the BitMap object to write image to the OutputStream
                val writingFormat = if(extension == "png"){ Bitmap.CompressFormat.PNG}else{ Bitmap.CompressFormat.JPEG }
                bitmapImage.compress(writingFormat, 100, fos)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }finally {
            // The stream is closed even when opening or compressing threw; if the open failed, the
            // stream is null and the close is skipped.
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return mypath.absolutePath
    }

    /**
     * Scales source to cover a bitmap newHeight high and newWidth wide (note the height-first
     * parameter order) and centres it, cropping the overflow. Example: 200x100 into 100x100 gives
     * scales 0.5 and 1.0, so scale 1.0, a scaled size of 200x100, left -50 and top 0, cutting 50
     * px from each side.
     */
    fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        val xScale = newWidth.toFloat() / sourceWidth
        val yScale = newHeight.toFloat() / sourceHeight
        val scale = Math.max(xScale, yScale)

        // Now get the size of the source bitmap when scaled
        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        val left = (newWidth - scaledWidth) / 2
        val top = (newHeight - scaledHeight) / 2

        // The target rectangle for the new, scaled version of the source bitmap
        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        val dest = Bitmap.createBitmap(newWidth, newHeight, source.config)
        val canvas = Canvas(dest)
        canvas.drawBitmap(source, null, targetRect, null)

        return dest
    }

    /**
     * Clips the bitmap to a circle and rings it with a 1 dp stroke. The canvas is 8 px larger than
     * the bitmap, which is drawn at a 4 px offset so the ring has room. Example: a 100x80 bitmap
     * gives radius 40, a 108x88 output and a centre at (54, 44).
     */
    fun getRoundedBitmap(context: Context?, bitmap: Bitmap): Bitmap {

        val w = bitmap.width
        val h = bitmap.height

        val radius = Math.min(h / 2, w / 2)
        val output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888)

        val p = Paint()
        p.isAntiAlias = true

        val c = Canvas(output)
        c.drawARGB(0, 0, 0, 0)
        p.style = Paint.Style.FILL

        // The filled circle acts as a mask: with SRC_IN, the next drawBitmap keeps bitmap pixels
        // only where the circle already is.
        c.drawCircle((w / 2 + 4).toFloat(), (h / 2 + 4).toFloat(), radius.toFloat(), p)

        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        c.drawBitmap(bitmap, 4f, 4f, p)
        // Removing the transfer mode lets the ring stroke draw normally over the clipped result.
        p.xfermode = null

        p.style = Paint.Style.STROKE
        // With a null context, the ring keeps Paint's default black, and dpToPx returns 0, a
        // zero-width stroke that Android draws as a hairline.
        if (context != null) {
            p.color = context.resources.getColor(android.R.color.white)
        }
        p.strokeWidth = dpToPx(1, context).toFloat()
        c.drawCircle((w / 2 + 4).toFloat(), (h / 2 + 4).toFloat(), radius.toFloat(), p)
        return output
    }

    /**
     * True when both the latitude and longitude strings are present and non-empty; the text is not
     * parsed, so only presence is tested.
     */
    fun itemHasValidCoordinates(item: InterestPoint): Boolean{
        return (item.latitude != null && item.latitude!!.isNotEmpty() &&
                item.longitude != null && item.longitude!!.isNotEmpty())
    }

    /**
     * Tests for an installed package by asking PackageManager for its info; NameNotFoundException
     * means it is not found. GET_ACTIVITIES also collects activity info, which is discarded. Since
     * Android 11 the answer also depends on which packages this app is allowed to see.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    /**
     * Scales image to fit the bounds, choosing which dimension to keep from the bounds' shape
     * alone. A wide box (ratio above 1) keeps maxHeight and derives the width; otherwise it keeps
     * maxWidth and derives the height. For example, 400x200 into 300x100 gives 200x100, and
     * 400x200 into 100x200 gives 100x50. Non-positive bounds return the original bitmap.
     */
    fun resizeMaxWidth(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = width.toFloat() / height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            var finalWidth = maxWidth
            var finalHeight = maxHeight
            if (ratioMax > 1) {
                finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        } else {
            return image
        }
    }

    /**
     * True only when Play services report SUCCESS. For errors the user can resolve, the library's
     * error dialog is shown with PLAY_SERVICES_RESOLUTION_REQUEST as its request code; false is
     * returned either way.
     */
    fun checkPlayServices(activity: Activity): Boolean{
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }

            return false
        }

        return true
    }

    /**
     * Checks real internet reachability. After isOnline confirms a network link, it requests a
     * fixed endpoint that answers 204 with an empty body and counts only that reply as success.
     * Any exception, including a connect timeout after 1500 ms, gives false. The call blocks the
     * calling thread.
     */
    fun isInternetAvailable(context: Context): Boolean{
        // Permitting everything in the calling thread's StrictMode policy stops the blocking
        // request from raising NetworkOnMainThreadException on the main thread. The relaxed policy
        // stays in force on that thread afterwards.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        if(isOnline(context)){
            try {
                    val urlc = URL("http://clients3.google.com/generate_204").openConnection() as HttpURLConnection
                    urlc.setRequestProperty("User-Agent", "Android")
                    // Connection: close asks the server not to keep the socket open for reuse.
                    urlc.setRequestProperty("Connection", "close")
                    urlc.connectTimeout = 1500
                    urlc.connect()
                    return (urlc.responseCode == 204 && urlc.contentLength == 0)
                }
                catch (e : Exception){
                    return false
                }
            }
            else
                return false
    }

    /**
     * Formats a time given in milliseconds since the epoch with the shared hourFormat.
     */
    fun formatMyHour(time: Long): String{
        val date = Date(time)
        return hourFormat.format(date)
    }

    /**
     * Parses dateString as UTC with the shared dateFormat. Setting the time zone changes that
     * shared formatter, so later use of dateFormat elsewhere also works in UTC. Text that cannot
     * be parsed makes parse throw ParseException.
     */
    fun formatMyDate(dateString: String): Date {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(dateString)
    }

    /**
     * Parses the UTC timestamp and returns the hourFormat text, a space, then the dayFormat text.
     */
    fun formatMyLastUpdate(dateString: String): String {
        val newDate = formatMyDate(dateString)
        return hourFormat.format(newDate) + " " + dayFormat.format(newDate)
    }

    /**
     * Slides the view 150 px upward over 500 ms and then makes it INVISIBLE. A view animation
     * moves only the drawing, not the view's layout position, so hiding it at the end keeps it
     * from reappearing in its old place.
     */
    fun slideUp(view : View) {
        val animate = TranslateAnimation(
                0f,                 // fromXDelta
                0f,                 // toXDelta
                0f,                 // fromYDelta
                -150f)                 // toYDelta
        animate.duration = 500
        animate.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) { }

            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = View.INVISIBLE
            }

            override fun onAnimationStart(animation: Animation?) { }

        })

        view.startAnimation(animate)
    }

    /**
     * Resolves a content URI to a file path by querying its DATA column and reading the first row.
     * managedQuery leaves the cursor's lifecycle to the activity. The audio constant names the
     * shared media DATA column.
     */
    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        val proj = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor = context.managedQuery(contentUri, proj, null, null, null)
        val column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    /**
     * Returns a file that does not yet exist, for a new photo in the public Pictures/<app name>
     * folder, named from the current time to the second as IMG_<yyyyMMdd_HHmmss>.jpg. Returns null
     * if the folder cannot be created or type is not 1. The file itself is not created; the caller
     * writes it.
     */
    @SuppressLint("SimpleDateFormat")
    fun getOutputMediaFile(type: Int, context: Context): File? {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.resources.getString(R.string.app_name))
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("photo", "APP_PREFERENCES failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val mediaFile: File
        // Only the image media type (1) is supported
        if (type == 1) {
            mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
        } else {
            return null
        }

        return mediaFile
    }

    /**
     * Decodes compressed image bytes from the whole array into a bitmap.
     */
    fun convertToBitmap(data: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }



    /**
     * Applies a new update level. It stores the level in UPDATE_PRIORITY, which the toolbar
     * helpers read later, and updates the given badge. DISABLED hides the badge and NORMAL shows
     * it in the non-critical colour; both return false without a dialog. Any other level shows the
     * badge and returns true. Its non-cancelable dialog appears only when the level is higher than
     * the stored one, so the same level is not prompted twice.
     */
    fun showUpdateDialog(updateValue: Int, activity: Activity, updatesListener: (dialog: DialogInterface?, which: Int)->Unit, updateAvailableView: TextView): Boolean{
        updateAvailableView.setOnClickListener {
            goToGoogleStore(activity)
        }

        // Read before the write below, so the comparison uses the previous level.
        val currentUpdateValue = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()

        if(updateValue == UPDATE_DISABLED){
            updateAvailableView.visibility = View.GONE
            return false
        }else if(updateValue == UPDATE_NORMAL){
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE
            return false
        }
        val dialog = android.app.AlertDialog.Builder(activity)
        dialog.setTitle(activity.getString(R.string.updates_dialog)).setPositiveButton(activity.getString(R.string.update), UpdateDialogPositiveListener(activity))
        updateAvailableView.visibility = View.VISIBLE
        // CRITICAL lets the user continue through the caller's updatesListener; every other level
        // above NORMAL gets an exit button handled by UpdateDialogNegativeListener.
        if(updateValue == UPDATE_CRITICAL){
            dialog.setMessage(activity.getString(R.string.updates_normal))
            dialog.setNegativeButton(activity.getString(R.string.continue_string), updatesListener)
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
        }else{
            dialog.setMessage(activity.getString(R.string.updates_forced))
            dialog.setNegativeButton(activity.getString(R.string.exit), UpdateDialogNegativeListener(activity))
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
        }
        if(updateValue > currentUpdateValue) dialog.setCancelable(false).create().show()
        return true
    }

    fun goToGoogleStore(activity: Activity){
        val appPackageName = App.instance.preferences.getString("STORE_LINK", "market://details?id=" + activity.applicationContext.packageName) // getPackageName() from Context or Activity object
        Log.e("BO", "App package: $appPackageName")

        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName)))
    }

    /**
     * Reads this app's versionCode from its own package info; if the lookup fails, it returns 1.
     */
    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
           e.printStackTrace()
        }
        return 1
    }

    /**
     * Sets minimum heights so the content fills the space the screen leaves below its fixed parts,
     * and needs SCREEN_HEIGHT in preferences; with -1 nothing happens. Left space is screen height
     * minus bottom navigation, big slider, tab bar and status bar. For example, 1920 - 168 - 600 -
     * 144 - 72 = 936 px. A height missing from resources counts as 0.
     */
    fun setContentWithLeftSpace(activity: Activity, view: View) {
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if(screenHeight != -1){
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabLayoutHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            // status_bar_height is looked up by name in the framework's resources; an identifier
            // of 0 means it was not found.
            val resourceId: Int = activity.getResources().getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId)
            }

            // The bottom navigation height is looked up by name in this app's own resources.
            val resourceId1 = activity.getResources().getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            var bottomNavigationHeight = 0
            if (resourceId1 > 0) {
                bottomNavigationHeight = activity.getResources().getDimensionPixelSize(resourceId1)
            }
            // The update runs in a later message on the main thread, where a pending layout has
            // usually given topBarContainer its measured height.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(Runnable {
                val leftSpace = screenHeight - bottomNavigationHeight - sliderHeight - tabLayoutHeight - statusBarHeight
                val backgroundLayout = view.findViewById<View>(R.id.backgroundLayout)
                // The background gets the left space plus the top bar's own height, and the slider
                // keeps at least the big-slider height.
                backgroundLayout.minimumHeight = leftSpace + backgroundLayout.findViewById<View>(R.id.topBarContainer).height
                view.findViewById<View>(R.id.slider).minimumHeight = sliderHeight
            })
        }
    }

    /**
     * Returns the same left-space figure as setContentWithLeftSpace without touching any views, or
     * -1 when SCREEN_HEIGHT is not stored.
     */
    fun getLeftSpace(activity: Activity, view: View): Int{
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if(screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabLayoutHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            val resourceId: Int = activity.getResources().getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId)
            }

            val resourceId1 = activity.getResources().getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            var bottomNavigationHeight = 0
            if (resourceId1 > 0) {
                bottomNavigationHeight = activity.getResources().getDimensionPixelSize(resourceId1)
            }

            return screenHeight - bottomNavigationHeight - sliderHeight - tabLayoutHeight - statusBarHeight
        }
        return -1
    }

    /**
     * Parses a colour string, adding a leading # when it is absent, so "FF0000" becomes "#FF0000".
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB. Null or unparseable text falls
     * back to back_row_color.
     */
    fun getColor(color: String?, context: Activity):Int{
        if(color != null){
            val fixedColor = if(!color.startsWith("#")) { "#$color" }else{ color }
            try{
                return Color.parseColor(fixedColor)
            }catch (e: IllegalArgumentException){
                e.printStackTrace()
            }
        }
        return context.resources.getColor(R.color.back_row_color)

    }


    /**
     * Re-applies the current typeface with BOLD and returns the same TextView for chaining.
     */
    fun setBoldText(textView: TextView): TextView {
        textView.setTypeface(textView.typeface, Typeface.BOLD)
        return textView
    }

    /**
     * Screen names for analytics; each constant carries no data beyond its name.
     */
    enum class AnalyticsAppCenter{
        MainScreen,
        Live,
        Directo,
        Map,
        Classifications,
        StageDetail,
        ParticipantDetail,
        NewsDetail,
        Selfies,
        TeamDetail,
        TeamList,
        ListWithTheme,
        MapDetail,
        Weather,
        SelfiesGallery,
        Login
    }
}
