/*
 * Robolectric tests for the login screen. Each test launches the launcher intent or an explicit
 * intent, fills the email and password fields and clicks the login button. It then checks the
 * toast, dialog, stored session or started intent that follows. Server behaviour is set or read
 * through Backend's shared state before launching or after acting. Server answers arrive
 * asynchronously, so tests that need them poll with waitUntil, or with rounds of advance and
 * sleep, before asserting.
 */
package com.dallefen.vaillant

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dallefen.vaillant.base.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class LoginActivityTest : AppTest() {

    /**
     * Builds whatever activity the intent names, so the default launcher intent tests the
     * manifest's real entry point. setup() takes it through create, start and resume so its views
     * exist. Either !! throws if the package has no launcher intent or the intent has no
     * component.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Both fields are set before the click so the button's handler reads them. The button is
     * returned so tests can check that it is enabled again after a rejected login.
     */
    private fun logIn(activity: Activity, email: String, password: String): Button {
        activity.findViewById<EditText>(R.id.email_edittext).setText(email)
        activity.findViewById<EditText>(R.id.password_edittext).setText(password)
        return activity.findViewById<Button>(R.id.login_button).apply { performClick() }
    }

    @Test
    fun launcherShowsLoginForm() {
        val activity = launch()
        assertTrue(activity is LoginActivity)
        assertEquals("Versión 3.21", activity.findViewById<TextView>(R.id.version_textview).text.toString())
        assertTrue(activity.findViewById<EditText>(R.id.email_edittext).isShown)
        assertTrue(activity.findViewById<EditText>(R.id.password_edittext).isShown)
    }

    @Test
    fun emptyFieldShowsToast() {
        // The toast is read at once, without waiting, so the empty-field check must happen within
        // the click itself.
        val button = logIn(launch(), "instalador@example.com", "")
        assertEquals("Por favor, rellena los campos email y contraseña", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
    }

    @Test
    fun rightPasswordStoresSessionAndOpensMain() {
        logIn(launch(), "instalador@example.com", "clave-1234")
        started(BaseActivity::class.java)
        assertEquals("1001", App.sessionPreferences.getString("user_id"))
        // Backend.login maps each token it issues to its user id, so this lookup gives 1001 only
        // if the stored token is the one that login returned.
        assertEquals("1001", Backend.sessions[App.sessionPreferences.getString("user_token")])
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val button = logIn(launch(), "instalador@example.com", "otra")
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Usuario o contraseña incorrectos", message.text)
        assertTrue(button.isEnabled)
        assertEquals("", App.sessionPreferences.getString("user_id"))
    }

    @Test
    fun errorPageInsteadOfJsonShowsToast() {
        // Backend answers any path in down with a 503 HTML page before it looks at the host. Only
        // the login call fails, while other paths still answer normally.
        Backend.down += "/loginservices/app-login"
        val button = logIn(launch(), "instalador@example.com", "clave-1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error inesperado" }
        assertTrue(button.isEnabled)
    }

    @Test
    fun storedSessionGoesStraightToMain() {
        signIn()
        val detail = portal("/notificaciones")
        // The detailUrl extra is expected to be passed on to BaseActivity, and the login screen to
        // finish because a session is already stored.
        val activity = launch(Intent(app, LoginActivity::class.java).putExtra("detailUrl", detail))
        assertEquals(detail, started(BaseActivity::class.java).getStringExtra("detailUrl"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newerVersionShowsUpdateDialog() {
        // The update JSON answers with data.version, so the app at 3.21 sees 3.30 as newer.
        Backend.data.version = "3.30"
        // a login screen closed before the answer comes shows nothing
        Robolectric.buildActivity(LoginActivity::class.java).create().destroy()
        // Forty rounds of advance(10) and a 50 ms sleep give about two seconds of real time for
        // the version answer to reach the destroyed screen.
        repeat(40) { advance(10); Thread.sleep(50) }
        assertNull(ShadowDialog.getLatestDialog())
        launch()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Versión actual: 3.21", dialog.findViewById<TextView>(R.id.currentVersion).text)
        assertEquals("Versión disponible: 3.30", dialog.findViewById<TextView>(R.id.availableVersion).text)
        dialog.findViewById<Button>(R.id.updateButton).performClick()
        val store = started { it.action == Intent.ACTION_VIEW }
        assertEquals("https://play.google.com/store/apps/details?id=com.dallefen.vaillant&hl=es", store.dataString)
    }

    @Test
    fun sameVersionShowsNoDialog() {
        launch()
        // Backend records the path before it answers, so the rounds below leave time for the
        // answer to reach the app before the check.
        waitUntil { Backend.requests.contains("/wp-content/uploads/externals/app/android.json") }
        repeat(10) { advance(10); Thread.sleep(30) }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun forgottenPasswordOpensResetPage() {
        launch().findViewById<TextView>(R.id.password_reset_link).performClick()
        assertEquals(
            "https://identity.example/auth/realms/brand-region/login-actions/reset-credentials",
            started { it.action == Intent.ACTION_VIEW }.dataString
        )
    }
}
