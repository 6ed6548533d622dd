/*
 * Loads every clicked link back into the same WebView with an X-APPNAME query parameter added, and
 * hands links ending in .pdf to another app through an ACTION_VIEW intent. It reloads a finished
 * page whose URL lacks the parameter and retries a failed load once.
 */
package com.dallefen.vaillant.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

class InstalxpertBaseWebviewClient(private val baseActivity: Activity) : WebViewClient() {

    companion object {
        // Appends the X-APPNAME query parameter unless the URL already carries it
        private fun injectIsParams(url: String?): String {
            return if (url != null && !url.contains("X-APPNAME")) {
                if (url.contains("?")) {
                    "$url&X-APPNAME=instalexpert"
                } else {
                    "$url?X-APPNAME=instalexpert"
                }
            } else url ?: ""
        }
    }

    private var refreshed: Boolean = false
    var reload = false

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Log.d("====", "===shouldOverrideUrlLoading")
        val uri = Uri.parse(url)

        // Only the text after the last dot of the last path segment counts, so "/docs/File.PDF"
        // opens outside the app while "/view?f=x.pdf" does not.
        if (uri.pathSegments.size > 0 && uri.lastPathSegment?.substringAfterLast('.')
                ?.lowercase() == "pdf"
        ) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            view.context.startActivity(intent)
            return true
        }
        view.loadUrl(injectIsParams(url))
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        Log.d("====", "===onPageFinished")
        if (view.url != null && !view.url!!.contains("X-APPNAME=instalexpert")) {
            view.loadUrl(injectIsParams(url))
        }
    }

    override fun onReceivedError(
        view: WebView, errorCode: Int, description: String, failingUrl: String
    ) {
        Log.d("====", "===onReceivedError")
        // Nothing shown resets refreshed, so only the first error in this client's life leads to a
        // retry.
        if (!refreshed) {
            view.loadUrl(failingUrl)
            refreshed = true
        }
    }
}
