/*
 * Shows a navigation bar titled by one argument and loads a second, URL argument in a WebView with
 * scripts and DOM storage turned on.
 */
package pt.aldalor.encontrorenal2020

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A web page inside the app: the toolbar shows INFO_THEME and the page at URL loads below it.
 */
class WebviewSimple : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.webview_simple, container, false)
        // Both arguments are required: a missing INFO_THEME or URL throws at the !! instead of
        // showing an empty screen.
        Utils.navigationBar(v, arguments!!.getString("INFO_THEME")!!, activity!!)
        val webView = v.findViewById<WebView>(R.id.web)
        webView.settings.javaScriptEnabled = true
        // DOM storage lets pages that use localStorage or sessionStorage work.
        webView.settings.domStorageEnabled = true
        // Links open inside this view rather than in a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(arguments!!.getString("URL")!!)
        return v
    }
}
