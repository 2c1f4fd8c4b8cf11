/*
 * Page client that hands page-finished events to the default WebViewClient behaviour only.
 */
package com.fenrera.app

import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }
}
