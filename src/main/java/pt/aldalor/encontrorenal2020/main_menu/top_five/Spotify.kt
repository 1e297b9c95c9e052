/*
 * Hosts a web player for a link read from the app preferences inside a container layout, and shows
 * a no-content layout instead when the device is offline or the page's main frame fails to load.
 * The fragment is made through newInstance, which hands it a ViewPagerListener that is passed on
 * to each web view it builds. Each onViewCreated empties the container and builds its content
 * again. The web view it makes is kept in the webView field, and onPause, onResume and onDestroy
 * forward lifecycle calls to it.
 */
package pt.aldalor.encontrorenal2020.main_menu.top_five

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.TouchyWebView

class Spotify : Fragment() {

    /**
     * Set only through newInstance; a fragment made any other way keeps it null, and that null is
     * what gets handed to the web view.
     */
    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null
    /**
     * Null until the online branch of onViewCreated builds a web view, and set back to null in
     * onDestroy; the offline branch leaves it null after clearing it.
     */
    var webView: TouchyWebView? = null

    companion object {
        /**
         * The listener is held in a field, not in the fragment arguments, so it lives only as long
         * as this instance.
         */
        fun newInstance(viewPagerListener: TouchyWebView.ViewPagerListener): Fragment {
            val fragment = Spotify()
            fragment.setListener(viewPagerListener)
            return fragment
        }
    }

    private fun setListener(viewPagerListener: TouchyWebView.ViewPagerListener) {
        this.viewPagerListener = viewPagerListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Attach is false because the fragment manager adds the returned view to container itself.
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A web view already in the container is destroyed before the container is emptied, so
        // removing it leaves no live web view behind. The one of an earlier view of this fragment
        // (the view destroyed and made again) is in the field only, and is destroyed too.
        val currentWebView =
            view!!.findViewById<LinearLayout>(R.id.child_container)
                .findViewById<TouchyWebView>(R.id.webview)
        currentWebView?.destroy()
        webView?.destroy()
        webView = null

        // Clears both a stale web view and any earlier no-content layout, so each branch below
        // adds its one child to an empty container.
        view!!.findViewById<LinearLayout>(R.id.child_container)
            .removeAllViews()

        // offline: show the "no content" layout instead of the player
        if (!Utils.isOnline(activity!!)) {
            val layout =
                layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, layout)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layout.layoutParams = params

            view!!.findViewById<LinearLayout>(R.id.child_container)
                .addView(layout)

        } else {

            // Null when the key was never stored; this value goes straight to loadUrl below.
            val spotifyLink = App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null)
            webView =
                layoutInflater.inflate(R.layout.layout_webview, null) as TouchyWebView
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            Utils.setContentWithLeftSpace(activity!!, webView!!)
            webView!!.setListener(viewPagerListener)
            webView!!.layoutParams = params
            // JavaScript and DOM storage are on for the page; loadWithOverviewMode together with
            // useWideViewPort makes the web view honour the page's viewport and zoom out to fit
            // its width.
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.webChromeClient = WebChromeClient()
            webView!!.webViewClient = WebViewClient()
            webView!!.isVerticalScrollBarEnabled = true
            webView!!.settings.loadWithOverviewMode = true
            webView!!.settings.useWideViewPort = true

            // This client is the one in effect when loadUrl runs, since it replaces the plain one
            // assigned above.
            webView!!.webViewClient = object : WebViewClient() {

                // This overload also fires for failed subresources; only a failed main page swaps
                // the player out.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    if (!request.isForMainFrame) return
                    currentWebView?.destroy()
                    // Removing the views detaches the web view but keeps the field set, so
                    // onDestroy still destroys it. The container is the fragment's, not the web
                    // view's (the parameter named view).
                    this@Spotify.view!!.findViewById<LinearLayout>(R.id.child_container)
                        .removeAllViews()
                    val layout =
                        layoutInflater.inflate(R.layout.layout_no_content_available, null)
                    Utils.setContentWithLeftSpace(activity!!, layout)

                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    layout.layoutParams = params

                    this@Spotify.view!!.findViewById<LinearLayout>(R.id.child_container)
                        .addView(layout)
                }

                // Nothing is done on finish; the web view stays as added.
                override fun onPageFinished(view: WebView, url: String) { }

            }

            // The load starts before the web view is added to the container; an error reported
            // later still reaches the container through the fragment's own view.
            webView!!.loadUrl(spotifyLink)

            view!!.findViewById<LinearLayout>(R.id.child_container)
                .addView(webView!!)

        }

    }

    /**
     * The web view is paused before the fragment's own pause; pauseTimers acts on every web view
     * in the process, not only this one.
     */
    override fun onPause() {
        webView?.onPause()
        webView?.pauseTimers()

        super.onPause()
    }

    /**
     * Mirrors onPause in reverse order, resuming the timers and then the web view.
     */
    override fun onResume() {
        super.onResume()
        webView?.resumeTimers()
        webView?.onResume()
    }

    /**
     * Destroys whichever web view the field still holds, including one already detached by a load
     * error.
     */
    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

}
