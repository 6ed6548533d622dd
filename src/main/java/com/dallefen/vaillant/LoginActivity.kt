package com.dallefen.vaillant

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.firebase.messaging.FirebaseMessaging
import com.dallefen.vaillant.base.App
import com.dallefen.vaillant.dataModel.OauthToken
import com.dallefen.vaillant.dataModel.TokenModel
import com.dallefen.vaillant.utils.RetrofitClient

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private var mProgressBar: ProgressBar? = null
    private var detailUrl: String = "" // Campo para almacenar la URL del detalle

    companion object {
        private const val TAG = "LoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

// Permitir que el diseño se expanda hasta los bordes
        WindowCompat.setDecorFitsSystemWindows(window, false)

// Aplicar padding dinámico basado en los insets del sistema
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom insets become padding, so left and right system bars (for
            // example in landscape) may overlap the content.
            view.setPadding(0, systemBars.top, 0, systemBars.bottom)
            insets
        }
// Obtener la URL de detalle del Intent
        detailUrl = intent?.extras?.getString("detailUrl", "") ?: ""
        Log.d(TAG, "LoginActivity created")

        // This runs before any view is looked up. If a stored session exists, it starts
        // BaseActivity and calls finish(), but the rest of onCreate still runs on this finishing
        // instance.
        checkSession() // Verificar si el usuario está autenticado

        mProgressBar = findViewById(R.id.progressBar_main)
        emailEditText = findViewById(R.id.email_edittext)
        passwordEditText = findViewById(R.id.password_edittext)
        loginButton = findViewById(R.id.login_button)

        loginButton.setOnClickListener {
            Log.d(TAG, "Login button clicked")
            showProgress()
            loginButton.isEnabled = false

            // Iniciar el login
            val email = emailEditText.text.toString()
            val password = passwordEditText.text.toString()
            doLogin(email, password)
        }

        checkAppVersion()

        val appVersionTextView: TextView = findViewById(R.id.version_textview)
        // The PackageInfoFlags overload exists only from API 33 (TIRAMISU). Older devices fall
        // back to the deprecated int-flag call.
        val appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        }
