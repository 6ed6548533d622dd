/*
 * Watches a login flow in a WebView for the USER_ID and USER_TOKEN cookies. Once both are found,
 * it saves them with the login time to the session preferences and replaces the current activity
 * with BaseActivity, passing detailUrl on when one was given. onPageStarted and onPageFinished
 * check only URLs containing "login". onLoadResource checks each resource loaded after such a URL
 * has started, gated by the isLogin flag.
 */
package com.dallefen.vaillant.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dallefen.vaillant.BaseActivity
import com.dallefen.vaillant.base.App
import java.util.Calendar

class InstalxpertWebviewClient(
    private val baseActivity: Activity,
    private val detailUrl: String = ""
) : WebViewClient() {

    /**
     * Set by onPageStarted on a URL containing "login" and cleared only by onLoadResource after it
     * saves a session. While it is set, resource loads, whose URLs need not contain "login", are
     * checked for the cookies.
     */
    private var isLogin = false

    /**
     * Both overloads keep every link inside this WebView instead of letting the system choose an
     * app. The String overload is the one older platform versions still call.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(request.url.toString())
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (url.contains("login")) {
            isLogin = true
        }
        CookieManager.getInstance().flush()
        val cookies = CookieManager.getInstance().getCookie(url)
        val userId = getCookie(cookies, "USER_ID")
        val userToken = getCookie(cookies, "USER_TOKEN")
        // onPageStarted, onPageFinished and onLoadResource repeat this block; once one of them has
        // finished the login screen, the others leave the login alone.
        if (!userId.isNullOrEmpty() && !userToken.isNullOrEmpty() && url.contains("login") && !baseActivity.isFinishing) {
            App.sessionPreferences.setString(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().timeInMillis.toString())
            App.sessionPreferences.setString(SessionPreferences.KEY_USER_ID, userId)
            App.sessionPreferences.setString(SessionPreferences.KEY_USER_TOKEN, userToken)

            val intent = Intent(baseActivity, BaseActivity::class.java)
            // With the default detailUrl no extra is added, so BaseActivity starts without one.
            if (detailUrl.isNotEmpty()) {
                intent.putExtra("detailUrl", detailUrl)
            }
            baseActivity.startActivity(intent)
            baseActivity.finish()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        CookieManager.getInstance().flush()
        val cookies = CookieManager.getInstance().getCookie(url)
        val userId = getCookie(cookies, "USER_ID")
        val userToken = getCookie(cookies, "USER_TOKEN")
        // The same test runs again once the page has loaded, so cookies set during the load are
        // still picked up when onPageStarted found none.
        if (!userId.isNullOrEmpty() && !userToken.isNullOrEmpty() && url.contains("login") && !baseActivity.isFinishing) {
            App.sessionPreferences.setString(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().timeInMillis.toString())
            App.sessionPreferences.setString(SessionPreferences.KEY_USER_ID, userId)
            App.sessionPreferences.setString(SessionPreferences.KEY_USER_TOKEN, userToken)

            val intent = Intent(baseActivity, BaseActivity::class.java)
            if (detailUrl.isNotEmpty()) {
                intent.putExtra("detailUrl", detailUrl)
            }
            baseActivity.startActivity(intent)
            baseActivity.finish()
        }
    }

    override fun onLoadResource(view: WebView, url: String) {
        if (isLogin) {
            CookieManager.getInstance().flush()
            val cookies = CookieManager.getInstance().getCookie(url)
            val userId = getCookie(cookies, "USER_ID")
            val userToken = getCookie(cookies, "USER_TOKEN")
            // The URL is not checked for "login" here. The cookies read are those that apply to
            // the resource's URL, so a resource loaded from the login page's host can complete the
            // login.
            if (!userId.isNullOrEmpty() && !userToken.isNullOrEmpty() && !baseActivity.isFinishing) {
                App.sessionPreferences.setString(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().timeInMillis.toString())
                App.sessionPreferences.setString(SessionPreferences.KEY_USER_ID, userId)
                App.sessionPreferences.setString(SessionPreferences.KEY_USER_TOKEN, userToken)

                // Cleared before launching, so later resource loads stop reading cookies.
                isLogin = false
                val intent = Intent(baseActivity, BaseActivity::class.java)
                if (detailUrl.isNotEmpty()) {
                    intent.putExtra("detailUrl", detailUrl)
                }
                baseActivity.startActivity(intent)
                baseActivity.finish()

            }
        }
    }

    // Returns the value of the first cookie whose entry contains the given name
    private fun getCookie(cookies: String?, cookieName: String): String? {
        // Matches on substring, so a name like "USER_ID" also matches "OLD_USER_ID"; the value is
        // all after the first '=', so "USER_TOKEN=ab==" gives "ab==".
        val cookieList = cookies?.split(";")?.toTypedArray()
        if (cookieList != null) {
            for (i in cookieList.indices) {
                if (cookieList[i].contains(cookieName)) {
                    val cookie = cookieList[i].split("=", limit = 2)
                    return cookie.getOrNull(1)
                }
            }
        }
        return null
    }
}
