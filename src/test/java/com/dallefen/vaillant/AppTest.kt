/*
 * Base class for the Robolectric tests. Before each test it starts the stub backend, gives the
 * active network internet capability, and grants notification and storage permissions. After each
 * test it clears Firebase's static state. Helpers sign in against the stub by writing user_id and
 * user_token, so signIn must run before startMain when the screen needs a session. Other helpers
 * launch BaseActivity, run the main looper until async work shows in the UI, read what the WebView
 * loaded, find the activities the app started, and answer permission dialogs.
 */
package com.dallefen.vaillant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.dallefen.vaillant.base.App
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Backend
import java.time.Duration

/** The app on a device that is online, with notifications and storage allowed, against stubs/Backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        Backend.start()
        // The capability is attached to the active network, so a connectivity check made by the
        // app sees an online device.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun resetFirebase() {
        // FirebaseApp and FCM's token store are static and would keep this test's context
        FirebaseApp.clearInstancesForTest()
        // The field is private, so it is opened by reflection; the null receiver marks it as a
        // static field, which is then set to null.
        FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper, as a device would, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // Deadline of 10 seconds; after it, check throws IllegalStateException with this message
        // and the test fails.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // idle() runs the tasks queued on the main looper, and the sleep gives background
            // threads (IO coroutines, HTTP calls) time to post their results to it.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Moves the looper clock forward, so tasks posted with a delay up to millis run; for example,
     * advance(500) runs a post delayed by 400 ms but not one delayed by 600 ms.
     */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Logs in straight against the stub, bypassing LoginActivity. The !! makes the test fail at
     * once if the stub omits a field, and the returned token lets tests check the data parameter
     * of loaded URLs.
     */
    fun signIn(email: String = "instalador@example.com", password: String = "clave-1234"): String {
        val login = Backend.login(email, password)
        App.sessionPreferences.setString("user_id", login["userId"]!!)
        App.sessionPreferences.setString("user_token", login["token"]!!)
        return login["token"]!!
    }

    /**
     * setup() takes the activity through create, start and resume, so it is on screen when this
     * returns.
     */
    fun startMain(intent: Intent = Intent(app, BaseActivity::class.java)): ActivityController<BaseActivity> =
        Robolectric.buildActivity(BaseActivity::class.java, intent).setup()

    /**
     * Non-empty points text serves as the signal that menu data has arrived and been applied.
     */
    fun menusLoaded(activity: BaseActivity) = waitUntil { activity.findViewById<TextView>(R.id.puntos).text.isNotEmpty() }

    /**
     * Fails with a ClassCastException unless the current fragment is a HomeFragment, and with a
     * NullPointerException if its WebView is not built yet.
     */
    fun webView(activity: BaseActivity): WebView = (activity.getCurrentFragment() as HomeFragment).webView!!

    fun lastUrl(activity: BaseActivity): String = shadowOf(webView(activity)).lastLoadedUrl

    fun portal(path: String) = "https://premium.brand-a.example/es/group/premium$path"

    /** The next activity started by the app, past the system's permission dialogs and other starts. */
    fun started(matches: (Intent) -> Boolean): Intent {
        // nextStartedActivity removes each intent it returns, so starts that do not match are
        // dropped on each pass until a matching one turns up or the deadline passes.
        var intent: Intent? = null
        waitUntil {
            intent = shadowOf(app).nextStartedActivity
            intent != null && matches(intent!!)
        }
        return intent!!
    }

    /**
     * Compares the component's class name, so an implicit intent with no component never matches.
     */
    fun started(type: Class<out Activity>) = started { it.component?.className == type.name }

    /** A token that FCM registered earlier, kept in FCM's own store as on a device. */
    fun seedFirebaseToken(token: String) {
        // commit() writes synchronously, so the value is on disk before the test starts any
        // activity.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|123456789012|*", """{"token":"$token","appVersion":"55","timestamp":${System.currentTimeMillis()}}""")
            .commit()
    }

    /** The user's answer in the system's permission dialog for the pending request. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        // The ActivityResult permission request shows up as a started-for-result intent with this
        // action.
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitUntil {
            request = shadowOf(activity).nextStartedActivityForResult
            request?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS"
        }
        val names = request!!.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting on the app first keeps later checkSelfPermission calls consistent with the
        // result delivered below.
        if (granted) shadowOf(app).grantPermissions(*names)
        // One result per requested name, all granted or all denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Activity routes a result whose key starts with "@android:requestPermissions:" to its
        // permission result handling, so the activity sees a normal answer from the system dialog.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request!!.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        )
    }
}
