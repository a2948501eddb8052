/*
 * Shows a web page inside a fragment. createInstance puts a URL and a title into the arguments
 * bundle. onCreateView builds a bare WebView with Anko and keeps it in webView. onViewCreated then
 * sets the host activity's title and loads the URL. webView is assigned only in onCreateView, so
 * onViewCreated and load depend on that having run first.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.webView

/**
 * 引数のURLをWebViewで表示するフラグメントクラスです。
 */
class WebViewFragment: Fragment() {

    // WebView
    lateinit var webView: WebView

    companion object {
        private var ARG_URL = "url"
        private var ARG_TITLE = "title"

        /**
         * Create the fragment through this method so the arguments bundle holds both keys, since
         * onViewCreated and load read them.
         */
        fun createInstance(url: String, title: String): WebViewFragment {
            val bundle = Bundle()
            val webViewFragment = WebViewFragment()
            with (bundle) {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
            }
            webViewFragment.arguments = bundle
            return webViewFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
         UI {
            webView = webView {

            }
        }.view

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The page callbacks are empty, but setting a WebViewClient keeps link navigation inside
        // this WebView.
        webView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }

            override fun onPageFinished(view: WebView?, url: String?) {
            }
        }

        (activity as HomeDetailActivity).setTitle(arguments.getString(ARG_TITLE))

        // The page loads only after the client is set, so the first page also goes through it.
        load()
    }

    private fun load() {
        val url = arguments.getString(ARG_URL)
        webView.loadUrl(url)
    }
}
