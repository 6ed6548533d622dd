/*
 * Exercises BaseActivity end to end against the stub backend. It covers how menu data fills the
 * drawer, the bottom tabs, their badges and the points header. It also covers navigation by tab,
 * drawer row, deep link, detailUrl extra and stored link, the logout paths, the push token and
 * app-login calls, and the update dialog. Most tests sign in, start the screen, wait with
 * menusLoaded, and then check the WebView's last URL. In that URL, the text after "&url=" is the
 * portal page being opened.
 */
package com.dallefen.vaillant

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.dallefen.vaillant.base.App
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend

class BaseActivityTest : AppTest() {

    private fun nav(activity: BaseActivity) = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)

    private fun drawer(activity: BaseActivity) = activity.findViewById<RecyclerView>(R.id.customDrawerRecyclerView)

    /**
     * single() throws unless exactly one item is checked, so this helper also asserts that the bar
     * has one checked tab.
     */
    private fun checked(activity: BaseActivity) = nav(activity).menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it) }.single { it.isChecked }.itemId
    }

    @Test
    fun menusBuildDrawerTabsBadgesAndPoints() {
        signIn()
        val activity = startMain().get()
        menusLoaded(activity)
        val items = (drawer(activity).adapter as DrawerAdapter).getItems()
        // The section list itself ends with a "Cerrar sesión" entry; the adapter's own logout row
        // comes after it, at position 3.
        assertEquals(listOf("Notificaciones", "Presupuestos", "Cerrar sesión"), items.map { it.name })
        assertTrue(items.all { it.icon == R.drawable.icon_new })
        // Badge numbers come from the stub's menu data; nav_finantials has no badge at all for
        // this user.
        assertEquals(3, nav(activity).getBadge(R.id.nav_opportunities)!!.number)
        assertNull(nav(activity).getBadge(R.id.nav_finantials))
        assertEquals(2, nav(activity).getBadge(R.id.nav_installations)!!.number)
        assertEquals("TOTAL PUNTOS", activity.findViewById<TextView>(R.id.totalpuntos).text)
        assertEquals("1250", activity.findViewById<TextView>(R.id.puntos).text)

        activity.findViewById<View>(R.id.nav_installations).performClick()
        // A tab click loads the portal page wrapped in the app-login URL, so only the tail after
        // "&url=" is compared.
        assertTrue(lastUrl(activity).endsWith("&url=" + portal("/instalaciones")))
        assertEquals(R.id.nav_installations, checked(activity))
    }

    @Test
    fun sectionIconsComeFromTheirUrls() {
        // Sections whose paths the app knows get their own icons, unlike the icon_new that the
        // default sections get.
        Backend.user("instalador@example.com").menus.add(stubs.Menu("Mis oportunidades", "/oportunidades-tab"))
        Backend.user("instalador@example.com").menus.add(stubs.Menu("Mis instalaciones", "/instalaciones"))
        Backend.user("instalador@example.com").menus.add(stubs.Menu("Financiar", "/financiacion"))
        signIn()
        val activity = startMain().get()
        menusLoaded(activity)
        val icons = (drawer(activity).adapter as DrawerAdapter).getItems().associate { it.name to it.icon }
        assertEquals(R.drawable.icon_oportunidades, icons["Mis oportunidades"])
        assertEquals(R.drawable.icon_instalaciones, icons["Mis instalaciones"])
        assertEquals(R.drawable.icon_financiacion, icons["Financiar"])
    }

    @Test
    fun pointsHeaderFollowsMenuData() {
        // Second stub user, whose menu data switches the header to euros with a comma decimal.
        signIn("empresa@example.com", "empresa-5678")
        val activity = startMain().get()
        menusLoaded(activity)
        val total = activity.findViewById<TextView>(R.id.totalpuntos)
        val points = activity.findViewById<TextView>(R.id.puntos)
        assertEquals("TOTAL EUROS", total.text)
        assertEquals("310,50", points.text)
        assertNull(nav(activity).getBadge(R.id.nav_opportunities))
        assertEquals(1, nav(activity).getBadge(R.id.nav_finantials)!!.number)

        val data = Backend.user("empresa@example.com").menuData
        // pendingUpdate replaces the points with the pending text, and a zero count removes the
        // nav_finantials badge.
        data.pendingUpdate = true
        data.finantialsNumber = 0
        // refreshMenuData fetches again asynchronously, hence the waitUntil calls below.
        activity.refreshMenuData()
        waitUntil { points.text == "PENDIENTE DE ACTUALIZACIÓN" }
        assertNull(nav(activity).getBadge(R.id.nav_finantials))

        // Empty points make the header INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        data.points = ""
        activity.refreshMenuData()
        waitUntil { activity.findViewById<View>(R.id.puntos_header).visibility == View.INVISIBLE }
    }

    @Test
    fun firstScreenMoreTabAndDrawerItem() {
        val token = signIn()
        val activity = startMain().get()
        menusLoaded(activity)
        // The first page is loaded after a delay, so the clock is moved on before the URL is read.
        advance(500)
        assertTrue(lastUrl(activity).endsWith("&url=" + portal("/destacados")))
        assertEquals(R.id.nav_placeholder, checked(activity))

        activity.findViewById<View>(R.id.nav_more).performClick()
        // the drawer slides in frame by frame
        repeat(5) { advance(100); activity.drawerLayout.computeScroll() }
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.END))
        // Opening the drawer from More does not move the check away from nav_placeholder.
        assertEquals(R.id.nav_placeholder, checked(activity))

        val row = drawer(activity).getChildAt(0)
        row.performClick()
        val url = lastUrl(activity)
        assertTrue(url.endsWith("&url=" + portal("/notificaciones")))
        // Base64.DEFAULT breaks its output into lines, so newlines are removed before parsing. The
        // decoded data reads "token=<token>&os=android".
        val data = Uri.parse(url.replace("\n", "")).getQueryParameter("data")
        assertEquals("token=$token&os=android", String(Base64.decode(data, Base64.DEFAULT)))
        advance(100)
        val selected = ContextCompat.getColor(activity, R.color.material_drawer_selected)
        // After a frame, row 0 is drawn in the selected colour, which shows that
        // setSelectedPosition rebound the rows.
        assertEquals(selected, (drawer(activity).getChildAt(0).background as ColorDrawable).color)
        assertEquals(R.id.nav_more, activity.lastSelectedItemId)
    }

    @Test
    fun logoutRowRemovesPushTokenAndReturnsToLogin() {
        signIn()
        App.sessionPreferences.setString("firebase_push_token", "tok-1")
        // The stub keeps registered tokens by user id; the default signed-in user is "1001".
        Backend.pushTokens["1001"] = mutableSetOf("tok-1")
        val activity = startMain().get()
        menusLoaded(activity)
        val rows = drawer(activity)
        // The last child is the adapter's extra logout row.
        rows.getChildAt(rows.childCount - 1).performClick()
        // The portal's logout page is loaded, wrapped like other pages, before the switch to
        // LoginActivity.
        assertEquals("https://premium.brand-a.example/es/c/portal/logout", lastUrl(activity).substringAfter("&url="))
        advance(500)
        started(LoginActivity::class.java)
        // The server removed the token, and after performLogout the stored session values are
        // empty strings.
        assertTrue(Backend.pushTokens["1001"]!!.isEmpty())
        assertEquals("", App.sessionPreferences.getString("user_token"))
    }

    @Test
    fun closeSessionMenuItemLogsOut() {
        signIn()
        val activity = startMain().get()
        menusLoaded(activity)
        // Child 2 is the "Cerrar sesión" section from the menu data, not the adapter's extra row
        // at position 3.
        drawer(activity).getChildAt(2).performClick()
        advance(500)
        started(LoginActivity::class.java)
        assertTrue(activity.isFinishing)
        assertEquals("", App.sessionPreferences.getString("user_id"))
    }

    @Test
    fun pendingRemoteLogoutLogsOutOnStart() {
        signIn()
        // The flag is set before start; the clock is moved on 3.5 s before the login screen is
        // expected, and the flag must be cleared by then.
        App.sessionPreferences.setBoolean("pending_remote_logout", true)
        val activity = startMain().get()
        advance(3500)
        started(LoginActivity::class.java)
        assertFalse(App.sessionPreferences.getBoolean("pending_remote_logout"))
    }

    @Test
    fun deepLinkLoadsAndMarksItsTab() {
        signIn()
        val link = portal("/financiacion")
        // The deep link arrives as ACTION_VIEW data rather than as an extra.
        val activity = startMain(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        menusLoaded(activity)
        advance(1000)
        assertTrue(lastUrl(activity).endsWith("&url=$link"))
        assertEquals(R.id.nav_finantials, checked(activity))
    }

    @Test
    fun detailUrlOfListedDomainLoadsAndOfAnotherDomainLoadsHome() {
        signIn()
        val course = "https://academy.brand-a.example/curso/9"
        // The host of the academy URL is accepted, while the other URL, which names that host only
        // in its query, falls back to the portal home, portal("").
        val listed = startMain(Intent(app, BaseActivity::class.java).putExtra("detailUrl", course)).get()
        advance(1000)
        assertTrue(lastUrl(listed).endsWith("&url=$course"))

        val other = "https://other.example/promo?ref=academy.brand-a.example"
        val activity = startMain(Intent(app, BaseActivity::class.java).putExtra("detailUrl", other)).get()
        advance(1000)
        assertTrue(lastUrl(activity).endsWith("&url=" + portal("")))
    }

    @Test
    fun linkForRunningMainScreenArrivesThroughOnNewIntent() {
        val info = app.packageManager.getActivityInfo(ComponentName(app, BaseActivity::class.java), 0)
        // singleTop makes a second link reach the running instance through onNewIntent instead of
        // creating a new screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        signIn()
        val controller = startMain()
        val activity = controller.get()
        menusLoaded(activity)
        advance(1000)
        val link = portal("/instalaciones")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        advance(1000)
        assertTrue(lastUrl(activity).endsWith("&url=$link"))
        assertEquals(R.id.nav_installations, checked(activity))
    }

    @Test
    fun linkWithoutSessionOpensAfterLogin() {
        val link = portal("/instalaciones")
        // Without a session the screen finishes and opens LoginActivity, and the link comes back
        // as the detailUrl extra after login.
        val base = startMain(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        val toLogin = started(LoginActivity::class.java)
        assertTrue(base.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.findViewById<EditText>(R.id.email_edittext).setText("instalador@example.com")
        login.findViewById<EditText>(R.id.password_edittext).setText("clave-1234")
        login.findViewById<Button>(R.id.login_button).performClick()
        val toMain = started(BaseActivity::class.java)
        assertEquals(link, toMain.getStringExtra("detailUrl"))

        val activity = startMain(toMain).get()
        advance(1000)
        assertTrue(lastUrl(activity).endsWith("&url=$link"))
    }

    @Test
    fun notificationLinkWithoutSessionIsKeptForLogin() {
        val link = portal("/instalaciones")
        val base = startMain(Intent(app, BaseActivity::class.java).putExtra("detailUrl", link)).get()
        started(LoginActivity::class.java)
        // No fragment and no permission request show that the screen stops before building its
        // content, while the link is kept under "detail_url".
        assertNull(base.getCurrentFragment())
        assertNull(shadowOf(base).lastRequestedPermission)
        assertEquals(link, App.sessionPreferences.getString("detail_url"))
    }

    @Test
    fun storedLinkOpensWhenMainStartsWithoutOne() {
        signIn()
        val link = portal("/instalaciones")
        App.sessionPreferences.setString("detail_url", link)
        val activity = startMain().get()
        advance(1000)
        assertTrue(lastUrl(activity).endsWith("&url=$link"))
    }

    @Test
    fun pushTokenAndSessionCalls() {
        // Seeded before start so FCM has a token to hand over; the token registration and the
        // app-login call both arrive for user 1001.
        seedFirebaseToken("tok-A")
        signIn()
        val controller = startMain()
        waitUntil { Backend.pushTokens["1001"]?.contains("tok-A") == true && Backend.appLogins.contains("1001") }
        // user_push_token is only written once the server accepts the token, hence the wait, while
        // firebase_push_token holds the token FCM gave.
        waitUntil { App.sessionPreferences.getString("user_push_token") == "tok-A" }
        assertEquals("tok-A", App.sessionPreferences.getString("firebase_push_token"))
        val opened = Backend.notificationsOpened["1001"] ?: 0

        seedFirebaseToken("tok-B")
        // Pausing and resuming sends the new token and marks notifications as opened again.
        controller.pause().resume()
        waitUntil { Backend.pushTokens["1001"]!!.contains("tok-B") }
        waitUntil { (Backend.notificationsOpened["1001"] ?: 0) > opened }
        assertEquals("tok-B", App.sessionPreferences.getString("firebase_push_token"))
    }

    @Test
    fun updateDialogOnMainScreen() {
        // The server offers 3.30, and the dialog below shows the installed version as 3.21.
        Backend.data.version = "3.30"
        signIn()
        // a main screen closed before the answer comes shows nothing
        Robolectric.buildActivity(BaseActivity::class.java).create().destroy()
        // Real sleeps let the IO coroutine finish, so a dialog shown by the destroyed screen would
        // be caught here.
        repeat(40) { advance(10); Thread.sleep(50) }
        assertNull(ShadowDialog.getLatestDialog())
        startMain()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Versión actual: 3.21", dialog.findViewById<TextView>(R.id.currentVersion).text)
        assertEquals("Versión disponible: 3.30", dialog.findViewById<TextView>(R.id.availableVersion).text)
    }
}
