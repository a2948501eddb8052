/*
 * Shows a web view that loads the URL from the EXTRA_URL intent extra, and titles the screen with
 * EXTRA_TITLE.
 */
package jp.raltetro.dokonokoapp.view

import android.os.Bundle
import org.jetbrains.anko.webView

class WebViewActivity : ModalActivity() {
    companion object {
        val EXTRA_URL = "url"
        val EXTRA_TITLE = "title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView {
            loadUrl(intent.getStringExtra(EXTRA_URL))
        }
        title = intent.getStringExtra(EXTRA_TITLE)
    }
}
