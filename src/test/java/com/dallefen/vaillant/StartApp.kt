/*
 * Prints the app's screens as text. open builds an activity from an intent, lets it settle, then
 * hands it to show. show prints the activity name, a walk of its visible views through dump, and
 * any dialog still showing or the latest toast. start opens the launcher screen, and only when the
 * email property is set it submits the login form, polls for the next started activity and prints
 * it, or reprints the login screen if none came.
 */
package com.dallefen.vaillant

import android.app.Activity
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start in its host, run by the README's start command (not part of the tests):
 * Robolectric launches the manifest's launcher activity through the real App, with stubs/Backend
 * up, and prints what the screen shows. With -Demail and -Dpassword it logs in on that screen and
 * prints the screen the app goes to.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Without -Demail only the first screen is printed.
        val email = System.getProperty("email") ?: return
        screen.findViewById<EditText>(R.id.email_edittext).setText(email)
        screen.findViewById<EditText>(R.id.password_edittext).setText(System.getProperty("password") ?: "")
        screen.findViewById<Button>(R.id.login_button).performClick()
        var next: Intent? = null
        // nextStartedActivity removes each intent it returns, so intents without a component, such
        // as ACTION_VIEW ones, are dropped while polling goes on.
        settle { next = shadowOf(app).nextStartedActivity; next?.component != null }
        if (next?.component != null) open(next!!) else show(screen)
    }

    /**
     * Unlike LoginActivityTest.launch, it runs settle through all its rounds before printing, so
     * answers and timers that land within them appear on screen.
     */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle { false }
        show(activity)
        return activity
    }

    // Lets the app's calls to the stand-in come back and its timers run, as on a device
    private fun settle(done: () -> Boolean) {
        // Up to 40 rounds of advance(100) and a 50 ms sleep. done is checked before each round,
        // and running out of rounds returns quietly.
        repeat(40) {
            if (done()) return
            advance(100)
            Thread.sleep(50)
        }
    }

    private fun show(activity: Activity) {
        println("\n== ${activity.javaClass.simpleName}")
        dump(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Diálogo")
            dump(it.window!!.decorView, "  ")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== Aviso: $it") }
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // EditText and Button extend TextView, and WebView, BottomNavigationView and DrawerLayout
        // are ViewGroups. Their branches must therefore come before the TextView and ViewGroup
        // ones. Other views print nothing.
        when (view) {
            is WebView -> println("$indent[WebView] ${shadowOf(view).lastLoadedUrl?.replace("\n", "") ?: ""}")
            is BottomNavigationView -> (0 until view.menu.size()).map { view.menu.getItem(it) }.forEach {
                // A badge adds its number after the title, as " (3)"; items with no badge get
                // nothing.
                val badge = view.getBadge(it.itemId)?.let { badge -> " (${badge.number})" } ?: ""
                println("$indent[${if (it.isChecked) "x" else " "}] ${it.title}$badge")
            }
            is DrawerLayout -> {
                // Child 0 is taken as the content and child 1 as the drawer. The cast below throws
                // if child 1 is not a ViewGroup.
                dump(view.getChildAt(0), indent)
                println("${indent}Menú lateral (cerrado hasta pulsar Más):")
                val drawer = view.getChildAt(1) as ViewGroup
                (0 until drawer.childCount).forEach { dump(drawer.getChildAt(it), "$indent  ") }
            }
            is EditText -> {
                // Masked fields print one asterisk per character, so a 10-character password
                // prints ten asterisks.
                val text = if (view.transformationMethod is PasswordTransformationMethod) "*".repeat(view.length()) else view.text
                println("$indent${view.hint}: $text")
            }
            is Button -> println("$indent[ ${view.text} ]")
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { dump(view.getChildAt(it), indent) }
        }
    }
}
