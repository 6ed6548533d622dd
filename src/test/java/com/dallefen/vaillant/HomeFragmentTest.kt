/*
 * Tests HomeFragment's WebView wiring and the web client classes. It covers URL routing, identity
 * logout, downloads, the file chooser, the barcode bridge, permission prompts, badge refresh, back
 * handling, and how LoginActivity picks up a session from cookies. Most tests start BaseActivity
 * signed in, take the shadow WebView, and call client or bridge methods directly. They then read
 * what was loaded, evaluated or started. The permission dialog raised when the screen starts has
 * to be answered before later requests can be seen.
 */
package com.dallefen.vaillant

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dallefen.vaillant.base.App
import com.dallefen.vaillant.utils.InstalxpertBaseWebviewClient
import com.dallefen.vaillant.utils.InstalxpertWebviewClient
import com.dallefen.vaillant.utils.JavaScriptInterface
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class HomeFragmentTest : AppTest() {

    /**
     * The shadow returns the object registered under "instalExpertApp", the name the page calls.
     */
    private fun bridge(activity: BaseActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("instalExpertApp") as JavaScriptInterface

    /**
     * Takes the next for-result start off the queue; the test fails with a NullPointerException if
     * there is none.
     */
    private fun nextForResult(activity: Activity) = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Chooser parameters for a single file of any type, with no capture, whose own intent is
     * ACTION_GET_CONTENT.
     */
    private val fileInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun webViewClientRoutesUrls() {
        val token = signIn()
        val web = webView(startMain().get())
        val client = shadowOf(web).webViewClient
        // Returning true means the WebView does not load the tel: URL itself; the dialer intent
        // carries it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:900100200"))
        assertEquals("tel:900100200", started { it.action == Intent.ACTION_DIAL }.dataString)

        // Pages of the portal's own host load in place.
        client.shouldOverrideUrlLoading(web, "https://pro.heatbrand.example/es/group/portal/oportunidades")
        assertEquals("https://pro.heatbrand.example/es/group/portal/oportunidades", shadowOf(web).lastLoadedUrl)

        client.shouldOverrideUrlLoading(web, "https://maps.example/place?q=ofisat.net")
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("&url=https://pro.heatbrand.example/"))
        assertEquals("https://maps.example/place?q=ofisat.net", started { it.action == Intent.ACTION_VIEW }.dataString)
        client.shouldOverrideUrlLoading(web, "https://www.ofisat.net/avisos")
        assertEquals("https://www.ofisat.net/avisos", shadowOf(web).lastLoadedUrl)

        // The identity account page sends the WebView through app-login to the portal's inicio
        // page, with the X-APPNAME header.
        client.shouldOverrideUrlLoading(web, "https://identity.heatcorp.example/auth/realms/heatcorp-es/account")
        val appLogin = shadowOf(web).lastLoadedUrl
        assertTrue(appLogin.startsWith("https://pro.heatbrand.example/applogin?data="))
        assertTrue(appLogin.endsWith("&url=https://pro.heatbrand.example/es/group/inicio"))
        val data = Uri.parse(appLogin.replace("\n", "")).getQueryParameter("data")
        assertEquals("token=$token&os=android", String(Base64.decode(data, Base64.DEFAULT)))
        assertEquals("instalexpert", shadowOf(web).lastAdditionalHttpHeaders["X-APPNAME"])

        // This page is consumed (true) and nothing new is loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.boilerbrand.example/programa"))
        assertEquals(appLogin, shadowOf(web).lastLoadedUrl)

        // Finishing a sanwa.es page switches to a desktop user agent and injects a 1280px viewport
        // width.
        client.onPageFinished(web, "https://www.sanwa.es/catalogo")
        assertTrue(web.settings.userAgentString.contains("Windows NT"))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("width=1280px"))

        // a link that no installed app opens leaves the app on the portal
        shadowOf(app).checkActivities(true)
        // With checkActivities on, no app handles mailto here, so the client sends the WebView
        // home instead of leaving the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:soporte@example.com"))
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("&url=https://pro.heatbrand.example/"))
    }

    @Test
    fun identityRealmsLogOut() {
        // The QA realm and the production realm both end the session.
        for (realm in listOf("https://identity-qa.heatcorp.example/auth/realms/heatcorp-es",
                "https://identity.heatcorp.example/auth/realms/heatcorp-es")) {
            signIn()
            val web = webView(startMain().get())
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, realm))
            started(LoginActivity::class.java)
            assertEquals("", App.sessionPreferences.getString("user_token"))
        }
    }

    @Test
    fun downloadIsEnqueued() {
        signIn()
        val activity = startMain().get()
        val url = "https://pro.heatbrand.example/docs/manual.pdf"
        // The filename in the Content-Disposition header decides the file name under Download.
        shadowOf(webView(activity)).downloadListener
            .onDownloadStart(url, "ua", "attachment; filename=\"manual.pdf\"", "application/pdf", 1024)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/manual.pdf"))
        assertEquals("Descargando archivo...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserAnswersThePage() {
        signIn()
        val activity = startMain().get()
        // This answers the permission request raised at start; the chooser below then asks again.
        answerPermissions(activity, false)
        val web = webView(activity)
        val answers = mutableListOf<Array<Uri?>?>()
        val chrome = shadowOf(web).webChromeClient
        chrome.onShowFileChooser(web, { answers += it }, fileInput)
        answerPermissions(activity, false)
        // single() also checks that the callback was called exactly once, with null, after the
        // denial.
        assertNull(answers.single())
        chrome.onShowFileChooser(web, { answers += it }, fileInput)
        answerPermissions(activity, true)
        val chooser = nextForResult(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("*/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // The first initial intent is the camera capture, whose output Uri comes from the app's
        // FileProvider.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.dallefen.vaillant.fileprovider", photo.authority)
        val picked = Uri.parse("content://com.example.docs/factura.pdf")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(2, answers.size)
        assertEquals(picked, answers.last()!!.single())

        // The permission is granted now, so no dialog comes up; a result with no data answers with
        // the camera's photo Uri.
        chrome.onShowFileChooser(web, { answers += it }, fileInput)
        val second = nextForResult(activity)
        val secondPhoto = (second.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null)
        assertEquals(secondPhoto, answers.last()!!.single())

        chrome.onShowFileChooser(web, { answers += it }, fileInput)
        // A cancel answers null, so the page is not left waiting for a file.
        shadowOf(activity).receiveResult(nextForResult(activity), Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
    }

    @Test
    fun barcodeScanGoesBackToThePage() {
        signIn()
        val activity = startMain().get()
        answerPermissions(activity, true)
        val web = webView(activity)
        bridge(activity).openBarcodeScanner()
        val scan = nextForResult(activity)
        assertEquals(CustomScannerActivity::class.java.name, scan.component!!.className)
        // The scanned text is escaped as a JavaScript string literal: AB-12"3 becomes "AB-12\"3".
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "AB-12\"3"))
        assertEquals("addCodeInputText(\"AB-12\\\"3\")", shadowOf(web).lastEvaluatedJavascript)

        bridge(activity).openBarcodeScanner()
        // A cancelled scan evaluates nothing new.
        shadowOf(activity).receiveResult(nextForResult(activity), Activity.RESULT_CANCELED, null)
        assertEquals("addCodeInputText(\"AB-12\\\"3\")", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun cameraAnswersSetTheFlagThenAskForStorage() {
        // Storage is denied, so a storage request follows the camera answer.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        signIn()
        val activity = startMain().get()
        answerPermissions(activity, false)
        // A denied camera answer leaves the camera_permissions flag false.
        assertFalse(App.sessionPreferences.getBoolean("camera_permissions"))
        assertEquals(12212, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermissions(activity, false)

        bridge(activity).openBarcodeScanner()
        // The scanner asks for the camera again while the flag is false.
        assertEquals(12211, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermissions(activity, true)
        assertTrue(App.sessionPreferences.getBoolean("camera_permissions"))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun deniedNotificationsShowToast() {
        // A denied notification permission is reported with a toast.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val activity = startMain().get()
        answerPermissions(activity, false)
        assertEquals("No has activado las notificaciones", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateNotificationsRefreshesBadges() {
        signIn()
        val activity = startMain().get()
        menusLoaded(activity)
        Backend.user("instalador@example.com").menuData.opportunitiesNumber = 7
        // updateNotifications refreshes the menu data asynchronously, hence the wait for the new
        // badge.
        bridge(activity).updateNotifications()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        waitUntil { nav.getBadge(R.id.nav_opportunities)?.number == 7 }
    }

    @Test
    fun backLeavesTheApp() {
        signIn()
        val activity = startMain().get()
        // Back with no page to return to finishes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginPageCookiesOpenMain() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = "https://pro.heatbrand.example/c/portal/login"
        // The session cookies are set for the login URL, and onPageFinished copies them into the
        // session and starts BaseActivity with the link.
        CookieManager.getInstance().setCookie(login, "USER_ID=1001")
        CookieManager.getInstance().setCookie(login, "USER_TOKEN=dG9rLTk=")
        val detail = portal("/notificaciones")
        val client = InstalxpertWebviewClient(activity, detail)
        client.onPageStarted(WebView(activity), login, null)
        client.onPageFinished(WebView(activity), login)
        assertEquals("1001", App.sessionPreferences.getString("user_id"))
        assertEquals("dG9rLTk=", App.sessionPreferences.getString("user_token"))
        assertEquals(detail, started(BaseActivity::class.java).getStringExtra("detailUrl"))
        // Exactly one activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun baseClientTagsUrlsSendsPdfsOutAndRetriesOnce() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val web = WebView(activity)
        val client = InstalxpertBaseWebviewClient(activity)
        // X-APPNAME is added with "&" when the URL already has a query, and with "?" when it has
        // none, as the next check shows.
        client.shouldOverrideUrlLoading(web, "https://pro.heatbrand.example/page?a=1")
        assertEquals("https://pro.heatbrand.example/page?a=1&X-APPNAME=instalexpert", shadowOf(web).lastLoadedUrl)
        web.loadUrl("https://pro.heatbrand.example/plain")
        client.onPageFinished(web, "https://pro.heatbrand.example/plain")
        assertEquals("https://pro.heatbrand.example/plain?X-APPNAME=instalexpert", shadowOf(web).lastLoadedUrl)

        // The extension check ignores case, so ".PDF" also opens in another app.
        client.shouldOverrideUrlLoading(web, "https://pro.heatbrand.example/doc/Guia.PDF")
        assertEquals("https://pro.heatbrand.example/doc/Guia.PDF", started { it.action == Intent.ACTION_VIEW }.dataString)

        // Only the first error reloads its URL; after the second, the WebView is still on /a.
        client.onReceivedError(web, -2, "offline", "https://pro.heatbrand.example/a")
        client.onReceivedError(web, -2, "offline", "https://pro.heatbrand.example/b")
        assertEquals("https://pro.heatbrand.example/a", shadowOf(web).lastLoadedUrl)
    }
}