// Añadir enlace para "¿Has olvidado tu contraseña?"
        findViewById<TextView>(R.id.password_reset_link).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://identity.example/auth/realms/brand-region/login-actions/reset-credentials"))
            startActivity(intent)
        }
        // versionName may be null, which would show as "Versión null".
        appVersionTextView.text = "Versión $appVersion"
    }

    private fun doLogin(email: String, password: String) {
        Log.d(TAG, "doLogin called with email: $email")

        // Eliminar cualquier bandera de logout pendiente
        App.sessionPreferences.setBoolean("pending_remote_logout", false)

        // Limpiar cookies previas al iniciar sesión
        val cookieManager = CookieManager.getInstance()
        // removeAllCookies completes asynchronously. The callback only logs and ignores `success`,
        // and flush() persists whatever state the cookie store has at that moment.
        cookieManager.removeAllCookies { success ->
            Log.d("Cookies", "Todas las cookies eliminadas")
        }
        cookieManager.flush()

        // Verifica si los campos de email y contraseña están completos
        if (!checkFields(email, password)) {
            hideProgress()
            loginButton.isEnabled = true
            Toast.makeText(this, "Por favor, rellena los campos email y contraseña", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Login fields are incomplete")
        } else {
            Log.d(TAG, "Login fields are complete, requesting access token")
            // Si está completo, solicita el token de acceso
            requestAccessToken()
        }
    }
    private fun checkFields(email: String, password: String): Boolean {
        Log.d(TAG, "Checking if fields are filled")
        // Only emptiness is checked, so a field holding just spaces passes.
        return email.isNotEmpty() && password.isNotEmpty()
    }

    private fun requestAccessToken() {
        // This is the first of two requests: an OAuth password grant, whose access token is stored
        // before the user login call is made.
        val call = RetrofitClient.apiService.getAccessToken(
            "password",
            "YOUR_OAUTH_USERNAME",
            "YOUR_OAUTH_PASSWORD",
            "YOUR_CLIENT_ID",
            "YOUR_CLIENT_SECRET",
            "read"
        )
        call.enqueue(object : Callback<OauthToken> {
            override fun onResponse(call: Call<OauthToken>, response: Response<OauthToken>) {
                // On Android, Retrofit delivers these callbacks on the main thread, so touching
                // views here is allowed.
                if (response.isSuccessful && response.body() != null) {
                    Log.d(TAG, "Respuesta completa del servidor: ${response.raw()}")

                    val oauthToken = response.body()
                    Log.d(TAG, "Detalles de oauthToken: Token Type = ${oauthToken?.token_type}, Expires In = ${oauthToken?.expires_in}")

                    // Procesar el token de acceso
                    setAccessTokenData(oauthToken!!)  // Usamos !! para decirle a Kotlin que no es null

                    Log.d(TAG, "Access Token recibido")
                    Log.d(TAG, "Token Type: ${oauthToken.token_type}")
                    Log.d(TAG, "Expires In: ${oauthToken.expires_in}")
                } else {
                    // Every failure branch in both requests re-enables the button and hides
                    // progress, so the user can retry.
                    hideProgress()
                    loginButton.isEnabled = true
                    Log.d(TAG, "Error al obtener el access token: ${response.code()} - ${response.message()}")
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        try {
                            // An error body can be read only once; string() consumes it.
                            val errorString = errorBody.string()
                            Log.d(TAG, "Error body: $errorString")
                        } catch (e: IOException) {
                            Log.e(TAG, "Error al leer el cuerpo de error", e)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<OauthToken>, t: Throwable) {
                hideProgress()
                loginButton.isEnabled = true
                Log.e(TAG, "Fallo en la solicitud: ${t.message}")
            }
        })
    }

    private fun setAccessTokenData(oauthToken: OauthToken) {
        Log.d(TAG, "Setting access token data")
        // A null access_token is stored as an empty string rather than skipped.
        App.sessionPreferences.setString("access_token", oauthToken.access_token ?: "")
        loginWithToken()
    }

    /**
     * This sends the current text of the fields, read again at call time, not the values validated
     * in doLogin.
     */
    private fun loginWithToken() {
        Log.d(TAG, "Logging in with token")

        // Obtener la versión de la app y manejar el caso en que sea nula
        val appVersion = try {
            // A null versionName or a lookup failure is sent as "unknown".
            packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
        // Imprimir los valores antes de enviar la solicitud
        val brand = "1"
        val platform = "android"
        val email = emailEditText.text
        Log.d(TAG, "Sending request with data: brand=$brand, platform=$platform, email=$email, password=***, appVersion=$appVersion")

        // Realizar la solicitud de inicio de sesión
        RetrofitClient.apiService.login(
            "1",  // Brand ID
            "android",  // Plataforma
            emailEditText.text.toString(),  // Email ingresado por el usuario
            passwordEditText.text.toString(),  // Contraseña ingresada por el usuario
            appVersion  // Versión de la app dinámica o "unknown"
        ).enqueue(object : Callback<TokenModel> {
            override fun onResponse(call: Call<TokenModel>, response: Response<TokenModel>) {
                Log.d(TAG, "Login response received")

                // An HTTP success can still carry a logical error; setTokenModel checks `result`
                // for "ERROR".
                if (response.isSuccessful && response.body() != null) {
                    Log.d(TAG, "Login successful")
                    setTokenModel(response.body()!!)
                } else {
                    hideProgress()
                    loginButton.isEnabled = true
                    Log.d(TAG, "Login failed with code: ${response.code()} - ${response.message()}")

                    response.errorBody()?.let { errorBody ->
                        try {
                            val errorBodyString = errorBody.string()
                            Log.d(TAG, "Server error response: $errorBodyString")

                            // Intentar extraer el mensaje de error desde "resultMessage"
                            val jsonObject = JSONObject(errorBodyString)
                            // If "resultMessage" is absent, the generic Spanish message is shown
                            // instead.
                            val errorMessage = jsonObject.optString("resultMessage", "Error en el inicio de sesión")

                            // Mostrar un mensaje amigable en lugar del JSON completo
                            showLoginErrorDialog(errorMessage)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error reading error body", e)
                            Toast.makeText(this@LoginActivity, "Error inesperado", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<TokenModel>, t: Throwable) {
                hideProgress()
                loginButton.isEnabled = true
                Log.e(TAG, "Login request failed", t)
            }
        })
    }

    private fun setTokenModel(tokenModel: TokenModel) {
        Log.d(TAG, "Setting token model")

        // Progress is hidden and the button re-enabled before branching, so both outcomes leave
        // the UI idle.
        hideProgress()
        loginButton.isEnabled = true

        // The literal is on the left so that a null `result` compares false and is treated as
        // success.
        if ("ERROR" == tokenModel.result) {
            // Obtener el mensaje de error desde el TokenModel
            val errorMessage = tokenModel.resultMessage ?: "Error en el inicio de sesión"

            // Mostrar el AlertDialog con el mensaje de error
            showLoginErrorDialog(errorMessage)

            Log.d(TAG, "Login result: ERROR, message: ${tokenModel.resultMessage}")
            hideProgress()
            loginButton.isEnabled = true
        } else {
            // Almacenar valores en SessionPreferences
            Log.d(TAG, "Login successful, user ID: ${tokenModel.userId}")
            // The success path requires both userId and token. If either is null, `!!` throws and
            // the activity crashes.
            App.sessionPreferences.setString("user_id", tokenModel.userId!!)
            App.sessionPreferences.setString("user_token", tokenModel.token!!)

            sendPushTokenToServer(tokenModel.userId!!)

            // Redirigir a BaseActivity
            val intent = Intent(this, BaseActivity::class.java)

            // Revisa si ya hay una URL guardada en SessionPreferences
            if (detailUrl.isEmpty()) {
                detailUrl = App.sessionPreferences.getString("detail_url", "") ?: ""
            }

            if (detailUrl.isNotEmpty()) {
                Log.d(TAG, "Recibido detailUrl en LoginActivity: $detailUrl")
                intent.putExtra("detailUrl", detailUrl) // Pasar la URL del detalle a la actividad base
            }
            startActivity(intent)
            finish()
        }
    }

    private fun checkSession() {
        // Accede a los valores guardados en SessionPreferences
        val userId = App.sessionPreferences.getString("user_id", "")
        val token = App.sessionPreferences.getString("user_token", "")

        // Verifica si hay un user ID y token válido guardado
        if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            // Si el usuario ya está autenticado, redirigir a la actividad principal
            Log.d(TAG, "Usuario autenticado. Redirigiendo a la actividad principal.")
            val intent = Intent(this, BaseActivity::class.java)
            if (detailUrl.isNotEmpty()) {
                intent.putExtra("detailUrl", detailUrl) // Pasar la URL del detalle a BaseActivity
                Log.d(TAG, "Pasando detailUrl: $detailUrl a BaseActivity")
            }
            startActivity(intent)
            finish()
        } else {
            // Si no hay sesión activa, permite que el usuario vea la pantalla de inicio de sesión
            Log.d(TAG, "No hay sesión activa. Mostrando pantalla de inicio de sesión.")
            // Guardar detailUrl en SessionPreferences
            if (detailUrl.isNotEmpty()) {
                // The link is saved so that it survives until a later successful login, where
                // setTokenModel reads it back.
                App.sessionPreferences.setString("detail_url", detailUrl)
                Log.d(TAG, "Guardando detailUrl en SessionPreferences: $detailUrl")
            }
        }
    }

    /**
     * Both progress helpers are null-safe because they may run before or without the bar being
     * bound.
     */
    fun showProgress() {
        Log.d(TAG, "Showing progress bar")
        mProgressBar?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        Log.d(TAG, "Hiding progress bar")
        mProgressBar?.visibility = View.GONE
    }

    private fun sendPushTokenToServer(userId: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("LoginActivity", "Error al obtener el token de Firebase", task.exception)
                return@addOnCompleteListener
            }

            // Obtén el token de Firebase
            val firebaseToken = task.result
            Log.d("LoginActivity", "Firebase Token obtenido: $firebaseToken")

            // Realiza la solicitud para enviar el token al servidor
            val call = RetrofitClient.apiService.sendPushToken(
                brand = "1",  // Cambia según tus necesidades
                userId = userId,
                pushToken = firebaseToken!!,
                os = "android"
            )

            call.enqueue(PushTokenCallback())
        }
    }

    // Registra el resultado del envío del token push
    private class PushTokenCallback<T> : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            Log.d(TAG, "Push token enviado: ${response.code()}")
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.e(TAG, "Error al enviar el push token", t)
        }
    }

    // Función para verificar la versión de la aplicación
    private fun checkAppVersion() {
        // The installed version is read on the calling thread. The network read happens on
        // Dispatchers.IO, because URL.readText blocks.
        val installedVersion = getInstalledVersion()
        val url = "https://updates.example/wp-content/uploads/externals/app/android.json"

        // Verificar la versión en el servidor usando una corrutina
        lifecycleScope.launch(Dispatchers.IO) {
            val serverVersion: String? = try {
                // With a null fallback, a missing "version" key yields null, and no dialog is
                // shown.
                JSONObject(URL(url).readText()).optString("version", null)
            } catch (e: Exception) {
                Log.e(TAG, "Error al consultar la versión del servidor", e)
                null
            }
            // Any textual difference triggers the dialog, not just a newer version. For example,
            // "2.0" against "2.0.0" counts as different.
            if (serverVersion != null && serverVersion != installedVersion) {
                // El diálogo debe mostrarse en el hilo principal
                withContext(Dispatchers.Main) {
                    showUpdateDialog(serverVersion)
                }
            }
        }
    }

    // Función para obtener la versión instalada en el dispositivo
    private fun getInstalledVersion(): String {
        return try {
            // "0.0" is used when versionName is null or the lookup fails. Such a build then
            // differs from any server version.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0"
        } catch (e: Exception) {
            "0.0"
        }
    }

    // Mostrar un diálogo de actualización en la UI si hay una nueva versión
    internal fun showUpdateDialog(availableVersion: String) {
        val context = this@LoginActivity
        // Inflating with a null parent is acceptable here because the dialog supplies the
        // container via setView.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null)
        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)  // Impide que el diálogo se cierre al tocar fuera de él
            .create()
        val installedVersion = getInstalledVersion()

        val currentVersionText = dialogView.findViewById<TextView>(R.id.currentVersion)
        val availableVersionText = dialogView.findViewById<TextView>(R.id.availableVersion)
        val updateButton = dialogView.findViewById<Button>(R.id.updateButton)

        // Mostrar las versiones
        currentVersionText.text = "Versión actual: $installedVersion"
        availableVersionText.text = "Versión disponible: $availableVersion"

        // Fondo redondeado con color personalizado
        val backgroundDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 16f // Bordes redondeados
            setColor(ContextCompat.getColor(context, android.R.color.white)) // Color de fondo
        }

        // Asignar el fondo redondeado al diálogo
        alertDialog.window?.setBackgroundDrawable(backgroundDrawable)

        // Acción del botón de actualizar
        updateButton.setOnClickListener {
            // Redirigir a Google Play para actualizar la aplicación
            val updateIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dallefen.vaillant&hl=es"))
            startActivity(updateIntent)
            alertDialog.dismiss()
            // The login screen closes after the store opens, so returning from the store
            // relaunches from scratch and checks the version again.
            finish()  // Cerrar la actividad actual
        }
        alertDialog.show()
    }
    private fun showLoginErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Error de inicio de sesión")
            .setMessage(message)
            .setPositiveButton("Aceptar", null)
            .setCancelable(true)
            .show()
    }

}
