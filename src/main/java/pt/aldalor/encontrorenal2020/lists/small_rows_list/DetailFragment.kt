/*
 * Base screen that shows one Item in detail with a description, an image slider, and share and
 * open-link buttons. item and theme are lateinit, so they must be assigned before setLayout runs.
 * setLayout sets up the title bar, a scroll listener that fades the top bar, the description
 * WebView and the slider if present. It then calls the overridable setContent and
 * setBottomButtons. Sharing waits on a storage permission check: when the check fails,
 * onRequestPermissionsResult shares once the grant arrives, or opens app settings. onDestroyView
 * removes the scroll listener that setLayout stored.
 */
package pt.aldalor.encontrorenal2020.lists.small_rows_list

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.support.v4.app.Fragment
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.FullScreenImage
import pt.aldalor.encontrorenal2020.MAX_DOTS_SLIDER
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.STORAGE_PERMISSIONS
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.main_menu.ORADORES_THEME
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

open class DetailFragment : Fragment() {

    /**
     * Open, so a subclass may override it; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    protected open lateinit var item: Item
    protected lateinit var theme: String
    /**
     * Holds the exact listener instance registered in setLayout so onDestroyView can remove it;
     * stays null until setLayout runs.
     */
    private var onScrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    protected fun setLayout(v: View, activity: Activity) {
        Utils.navigationBar(v, theme, activity)
        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)
        val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
            // The listener stays registered on the window's view tree until onDestroyView, so
            // scroll events can arrive after detach, when resources would throw.
            if (this.isAdded) {
                val scrollY = scrollView.scrollY
                val headerHeight = this.resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                // Alpha is scrollY clamped to [0, headerHeight] divided by headerHeight. Example:
                // a 250 px slider gives headerHeight 300, so scrollY 150 gives 0.5 and scrollY 600
                // clamps to 1.0; negative overscroll clamps to 0.
                val newAlpha = Math.min(Math.max(scrollY, 0), headerHeight).toFloat() / headerHeight

                Utils.changeTopBarBgAlpha(v, newAlpha)
            }
        }
        scrollView.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        this.onScrollListener = onScrollListener

        // Get WebView for Description
        val webViewDescription: WebView = v.findViewById(R.id.web)
        Utils.setWebview(webViewDescription, item)

        // Layouts without a slider view skip all image setup.
        if (v.findViewById<View>(R.id.slider) != null) {
            configImageSlider(v)
        }

        // These two are open hooks and run after the shared setup, so overrides can rely on the
        // WebView and slider already being configured.
        setContent(v)
        setBottomButtons(v)
    }

    override fun onDestroyView() {
        // Safe calls skip removal when the view is already gone.
        view?.findViewById<View>(R.id.scroll_view_list)?.viewTreeObserver?.removeOnScrollChangedListener(onScrollListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        val handler = Handler()
        // Runs 100 ms later on the main thread's queue, by which time the view may have been
        // destroyed, hence the null check.
        handler.postDelayed({
            val v = view
            if (v != null) {
                val scrollView = v.findViewById<View>(R.id.scroll_view_list) as ScrollView?
                scrollView?.scrollTo(0, 0)
            }
        }, 100)

        Log.d("Detail", "OnResume")
    }

    private fun configImageSlider(rootView: View) {
        val mSlider = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(mSlider)
        // Auto-cycling is off, so pages change only by swiping.
        mSlider.stopAutoCycle()
        try {
            // A failed lookup throws SQLException, caught below, which leaves the slider empty.
            val files = App.instance.database.lookupImagesFor(item)
            if (files.size > 0) {
                for (image in files) {
                    val textSliderView = Utils.newSlider(activity!!, image, true)
                    val fullscreen = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                    // With several images, the shared fullscreen button is disabled and each slide
                    // opens its own image. With one image, the button opens it instead and the
                    // slide has no click listener.
                    if (files.size > 1) {
                        fullscreen.isClickable = false
                        textSliderView
                            .setOnSliderClickListener { sliderView ->
                                if (image.sourceLink != null) {
                                    // The image's sourceLink travels as the "ImagePath" extra;
                                    // images without a sourceLink do nothing when tapped.
                                    val intent: Intent? = Intent(activity, FullScreenImage::class.java)
                                    intent?.putExtra("ImagePath", image.sourceLink)
                                    startActivity(intent)
                                }
                            }
                    } else {
                        fullscreen.isClickable = true
                        fullscreen.setOnClickListener {
                            if (image.sourceLink != null) {
                                val intent: Intent? = Intent(activity, FullScreenImage::class.java)
                                intent?.putExtra("ImagePath", image.sourceLink)
                                startActivity(intent)
                            }
                        }
                    }

                    mSlider.addSlider(textSliderView)
                }

                // One image hides the dots and disables swiping. More than MAX_DOTS_SLIDER images
                // replace the dots with a "current/total" text, so page index 2 of 12 shows
                // "3/12". Otherwise the default dots stay.
                if (files.size == 1) {
                    mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    mSlider.disableInteractions()
                } else if (files.size > MAX_DOTS_SLIDER) {
                    mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val tv = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    tv.visibility = View.VISIBLE
                    tv.text = "1/" + mSlider.sliderCount
                    mSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        override fun onPageSelected(position: Int) {
                            tv.text = (position + 1).toString() + "/" + mSlider.sliderCount
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                }
            } else {
                // With no images, calendar items hide the whole slider area, while other items
                // show a fixed not-found image with interactions disabled.
                if (item is CalendarItem) {
                    val mRelative = rootView.findViewById<View>(R.id.image_slider_parent)
                    mRelative.visibility = View.GONE
                } else {
                    //No pictures
                    val textSliderView = DefaultSliderView(activity!!)
                    textSliderView
                        .image(R.drawable.image_not_found)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    mSlider.addSlider(textSliderView)
                    mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    mSlider.disableInteractions()
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    protected open fun setContent(rootView: View) {
        // The date row is filled only for non-calendar items outside ORADORES_THEME.
        if (item !is CalendarItem && theme != ORADORES_THEME) {
            val data = rootView.findViewById<View>(R.id.detailsData) as TextView
            data.text = item.formatedDate
            // The size is read as a pixel dimension, so it is applied with COMPLEX_UNIT_PX to
            // avoid scaling it twice.
            data.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.row_text_normal))
        }
    }

    private fun shareImage() {
        try {
            var shareBody = ""

            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/plain"
            // The shared text is the title, a blank line, then the HTML description as plain text,
            // plus a blank line and "Link: " with the link when the link is non-blank.
            shareBody = item.title
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + item.title)
            sharingIntent.type = "message/rfc822"

            // Each assignment replaces the previous type, so the intent is sent with "plain/text".
            sharingIntent.type = "plain/text"

            var emailbody = if (item.html == null || item.html!!.isEmpty()) {
                ""
            } else {
                Html.fromHtml(item.html).toString()
            }

            // Add event Link
            if (item.link != null && !item.link.trim().isEmpty()) {
                emailbody += "\n\nLink: " + item.link
            }

            shareBody += "\n\n$emailbody"

            // Add text
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)

            try {
                // A missing handler shows the compatible-apps toast; any other failure shows the
                // generic error toast.
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_method)))
            } catch (e: android.content.ActivityNotFoundException) {
                //no compatible apps...
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A different request code or a denied grant shows the storage-permission toast and opens
        // this app's settings screen.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    protected open fun setBottomButtons(v: View) {
        val shareTV = v.findViewById<View>(R.id.share_button)

        shareTV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // When the check returns false, sharing happens only later, through
                // onRequestPermissionsResult.
                if (Utils.checkStoragePermissions(this@DetailFragment)) {
                    shareImage()
                }
            }
        })

        val openLinkTV = v.findViewById<View>(R.id.openInBrowser)
        // With a link, the icon is tinted with the accent colour and tapping opens the link.
        // Without one, the icon is grey and no listener is set.
        if (item.link != null) {
            val openInBrowser = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            openInBrowser.drawable.setColorFilter(this.resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)

            openLinkTV.setOnClickListener {
                try {
                    var url = item.link

                    // Testar se url começa com http:// ou https://
                    // senao colocamos o http:// adiante
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://$url"
                    }

                    val openLink = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // When no app can handle the URL, the exception is printed and the tap does
                    // nothing else.
                    startActivity(openLink)
                } catch (e: Exception) {
                    // Open Link activity not found so do nothing
                    e.printStackTrace()
                }
            }
        } else {
            val openInBrowser = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            openInBrowser.drawable.setColorFilter(this.resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        }
    }

}
