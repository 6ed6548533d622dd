/*
 * Builds the Retrofit callbacks and the version check that BaseActivity uses for its calls to the
 * backend and the portal. Each factory returns a new anonymous Callback whose success and failure
 * branches log the outcome. Only the push token callback writes session state, and only the logout
 * callback acts on the activity. checkAppVersionRequest reads a JSON document on the IO dispatcher
 * and moves to the main thread only when it has a dialog to show.
 */
package com.dallefen.vaillant

import android.util.Log
import com.dallefen.vaillant.base.App
import com.dallefen.vaillant.dataModel.PushToken
import com.dallefen.vaillant.utils.SessionPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URL

// Respuestas de las llamadas que BaseActivity hace al backend y al portal
private const val TAG = "BaseActivity"

/**
 * Retrofit calls onResponse for any HTTP status, so an error status from the server is logged here
 * with its code; onFailure only covers calls that got no response.
 */
fun markNotificationsOpenCallback(): Callback<PushToken> = object : Callback<PushToken> {
    override fun onResponse(call: Call<PushToken>, response: Response<PushToken>) {
        Log.d(TAG, "Notificaciones marcadas como abiertas: ${response.code()} ${response.body()?.result}")
    }

    override fun onFailure(call: Call<PushToken>, t: Throwable) {
        Log.e(TAG, "Error al marcar las notificaciones como abiertas", t)
    }
}

/**
 * The token is captured so the callback stores exactly the value that was sent, and only once the
 * server has accepted it.
 */
fun sendPushTokenCallback(token: String): Callback<PushToken> = object : Callback<PushToken> {
    override fun onResponse(call: Call<PushToken>, response: Response<PushToken>) {
        Log.d(TAG, "Push token enviado: ${response.code()} ${response.body()?.result}")
        // The token is stored only when all three hold: a 2xx status, a parsed body, and a result
        // other than "ERROR". A body whose result is null still passes, because "ERROR" != null is
        // true.
        if (response.isSuccessful && response.body() != null && "ERROR" != response.body()?.result) {
            App.sessionPreferences.setString(SessionPreferences.KEY_USER_PUSH_TOKEN, token)
        }
    }

    override fun onFailure(call: Call<PushToken>, t: Throwable) {
        Log.e(TAG, "Error al enviar el push token", t)
    }
}

// El logout sigue adelante tanto si el servidor borra el token como si falla
fun handleLogoutCallback(activity: BaseActivity): Callback<PushToken> = object : Callback<PushToken> {
    // Both branches call performLogout, so each request leads to exactly one logout whatever the
    // server answers.
    override fun onResponse(call: Call<PushToken>, response: Response<PushToken>) {
        Log.d(TAG, "Push token eliminado: ${response.code()} ${response.body()?.result}")
        activity.performLogout()
    }

    override fun onFailure(call: Call<PushToken>, t: Throwable) {
        Log.e(TAG, "Error al eliminar el push token", t)
        activity.performLogout()
    }
}

/**
 * The body type is Void, so only the status code is left to report.
 */
fun callLoginCallback(): Callback<Void> = object : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        Log.d("AppLogin", "Respuesta de applogin: ${response.code()}")
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        Log.e("AppLogin", "Error en applogin", t)
    }
}

// Misma regla que LoginActivity.checkAppVersion: cualquier versión distinta muestra el diálogo
suspend fun checkAppVersionRequest(url: String, installedVersion: String, activity: BaseActivity) =
    withContext(Dispatchers.IO) {
        // Any exception (bad URL, network error, a body that is not JSON) becomes null, so no
        // dialog is shown.
        val serverVersion: String? = try {
            // The null fallback makes a document without a "version" key yield null rather than a
            // string.
            JSONObject(URL(url).readText()).optString("version", null)
        } catch (e: Exception) {
            Log.e(TAG, "Error al consultar la versión del servidor", e)
            null
        }
        // Example: installed "3.21" and server "3.30" differ, so the dialog opens; since this is
        // plain string inequality, a server value such as "3.20" would open it too.
        if (serverVersion != null && serverVersion != installedVersion) {
            // The dialog touches views, so only this step runs on the main thread; the network
            // read stays on IO.
            withContext(Dispatchers.Main) {
                activity.showUpdateDialog(serverVersion)
            }
        }
    }
