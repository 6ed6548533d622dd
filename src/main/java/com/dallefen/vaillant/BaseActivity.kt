/*
 * Runs the logged-in area of the app: a bottom navigation bar and a right-hand drawer list around
 * a single fragment, found by Navigator.FRAGMENT_TAG, into which each section is loaded as a URL
 * built from BASE_URL. On creation it reads the session from App.sessionPreferences, sends the
 * user to login when no user_id is stored, works out a pending link from intent extras, intent
 * data or the stored detail_url, and starts its network work through retryUntilConnected. The
 * menu, counter and notification-read calls run only after a getAccessToken request succeeds and
 * its token is stored under access_token. Server menus are split between bottom-bar click handlers
 * and drawer rows, while counters drive the bottom-bar badges and the points header. Links that
 * arrive through onCreate, onNewIntent or onResume go to handleDeepLink, which marks the matching
 * menu item and loads the link only when it passes the host check, otherwise BASE_URL.
 */
package com.dallefen.vaillant

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.dallefen.vaillant.base.App
import com.dallefen.vaillant.dataModel.MenuSection
import com.dallefen.vaillant.dataModel.OauthToken
import com.dallefen.vaillant.dataModel.UserMenus
import com.dallefen.vaillant.dataModel.UserMenusData
import com.dallefen.vaillant.utils.Navigator
import com.dallefen.vaillant.utils.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the session checks, the navigation wiring and every backend call for the logged-in
 * screens. Fragments and helpers can reach it through public members such as getBottomBar,
 * getCurrentFragment, showProgress, refreshMenuData, resetDrawerSelection and performLogout.
 */
class BaseActivity : AppCompatActivity() {
    /**
     * Shared instance used for navigator.home in onCreate. The login redirects create their own
     * Navigator instead.
     */
    private val navigator = Navigator()
    /**
     * Readable from outside but assigned only in onCreate, after setContentView. Any access before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var bottomNavigationView: BottomNavigationView
        private set
    /**
     * Assigned in onCreate. The drawer is opened and closed on the END side, and
     * handleMenuSelection also closes it on START.
     */
    lateinit var drawerLayout: DrawerLayout
        private set
    private lateinit var drawerRecyclerView: RecyclerView
    private lateinit var drawerAdapter: DrawerAdapter
    private var loadingOverlay: View? = null
    /**
     * Guard that makes handleLogout run once. It stays true until performLogout clears it.
     */
    private var isLoggingOut = false

    /**
     * The same list instance is handed to DrawerAdapter, so setUserMenus changes the adapter's
     * data by clearing and adding here and then calling notifyDataSetChanged.
     */
    private val _drawerMenuSections = mutableListOf<MenuSection>()
    private val _bottomMenuSections = mutableListOf<MenuSection>()

    // Último ítem seleccionado del menú inferior
    var lastSelectedItemId = R.id.nav_placeholder

    /**
     * Pending link to open once the screen is ready. onCreate sets it twice, and the delayed
     * runnable posted in onCreate reads the field when it runs, so the second assignment is the
     * one that runs.
     */
    private var detailUrl = ""

    /**
     * Endpoints and log tag. BASE_URL is a prefix to which relative menu paths such as
     * "/destacados" are appended directly.
     */
    companion object {
        private const val BASE_URL = "https://premium.brand-a.example/es/group/premium"
        /**
         * Loaded in the HomeFragment web view during handleLogout, before the push token is
         * removed on the server.
         */
        private const val LOGOUT_URL =
            "https://premium.brand-a.example/es/c/portal/logout"
        private const val TAG = "BaseActivity"
    }

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and above, and only while it is not granted.
     * Older versions grant notifications without a runtime request.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Registered in a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. A denial only shows a long Toast and is not asked again here.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (!isGranted) {
            Toast.makeText(
                applicationContext,
                "No has activado las notificaciones",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Views of the points header. onCreate first points them at a detached menu_header inflation,
     * and setUserMenusData later replaces them with views looked up in the activity layout.
     */
    private var puntosHeaderLL: LinearLayout? = null
    private var puntosHeader: TextView? = null
    private var totalpuntosHeader: TextView? = null

    /**
     * Last FCM token that sendPushToken sent to the server.
     */
    private var userPushToken: String? = null
    /**
     * User id read from preferences in onCreate. markNotificationsOpen, sendPushToken and the
     * menu-data call unwrap it with !!, so they need it to be non-null.
     */
    private var loggedUserId: String? = null

    private var mProgressView: View? = null

    /**
     * The order of steps matters here. The views come first, then the session and link checks,
     * which may finish the activity early, then the posted navigation runnables, navigator.home,
     * the network calls, the permissions, the version check and finally any pending remote logout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, because all the looked-up views live in
        // activity_main.
        setContentView(R.layout.activity_main)

        // Edge-to-edge: el contenido se dibuja detrás de la barra de estado
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Padding superior con el alto de las barras del sistema
        val rootView = findViewById<View>(android.R.id.content)
        // Applies only the top system-bar inset, as top padding on the content root. The sides and
        // bottom get zero padding. The insets are returned unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, insets.top, 0, 0)
            windowInsets
        }

        // Only logged at this point. The pending_remote_logout flag is acted on at the end of
        // onCreate.
        val remotePending = App.sessionPreferences.getBoolean("pending_remote_logout", false)

        if (remotePending) {
            Log.d("Remoto", "PENDIENTE ERA TRUE")
        } else {
            Log.d("Remoto", "PENDIENTE ERA false")
        }

        // Log de depuración del token de Firebase
        val firebaseToken = App.sessionPreferences.getString("firebase_push_token", "")
        Log.d("FirebaseToken", "Token actual: $firebaseToken")

        // Configuración de la cabecera personalizada
        val headerView = LayoutInflater.from(this)
            .inflate(R.layout.menu_header, null, false)
        // These lookups run on a layout that is inflated but never attached. setUserMenusData
        // looks the same ids up again in the activity layout.
        puntosHeader = headerView.findViewById(R.id.puntos)
        totalpuntosHeader = headerView.findViewById(R.id.totalpuntos)
        puntosHeaderLL = headerView.findViewById(R.id.puntos_header)

        // The first source that gives a non-null value wins. Bundle.getString with a default
        // returns "" instead of null when the key is missing, so any intent with extras stops the
        // chain at the extras. The data URI is used only when there are no extras, and the stored
        // detail_url only when there is neither.
        detailUrl = intent?.extras?.getString("detailUrl", "") ?: intent?.data?.toString()
            ?: App.sessionPreferences.getString("detail_url", "")

        loggedUserId = App.sessionPreferences.getString("user_id", "")

        // Sin sesión activa: guardar el enlace y pasar al login
        val deepLink = intent?.data?.toString()

        if (loggedUserId.isNullOrEmpty()) {
            if (!deepLink.isNullOrEmpty()) {
                Log.d(TAG, " Guardando detailUrl porque no hay sesion activa: $deepLink")
                App.sessionPreferences.setString("detail_url", deepLink)
                Navigator().login(this@BaseActivity)
                finish()
                return
            }
        }

        askNotificationPermission()

        // Cargar userId si hay sesión activa
        loggedUserId = App.sessionPreferences.getString("user_id", "")
        // Checks the FCM token only when a user id is stored, because a changed token is sent for
        // that user.
        if (!loggedUserId.isNullOrEmpty()) {
            validateFirebaseToken(loggedUserId)
        }

        // A second token check, separate from validateFirebaseToken. Both listeners compare
        // against the same firebase_push_token preference and run on the main thread, so whichever
        // runs first stores the new token. The other then finds the tokens equal and does not send
        // again.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Error al obtener el token de Firebase", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            val oldToken =
                App.sessionPreferences.getString("firebase_push_token", "")

            // The token is saved before the send, so a later listener does not report the same
            // change again.
            if (token != null && token != oldToken) {

                // Guardar el nuevo token
                App.sessionPreferences.setString("firebase_push_token", token)

                // Enviar el token al servidor
                sendPushToken(loggedUserId)
            }
        }

        // Clears the launcher icon badge. Any exception, such as a launcher without badge support,
        // is only logged.
        try {
            ShortcutBadger.removeCount(this)
        } catch (e: Exception) {
            Log.w("Badger", "No se pudo limpiar el badge")
        }


        drawerRecyclerView = findViewById(R.id.customDrawerRecyclerView)
        bottomNavigationView = findViewById(R.id.bottomNavigationView)
        drawerLayout = findViewById(R.id.drawer_layout)

        // Tapping a drawer row loads its section and records nav_more as the last bottom item, so
        // reopening "more" leaves that item checked. The logout row goes straight to handleLogout.
        drawerAdapter = DrawerAdapter(
            _drawerMenuSections,
            onItemClick = { menuItem ->
                handleMenuSelection(menuItem)
                lastSelectedItemId = R.id.nav_more
            },
            onLogoutClick = { handleLogout() }
        )

        // A vertical list that shows _drawerMenuSections through the adapter created above.
        drawerRecyclerView.layoutManager = LinearLayoutManager(this)
        drawerRecyclerView.adapter = drawerAdapter

        // Configurar la navegación
        setupBottomNavigation()

        // Picks one start action. A pending detailUrl is loaded after 1000 ms, otherwise
        // hierarchical intent data is loaded after 500 ms, otherwise "/destacados" is loaded after
        // 500 ms. The runnables run after onCreate returns, so navigator.home below has already
        // been called. If getCurrentFragment still returns null, the load does nothing.
        if (detailUrl.isNotEmpty()) {
            Log.d(TAG, "detailUrl detectado: $detailUrl")
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(detailUrl)
                }
                handleDeepLink(intent)
            }, 1000)

        } else if (intent?.data != null && intent?.data?.isHierarchical == true) {

            Log.d(TAG, "DeepLink detectado: ${intent.data}")

            Handler(Looper.getMainLooper()).postDelayed({
                handleDeepLink(intent)
            }, 500)

        } else {
            Log.d(TAG, "No se detectó detailUrl ni DeepLink. Cargando menú 'destacados'.")
            Handler(Looper.getMainLooper()).postDelayed({
                loadSelectedMenu("/destacados")
            }, 500)
        }

        // Intentar capturar la URL desde intent.data antes de procesar extras
        val uriData = intent.data
        if (uriData != null && uriData.isHierarchical) {
            detailUrl = intent.dataString ?: ""
        } else if (intent.extras != null) {
            // Fallback a los extras si la URL no está disponible en intent.data
            val bundle = intent.extras
            // Same as reading the "detailUrl" extra directly. Empty or missing values leave
            // detailUrl unchanged.
            for (key in bundle!!.keySet()) {
                if (key == "detailUrl" && !bundle.getString(key).isNullOrEmpty()) {
                    detailUrl = bundle.getString(key)!!
                }
            }
        } else {
            // Fallback para la URL almacenada en SharedPreferences
            if (!App.sessionPreferences.getString(
                    "detail_url", ""
                ).isNullOrEmpty()
            ) {
                detailUrl = App.sessionPreferences.getString(
                    "detail_url", ""
                ) ?: ""
                App.sessionPreferences.remove("detail_url")
            }
        }


        // Configuración inicial
        val id = App.sessionPreferences.getString("user_id", "") ?: ""
        // Without a user id, the whole session is wiped and then only the link is written back.
        // Reversing these two calls would erase the saved link. The activity then finishes before
        // any network call.
        if (id.isEmpty()) {
            App.sessionPreferences.clear()                 // borra sesión
            App.sessionPreferences.setString("detail_url", detailUrl)     // guarda para después del login
            Navigator().login(this@BaseActivity)
            finish()
            return
        }

        val token = App.sessionPreferences.getString("user_token", "") ?: ""

        // callLogin runs only when both the id and the user_token are present. retryUntilConnected
        // delays it until a network is available.
        if (id.isNotEmpty() && token.isNotEmpty()) {
            retryUntilConnected {
                callLogin(token)
            }
        }

        // Removing the link here keeps onResume, which runs right after onCreate and checks
        // detail_url, from scheduling the same link a second time.
        App.sessionPreferences.remove("detail_url")

        // Must run before the posted runnables above, because they load URLs into the fragment
        // that getCurrentFragment finds.
        navigator.home(this)

        // Starts the main token chain. When it succeeds, setAccessTokenData sends the push token,
        // fetches the menus and marks notifications as opened.
        retryUntilConnected{
            requestAccessToken()
        }


        // Solicitud de permiso de cámara en Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hasCameraPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            )
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                App.sessionPreferences.setBoolean("camera_permissions", false)
                // Si no hay permisos, pedirlos de nuevo
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        12211
                    )
                }
            } else {
                App.sessionPreferences.setBoolean("camera_permissions", true)
            }
        } else {
            // Below API 23, permissions are granted at install time, so both flags are stored as
            // true without asking.
            App.sessionPreferences.setBoolean("camera_permissions", true)
            App.sessionPreferences.setBoolean("write_external", true)
        }
        // Iniciar el flujo de verificación de versión
        checkAppVersion()

        // Logout remoto pendiente

        if (App.sessionPreferences.getBoolean("pending_remote_logout", false)) {
            // The flag is cleared before scheduling, so recreating the activity does not start a
            // second logout. The logout runs 3000 ms later, once the fragment and the session
            // calls have started.
            App.sessionPreferences.setBoolean("pending_remote_logout", false)
            Handler(Looper.getMainLooper()).postDelayed({
                handleLogout()
            }, 3000)
        }
    }

    /**
     * Password-grant token request used only for the counters refresh. Success goes on to
     * setAccessTokenDataforMenus. An HTTP error or a network failure is only logged and is not
     * retried.
     */
    private fun requestAccessTokenForMenus() {
        Log.d("********","******requestAccessTokenForMenus")
        val apiService = RetrofitClient.apiService
        apiService
            .getAccessToken(
                "password", "YOUR_USERNAME",
                "YOUR_PASSWORD", "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET", "read"
            )
            .enqueue(object : Callback<OauthToken> {
                override fun onResponse(
                    call: Call<OauthToken>, response: Response<OauthToken>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        setAccessTokenDataforMenus(response.body()!!)
                    } else {
                        Log.d(
                            "====",
                            "Error al obtener el access token para menús"
                        )
                    }
                }

                override fun onFailure(call: Call<OauthToken>, t: Throwable) {
                    Log.d(
                        "====",
                        "Error en la solicitud de acceso para menús: ${t.message}"
                    )
                }
            })
    }

    /**
     * Stores the new token and then requests the menu counters for loggedUserId. The "Access token
     * obtenido" log runs right after the call is queued, before any response arrives.
     */
    private fun setAccessTokenDataforMenus(oauthTokenObject: OauthToken) {
        Log.d("********","******setAccessTokenDataforMenus")
        val accessToken = oauthTokenObject.access_token
        if (!accessToken.isNullOrEmpty()) {
            App.sessionPreferences.setString("access_token", accessToken)
            RetrofitClient.apiService
                .getUserMenusData("1", loggedUserId!!).enqueue(object : Callback<UserMenusData> {
                    override fun onResponse(
                        call: Call<UserMenusData>, response: Response<UserMenusData>
                    ) {
                        if (response.isSuccessful && response.body() != null) {
                            Log.d("UserMenusDataRaw", "Cuerpo JSON crudo: ${response.errorBody()?.string()}")
                            Log.d("********","******setAccessTokenDataforMenus2")
                            Log.d("********","******"+response.body().toString())
                            // The body was checked as non-null above, so the !! cannot fail here.
                            setUserMenusData(response.body()!!)
                        } else {
                            Log.d("BaseActivity", "Error en la respuesta de getUserMenusData")
                        }
                    }

                    override fun onFailure(call: Call<UserMenusData>, t: Throwable) {
                        Log.d(
                            "BaseActivity",
                            "Error en la solicitud de getUserMenusData: ${t.message}"
                        )
                    }
                })
            Log.d("BaseActivity", "Access token obtenido")
        } else {
            Log.d("BaseActivity", "Ha ocurrido un error al obtener el access token")
        }
    }

    /**
     * Same grant as the menu variant, but success leads to setAccessTokenData. Failures are only
     * logged, and retryUntilConnected covers only the case where there is no network when the call
     * starts.
     */
    private fun requestAccessToken() {
        val apiService = RetrofitClient.apiService
        apiService
            .getAccessToken(
                "password", "YOUR_USERNAME", "YOUR_PASSWORD",
                "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "read"
            )
            .enqueue(object : Callback<OauthToken> {
                override fun onResponse(
                    call: Call<OauthToken>, response: Response<OauthToken>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        setAccessTokenData(response.body()!!)
                    } else {
                        Log.d("BaseActivity", "Error al obtener el access token")
                    }
                }


                override fun onFailure(call: Call<OauthToken>, t: Throwable) {
                    Log.d(
                        "BaseActivity",
                        "Error en la solicitud de acceso: ${t.message}"
                    )
                }
            })
    }

    /**
     * Stores the token and then queues three independent calls with no order between them.
     * getUserMenus leads through setUserMenus to refreshMenuData, which requests another token
     * before fetching counters. So one successful startup token leads to a second token request.
     */
    private fun setAccessTokenData(oauthTokenObject: OauthToken) {
        val accessToken = oauthTokenObject.access_token
        if (!accessToken.isNullOrEmpty()) {
            App.sessionPreferences.setString("access_token", accessToken)
            sendPushToken(loggedUserId)
            getUserMenus(loggedUserId)
            markNotificationsOpen(loggedUserId)
            Log.d("BaseActivity", "Access token obtenido")
        } else {
            Log.d("BaseActivity", "Ha ocurrido un error al obtener el access token")
        }
    }

    /**
     * Token request made on every onResume, used only to mark notifications as opened.
     */
    private fun requestAccessTokenForMarkNotificationsReaded() {
        val apiService = RetrofitClient.apiService
        apiService
            .getAccessToken(
                "password", "YOUR_USERNAME", "YOUR_PASSWORD",
                "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "read"
            )
            .enqueue(object : Callback<OauthToken> {
                override fun onResponse(
                    call: Call<OauthToken>, response: Response<OauthToken>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        setAccessTokenDataForMarkNotificationsReaded(response.body()!!)
                    } else {
                        Log.d("BaseActivity", "Error en la respuesta de acceso al token")
                    }
                }

                override fun onFailure(call: Call<OauthToken>, t: Throwable) {
                    Log.d(
                        "BaseActivity",
                        "Error en la solicitud de acceso al token: ${t.message}"
                    )
                }
            })
    }

    /**
     * Stores the token even though only markNotificationsOpen follows. An empty or null token
     * stops the chain with a log entry.
     */
    private fun setAccessTokenDataForMarkNotificationsReaded(oauthTokenObject: OauthToken) {
        val accessToken = oauthTokenObject.access_token
        if (!accessToken.isNullOrEmpty()) {
            App.sessionPreferences.setString("access_token", accessToken)
            markNotificationsOpen(loggedUserId)
        } else {
            Log.d("BaseActivity", "Ha ocurrido un error al obtener el access token")
        }
    }

    /**
     * userId is unwrapped with !!, so a null id throws before the call is queued.
     */
    private fun markNotificationsOpen(userId: String?) {
        Log.d(
            "BaseActivity",
            "Iniciando el marcado de notificaciones como abiertas para el usuario: $userId"
        )
        val apiService = RetrofitClient.apiService
        val call = apiService.markNotificationsOpen("1", userId!!)
        call.enqueue(markNotificationsOpenCallback())
    }

    /**
     * Asks Firebase for the current token instead of reading the stored preference, so the value
     * sent is always fresh. An empty token is not sent. The !! on userId runs inside the listener,
     * so a null id throws on the main thread when the task completes.
     */
    private fun sendPushToken(userId: String?) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String?> ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Error al obtener el token de registro FCM", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            if (!token.isNullOrEmpty()) {
                userPushToken = token

                val apiService = RetrofitClient.apiService
                apiService
                    .sendPushToken("1", userId!!, token, "android")
                    .enqueue(sendPushTokenCallback(token))
            }
        }
    }

    /**
     * Every tap returns true, so the tapped item is shown as selected. For nav_more, the drawer
     * opens and the previous item is checked again in a posted runnable, which runs after the view
     * has applied the selection of nav_more. Any other item is only recorded in
     * lastSelectedItemId.
     */
    private fun setupBottomNavigation() {
        bottomNavigationView.setOnItemSelectedListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.nav_more -> {
                    Log.d("BottomNavigation", "Abriendo DrawerLayout desde 'Más'")
                    drawerLayout.openDrawer(GravityCompat.END)
                    Handler(Looper.getMainLooper()).post {
                        bottomNavigationView.menu.findItem(lastSelectedItemId).isChecked = true
                    }
                }

                else -> {
                    lastSelectedItemId = menuItem.itemId
                }
            }

            true
        }
    }

    /**
     * The logout path is chosen by the exact path "/cerrar-sesion". Any other section loads
     * through loadSelectedMenu, which unwraps url with !!, so a row without a URL throws.
     * Afterwards, whichever drawer side is open is closed.
     */
    private fun handleMenuSelection(menuSection: MenuSection) {
        Log.d("BaseActivity", "Selected menu item: ${menuSection.name}, URL: ${menuSection.url}")
        if (menuSection.url == "/cerrar-sesion") {
            handleLogout()
        } else
            loadSelectedMenu(menuSection.url!!)
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * An empty or null id skips the request. A successful, non-empty response replaces the drawer
     * contents through setUserMenus.
     */
    private fun getUserMenus(userId: String?) {
        if (!userId.isNullOrEmpty()) {
            val apiService = RetrofitClient.apiService
            val call = apiService.getUserMenus("1", userId)
            call.enqueue(object : Callback<UserMenus?> {
                override fun onResponse(
                    call: Call<UserMenus?>, response: Response<UserMenus?>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        setUserMenus(response.body()!!)
                    } else {
                        Log.d(
                            "BaseActivity",
                            "Error en la respuesta al obtener los menús de usuario"
                        )
                    }
                }

                override fun onFailure(call: Call<UserMenus?>, t: Throwable) {
                    Log.d(
                        "BaseActivity",
                        "Error en la solicitud al obtener los menús de usuario: ${t.message}"
                    )
                }
            })
        } else {
            Log.d(
                "BaseActivity",
                "userId is null or empty, cannot fetch user menus"
            )
        }
    }

    /**
     * Public way to reload the counters and the points header. getUserMenusData does not read its
     * userId argument, and the later counters call uses the loggedUserId field.
     */
    fun refreshMenuData() {
        getUserMenusData(loggedUserId)
    }

    private fun getUserMenusData(userId: String?) {
        requestAccessTokenForMenus()
    }

    /**
     * Turns the three counters into text and treats "0" as "no badge". For example,
     * opportunitiesNumber 3 gives "3", and a red badge showing 3 on nav_opportunities, while 0
     * removes that badge. The text is parsed back with toInt for the badge number.
     */
    private fun setUserMenusData(userMenusDataObject: UserMenusData) {

        val points = userMenusDataObject.points
        val opportunities = userMenusDataObject.opportunitiesNumber.toString()
        val finantials = userMenusDataObject.finantialsNumber.toString()
        val installations = userMenusDataObject.installationsNumber.toString()
        val isEuros = userMenusDataObject.euros
        val pendingUpdateTextEnabled = userMenusDataObject.pendingUpdate

        val badge0 = opportunities.takeIf { it != "0" }
        val badge1 = finantials.takeIf { it != "0" }
        val badge2 = installations.takeIf { it != "0" }

        // Log para depuración
        Log.d("setUserMenusData", "Points: $points")
        Log.d("setUserMenusData", "Opportunities: $opportunities")
        Log.d("setUserMenusData", "Finantials: $finantials")
        Log.d("setUserMenusData", "Installations: $installations")
        Log.d("setUserMenusData", "Is Euros: $isEuros")
        Log.d("setUserMenusData", "Pending Update: $pendingUpdateTextEnabled")


        Log.d("BadgeDebug", "Badge0 (Opportunities): $badge0")
        Log.d("BadgeDebug", "Badge1 (Finantials): $badge1")
        Log.d("BadgeDebug", "Badge2 (Installations): $badge2")

        // Actualizar badges
        if (badge0 != null) {
            val badgeDrawable0 = bottomNavigationView
                .getOrCreateBadge(R.id.nav_opportunities)
            badgeDrawable0.isVisible = true
            badgeDrawable0.number = badge0.toInt()
            badgeDrawable0.backgroundColor = ContextCompat.getColor(
                this,
                R.color.red
            )
        } else {
            bottomNavigationView.removeBadge(R.id.nav_opportunities)
        }

        if (badge1 != null) {
            val badgeDrawable1 = bottomNavigationView.getOrCreateBadge(R.id.nav_finantials)
            badgeDrawable1.isVisible = true
            badgeDrawable1.number = badge1.toInt()
            badgeDrawable1.backgroundColor =
                ContextCompat.getColor(this, R.color.red)
        } else {
            bottomNavigationView.removeBadge(R.id.nav_finantials)
        }

        if (badge2 != null) {
            val badgeDrawable2 = bottomNavigationView.getOrCreateBadge(R.id.nav_installations)
            badgeDrawable2.isVisible = true
            badgeDrawable2.number = badge2.toInt()
            badgeDrawable2.backgroundColor =
                ContextCompat.getColor(this, R.color.red)
        } else {
            bottomNavigationView.removeBadge(R.id.nav_installations)
        }


        // Looks the header views up again in the activity layout. If that layout lacks these ids,
        // the fields become null and the else-branch below logs the problem.
        this.puntosHeaderLL = findViewById(R.id.puntos_header)
        this.puntosHeader = findViewById(R.id.puntos)
        this.totalpuntosHeader = findViewById(R.id.totalpuntos)

        Log.d("HeaderCheck", "puntosHeaderLL: $puntosHeaderLL")
        Log.d("HeaderCheck", "puntosHeader: $puntosHeader")
        Log.d("HeaderCheck", "totalpuntosHeader: $totalpuntosHeader")

        // A null points value leaves the header untouched. An empty value hides the header
        // (INVISIBLE keeps its space) and sets a 5 px top padding. A non-empty value shows "TOTAL
        // EUROS" or "TOTAL PUNTOS" and either the points at 24sp or the pending-update text at
        // 16sp.
        if (puntosHeaderLL != null) {
            if (points != null) {
                puntosHeaderLL!!.visibility = if (points.isEmpty()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            }
            if (points != null) {
                if (points.isEmpty()) {
                    puntosHeaderLL!!.setPadding(0, 5, 0, 0)
                } else {
                    totalpuntosHeader?.text = if (isEuros) "TOTAL EUROS" else "TOTAL PUNTOS"
                    puntosHeader?.apply {
                        text = if (pendingUpdateTextEnabled) "PENDIENTE DE ACTUALIZACIÓN" else points
                        textSize = if (pendingUpdateTextEnabled) 16f else 24f
                    }
                }
            }
        } else {
            Log.d("HeaderConfig", "puntosHeaderLL es nulo; verifica la inicialización")
        }

    }

    /**
     * The drawer list is cleared and the adapter notified before rebuilding, so it never shows
     * rows from an earlier response. Each server menu goes to exactly one place: a click handler
     * on a bottom item (matched by exact display name), nowhere (for "/destacados"), or a new
     * drawer row. The method ends by starting a counters refresh.
     */
    private fun setUserMenus(userMenusObject: UserMenus) {
        Log.d("MenuSetup", "Total de elementos en userMenusObject: ${userMenusObject.userMenus?.size}")
        _drawerMenuSections.clear()
        drawerAdapter.notifyDataSetChanged()

        // Exact display names that map to bottom-bar item ids. A server menu whose name differs by
        // even one character ends up in the drawer instead.
        val bottomMenuSections = mapOf(
            "Oportunidades" to R.id.nav_opportunities,
            "Financiación" to R.id.nav_finantials,
            "Instalaciones" to R.id.nav_installations
        )

        userMenusObject.userMenus?.forEach { menu ->
            Log.d("MenuCheck", "Menu: ${menu.name}, URL: ${menu.url}")
            when {
                // Si el menú está en bottomMenuSections
                menu.name in bottomMenuSections.keys -> {
                    Log.d("BottomNavigationSetup", "Reconfigurando funcionalidad para '${menu.name}'")
                    // The item click listener loads the server-given path. A null url loads
                    // BASE_URL with an empty suffix.
                    bottomMenuSections[menu.name]?.let { menuId ->
                        bottomNavigationView.menu.findItem(menuId)?.apply {
                            setOnMenuItemClickListener {
                                loadSelectedMenu(menu.url ?: "")
                                true
                            }
                        }
                    }
                }
                // Si el menú tiene la URL de "Destacados"
                menu.url == "/destacados" -> {
                    Log.d("DrawerSetup", "Se omitió '${menu.name}' porque es 'Destacados'")
                    // No añadir al DrawerLayout
                }
                else -> {
                    // Solo menús que no están en bottomMenuSections ni tienen la URL de "Destacados"
                    Log.d("DrawerSetup", "Añadiendo '${menu.name}' al DrawerLayout")
                    // Adds a copy with the icon filled in, so the response object itself is left
                    // unchanged.
                    _drawerMenuSections.add(menu.copy(icon = getIconForSection(menu.url ?: "")))
                }
            }
        }
        drawerAdapter.notifyDataSetChanged()
        refreshMenuData()
    }

    // Método auxiliar para obtener íconos según la URL
    private fun getIconForSection(sectionUrl: String): Int {
        // Exact string match. Any other path, including one with a trailing slash, gets icon_new.
        return when (sectionUrl) {
            "/instalaciones" -> R.drawable.icon_instalaciones
            "/financiacion" -> R.drawable.icon_financiacion
            "/oportunidades-tab" -> R.drawable.icon_oportunidades
            else -> R.drawable.icon_new
        }
    }

    /**
     * Runs once per logout. The token and user id are read first, because performLogout later
     * clears all preferences. The web session is ended by loading LOGOUT_URL in HomeFragment.
     * After 500 ms the push token is removed on the server when both values exist, otherwise
     * performLogout runs directly.
     */
    private fun handleLogout() {
        if (isLoggingOut) return  // Evitar que se ejecute mas de una vez
        isLoggingOut = true

        val pushToken = App.sessionPreferences.getString("firebase_push_token", "") ?: ""
        val userId = App.sessionPreferences.getString("user_id", "") ?: ""

        // Cargar la URL de logout en WebView
        val homeFragment: BaseFragment? = getCurrentFragment()
        // Only a HomeFragment can load the logout page. With another fragment, or none, the logout
        // continues without it.
        if (homeFragment != null && homeFragment is HomeFragment) {
            homeFragment.loadURL(LOGOUT_URL)
            Log.d("BaseActivity", "URL de logout cargada en WebView: $LOGOUT_URL")
        }

        Handler(Looper.getMainLooper()).postDelayed({
            if (pushToken.isNotEmpty() && userId.isNotEmpty()) {
                val apiService = RetrofitClient.apiService
                val call = apiService.removePushToken(
                    "1", userId, pushToken, "android"
                )
                call.enqueue(handleLogoutCallback(this))
            } else {
                Log.d(
                    "BaseActivity",
                    "No se encontró token o ID de usuario. Procediendo con el logout."
                )
                performLogout()
            }
        }, 500)
    }

    /**
     * Lets outside code clear the highlighted drawer row.
     */
    fun resetDrawerSelection() {
        drawerAdapter.resetSelection()
    }

    /**
     * Loads BASE_URL plus the path into the current fragment, unchecks every bottom item and then
     * checks one. For example, "/financiacion" loads BASE_URL + "/financiacion", checks
     * nav_finantials and stores it in lastSelectedItemId. The four known paths also clear the
     * drawer selection and return early.
     */
    private fun loadSelectedMenu(relativeUrl: String) {
        val completeUrl = "$BASE_URL$relativeUrl"
        Log.d("BaseActivity", "Cargando URL en el fragmento: $completeUrl")

        val currentFragment = getCurrentFragment()
        currentFragment?.loadURL(completeUrl)

        // Unchecks every item first, so exactly one bottom item ends up checked after the code
        // below.
        val menu = bottomNavigationView.menu
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            menuItem.isChecked = false
            Log.d("BaseActivity", "Ítem deseleccionado: ${menuItem.title}")
        }

        when (relativeUrl) {
            "/destacados" -> {
                drawerAdapter.resetSelection()
                val placeholderItem =
                    bottomNavigationView.menu.findItem(R.id.nav_placeholder)
                if (placeholderItem != null) {
                    placeholderItem.isChecked = true
                    Log.d("BaseActivity", "Ítem seleccionado: Instalaciones")
                    lastSelectedItemId = R.id.nav_placeholder
                }
                return
            }

            "/oportunidades-tab" -> {
                drawerAdapter.resetSelection()
                val opportunitiesItem =
                    bottomNavigationView.menu.findItem(R.id.nav_opportunities)
                if (opportunitiesItem != null) {
                    opportunitiesItem.isChecked = true
                    Log.d("BaseActivity", "Ítem seleccionado: Oportunidades")
                    lastSelectedItemId = R.id.nav_opportunities
                }
                return
            }

            "/financiacion" -> {
                drawerAdapter.resetSelection()
                val financiacionItem =
                    bottomNavigationView.menu.findItem(R.id.nav_finantials)
                if (financiacionItem != null) {
                    financiacionItem.isChecked = true
                    Log.d("BaseActivity", "Ítem seleccionado: Financiación")
                    lastSelectedItemId = R.id.nav_finantials
                }
                return
            }

            "/instalaciones" -> {
                drawerAdapter.resetSelection()
                val installationsItem =
                    bottomNavigationView.menu.findItem(R.id.nav_installations)
                if (installationsItem != null) {
                    installationsItem.isChecked = true
                    Log.d("BaseActivity", "Ítem seleccionado: Instalaciones")
                    lastSelectedItemId = R.id.nav_installations
                }
                return
            }

        }

        // Paths that are not handled above mark "more" as checked and leave both
        // lastSelectedItemId and the drawer selection as they were.
        val moreItem = bottomNavigationView.menu.findItem(R.id.nav_more)
        if (moreItem != null) {
            moreItem.isChecked = true
            Log.d("BaseActivity", "Ítem seleccionado: Más")
        }
    }

    private fun handleDetailUrl() {
        if (detailUrl.isNotEmpty()) {
            if (HomeFragment.isAllowedUrl(detailUrl, "https://premium.brand-a.example/") ||
                HomeFragment.isAllowedUrl(detailUrl, "mkt.brand-b.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "installer.brand-c.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "brand-b-acl.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "studio.brand-b.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "brand-b.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "fin4retail.com") ||
                HomeFragment.isAllowedUrl(detailUrl, "ofisat.net") ||
                HomeFragment.isAllowedUrl(detailUrl, "sanwa.es") ||
                HomeFragment.isAllowedUrl(detailUrl, "certificaciones.brand-b.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "certificaciones.brand-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "premium.brand-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "premium.brand-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "academy.brand-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "mypro-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "brand-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "group-a.example") ||
                HomeFragment.isAllowedUrl(detailUrl, "cdn.consentmanager.net") ||
                HomeFragment.isAllowedUrl(detailUrl, "vars.hotjar.com")
            ) {
                val userToken = App.sessionPreferences.getString(
                    "user_token", ""
                ) ?: ""
                if (userToken.isNotEmpty()) {
                    val decodedString = "token=$userToken&os=android"
                    val encodedData =
                        Base64.encodeToString(decodedString.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

                    // Usa detailUrl en loadURL
                    val homeFragment = getCurrentFragment()
                    homeFragment?.loadURL(
                        "$BASE_URL/applogin?data=" +
                                encodedData + "&url=" + detailUrl
                    )
                } else {
                    getCurrentFragment()?.loadURL(detailUrl)
                }
            } else {
                getCurrentFragment()?.loadURL(BASE_URL)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl))
                startActivity(intent)
            }
        }
    }

    /**
     * Same object as the bottomNavigationView property, provided as a plain getter.
     */
    fun getBottomBar(): BottomNavigationView {
        return bottomNavigationView
    }

    /**
     * Sets the visibility at once and then fades alpha to 1 or 0 over the platform's short
     * animation time. When the animation ends, the same visibility is applied again. Nothing
     * happens while mProgressView is null.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        if (mProgressView != null) {
            mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
        }

        if (mProgressView != null) {
            val animator = mProgressView!!.animate()
            if (animator != null) {
                animator.setDuration(shortAnimTime.toLong())
                    ?.alpha(
                        if (show) 1f else 0f
                    )?.setListener(object :
                    AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            mProgressView?.visibility = if (show) View.VISIBLE else View.GONE
                        }
                    })
            }
        }
    }

    /**
     * Returns the fragment registered under Navigator.FRAGMENT_TAG, or null if there is none. A
     * fragment under that tag that is not a BaseFragment makes the cast throw ClassCastException.
     */
    fun getCurrentFragment(): BaseFragment? {
        return supportFragmentManager.findFragmentByTag(Navigator.FRAGMENT_TAG) as BaseFragment?
    }

    /**
     * After the default back handling, finishAffinity closes this activity and every activity
     * below it in the task, so back leaves the app rather than returning to an earlier screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

    /**
     * Pops a single fragment back-stack entry and always reports the up navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        supportFragmentManager.popBackStack()
        return true
    }

    /**
     * Results for request code 51426 with OK or CANCELED go only to a HomeFragment under the
     * fragment tag. With any other fragment the result is dropped. All other results go to the
     * default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 51426 && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            val fragment: BaseFragment? = supportFragmentManager.findFragmentByTag(
                Navigator.FRAGMENT_TAG
            ) as BaseFragment?

            if (fragment != null && fragment is HomeFragment) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A camera result stores the outcome and then asks for external storage under code 12212,
        // but only when it is not granted and no rationale is due. This chains the two prompts one
        // after the other.
        if (requestCode == 12211) {
            // Resultado del permiso de cámara
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                App.sessionPreferences.setBoolean("camera_permissions", true)
            } else {
                App.sessionPreferences.setBoolean("camera_permissions", false)
            }

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        12212
                    )
                }
            }
        } else if (requestCode == 12212) {
            // Resultado del permiso de escritura en almacenamiento externo
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                App.sessionPreferences.setBoolean("write_external", false)
            } else {
                App.sessionPreferences.setBoolean("write_external", false)
            }
        }
        // Called in every case, after the app's own handling, so the fragments still get the
        // callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
    }

    fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    fun onExternalPageRequest(url: String?) {
    }

    private fun handleNavigationForDetailUrls(detailUrl: String) {
        // Marca la pestaña inferior según el tipo de detalle de la URL
        if (detailUrl.contains("oportunidades/detalle")) {
            // Marcar la pestaña de Oportunidades
            val opportunitiesItem =
                bottomNavigationView.menu.findItem(R.id.nav_opportunities)
            if (opportunitiesItem != null) {
                opportunitiesItem.isChecked = true
            }
            drawerLayout.closeDrawer(GravityCompat.END) // Cerrar el DrawerLayout si está abierto
        } else if (detailUrl.contains("financiaciones/detalle")) {
            // Marcar la pestaña de Financiación
            val financiacionItem =
                bottomNavigationView.menu.findItem(R.id.nav_finantials)
            if (financiacionItem != null) {
                financiacionItem.isChecked = true
            }
            drawerLayout.closeDrawer(GravityCompat.END) // Cerrar el DrawerLayout si está abierto
        } else if (detailUrl.contains("instalaciones/detalle")) {
            // Marcar la pestaña de Instalaciones
            val installationsItem =
                bottomNavigationView.menu.findItem(R.id.nav_installations)
            if (installationsItem != null) {
                installationsItem.isChecked = true
            }
            drawerLayout.closeDrawer(GravityCompat.END) // Cerrar el DrawerLayout si está abierto
        }
    }

    /**
     * Clearing the preferences also erases firebase_push_token, so after the next login
     * validateFirebaseToken sees a changed token and sends it again. CLEAR_TASK with NEW_TASK
     * starts login in a fresh task with no screens behind it.
     */
    fun performLogout() {
        // Limpiar la sesión
        App.sessionPreferences.clear()

        // Redirigir al LoginActivity
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        isLoggingOut = false                                    // reset bandera al entrar login
        startActivity(intent)
        finish()
    }

    /**
     * Runs on every return to the screen, including right after onCreate. Without a user_token the
     * app restarts from its launch intent. Otherwise it clears the badge, checks and sends the
     * push token, marks notifications as opened and handles any pending link.
     */
    override fun onResume() {


        super.onResume()
        Log.d("LifecycleCheck", "BaseActivity resumed.")

        // Logged-in status depends on user_token only, not on user_id.
        val isLoggedIn = !App.sessionPreferences.getString("user_token", "").isNullOrEmpty()
        if (!isLoggedIn) {
            Log.d("LifecycleCheck", "Token vacio, reiniciando app.")
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            // CLEAR_TOP with NEW_TASK, followed by finishAffinity, replaces the whole task with
            // the launcher activity.
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finishAffinity()
            return
        }

        try {
            if (!isFinishing && !isDestroyed) {
                ShortcutBadger.removeCount(this)
            }
        } catch (e: Exception) {
            // Evitar crash si algo raro pasa
        }
        // Validaciones que se ejecutan siempre con sesión
        validateFirebaseToken(loggedUserId)
        // This token request and the sendPushToken below run on every resume. The push token is
        // therefore sent even when validateFirebaseToken found no change.
        requestAccessTokenForMarkNotificationsReaded()
        sendPushToken(loggedUserId)

        // Enlace de detalle pendiente
        Log.d("LifecycleCheck", "Ejecutando handleIncomingDetailUrl desde onResume.")
        val finalDetailUrl = App.sessionPreferences.getString("detail_url", "")

        // A stored link is loaded after 500 ms. Without one, the intent link is handled, and a
        // missing fragment or fragment view is rebuilt by loading "/destacados" in a posted
        // runnable.
        if (!finalDetailUrl.isNullOrEmpty()) {
            Log.d("LifecycleCheck", "Cargando detailUrl $finalDetailUrl")
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(finalDetailUrl)
                }
                handleDeepLink(intent)
            }, 500)

        } else {
            handleIncomingDetailUrl()
            val currentFragment = getCurrentFragment()
            if (currentFragment != null && currentFragment.view != null) {
                Log.d("WEBVIEW_FIX", "Fragmento detectado correctamente WebView existe.")
            } else {
                Log.e("WEBVIEW_FIX", "El fragmento o su WebView son null, recreandolo...")
                Handler(Looper.getMainLooper()).post {
                    loadSelectedMenu("/destacados")
                }
            }
        }
    }

    /**
     * Clears the launcher badge again when leaving the screen. Any exception is ignored.
     */
    override fun onPause() {
        super.onPause()

        try {
            if (!isFinishing && !isDestroyed) {
                ShortcutBadger.removeCount(this)
            }
        } catch (_: Exception) { }
    }

    /**
     * Acts only on ACTION_VIEW intents. The menu item is marked from the URL before the host
     * check, so a rejected link still moves the bottom-bar mark. A link accepted by
     * HomeFragment.isAllowedUrl for any listed host loads unchanged, and any other link loads
     * BASE_URL.
     */
    private fun handleDeepLink(intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            Log.d("BaseActivity", "URI recibida en Intent: $uri")

            if (uri != null) {
                val deepLink = uri.toString()
                Log.d("BaseActivity", "Deep link recibido: $deepLink")

                //  Marcar el ítem correspondiente
                markMenuItem(deepLink)
                val allowedDomains = listOf(
                    "https://premium.brand-a.example/",
                    "mkt.brand-b.example",
                    "installer.brand-c.example",
                    "brand-b-acl.example",
                    "studio.brand-b.example",
                    "brand-b.example",
                    "fin4retail.com",
                    "ofisat.net",
                    "sanwa.es",
                    "certificaciones.brand-b.example",
                    "certificaciones.brand-a.example",
                    "premium.brand-a.example",
                    "premium.brand-a.example",
                    "academy.brand-a.example",
                    "mypro-a.example",
                    "brand-a.example",
                    "group-a.example",
                    "cdn.consentmanager.net",
                    "vars.hotjar.com"
                )

                // Stops at the first listed host that HomeFragment.isAllowedUrl accepts.
                if (allowedDomains.any { HomeFragment.isAllowedUrl(deepLink, it) }) {
                    // Cargar la URL en el fragmento actual
                    getCurrentFragment()?.loadURL(deepLink)
                } else {
                    Log.w(
                        "BaseActivity",
                        "El dominio de la URL no está permitido. Redirigiendo al inicio."
                    )
                    getCurrentFragment()?.loadURL(BASE_URL)
                }
            } else {
                Log.w("BaseActivity", "El Intent no contiene una URI válida.")
            }

            // Desmarcar elementos del DrawerLayout
            drawerAdapter.resetSelection()
            return
        }
        Log.d("BaseActivity", "No hay enlaces para manejar.")
    }

    /**
     * Compares a freshly fetched FCM token with the stored one. On a difference, the new token is
     * stored and sent for userId. A failed task is only logged. currentToken is unwrapped with !!,
     * so a successful task with a null result throws.
     */
    private fun validateFirebaseToken(userId: String?) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val currentToken = task.result
                val storedToken =
                    App.sessionPreferences.getString("firebase_push_token", "")

                if (currentToken != storedToken) {
                    Log.d(
                        TAG,
                        "El token ha cambiado. Actualizando el token almacenado y enviándolo al servidor."
                    )
                    App.sessionPreferences.setString("firebase_push_token", currentToken!!)
                    sendPushToken(userId)
                }
            } else {
                Log.w(TAG, "Error al validar el token de Firebase", task.exception)
            }
        }
    }

    /**
     * Uses the intent's detailUrl extra if it is non-empty, otherwise the data URI. While no
     * user_id is stored, it calls itself again every 300 ms with no limit. The link is marked at
     * once and loaded after 1000 ms.
     */
    private fun handleIncomingDetailUrl() {
        // Obtener userId de SharedPreferences
        val userId = App.sessionPreferences.getString("user_id", "") ?: ""

        // Obtener detailUrl desde el Intent
        val detailUrl = intent?.extras?.getString("detailUrl", "")
        val dataUrl = intent?.data?.toString()
        val finalDetailUrl = if (!detailUrl.isNullOrEmpty()) detailUrl else dataUrl

        // Si el userId está vacío, reintentar tras un breve retraso
        if (userId.isEmpty()) {
            Handler(Looper.getMainLooper()).postDelayed({
                handleIncomingDetailUrl() // Reintentar después de un breve retraso
            }, 300)
            return
        }


        // Manejar finalDetailUrl si está disponible
        finalDetailUrl?.takeIf { it.isNotEmpty() }?.let { safeDetailUrl ->
            markMenuItem(safeDetailUrl)
            Log.d("BaseActivity", "Manejando finalDetailUrl: $safeDetailUrl")
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(safeDetailUrl)
                }
                handleDeepLink(intent)

                // Limpiar todos los extras una vez procesados
                getIntent()?.replaceExtras(Bundle())
                getIntent()?.setData(null)
            }, 1000)
        } ?: run {
            // Log cuando no se encuentra detailUrl
            Log.d("BaseActivity", "No se encontro detailUrl ni dataUrl. Cargando menu por defecto.")
        }
    }

    /**
     * setIntent must come first, because handleIncomingDetailUrl reads the activity's intent
     * rather than this parameter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Actualizar el Intent global
        setIntent(intent)
        handleIncomingDetailUrl()

    }


    /**
     * Case-insensitive substring checks in which the first match wins, so the order decides. For
     * example, "/instalaciones/detalle" contains "instalacion" and checks nav_installations. A URL
     * containing both "oportunidades" and "contacto" marks Oportunidades. A URL that matches
     * nothing clears every drawer and bottom mark.
     */
    private fun markMenuItem(url: String) {
        when {
            url.contains("oportunidades", true) -> {
                bottomNavigationView.menu.findItem(R.id.nav_opportunities)?.isChecked = true
                Log.d("BaseActivity", "Ítem marcado: Oportunidades")
            }

            url.contains("financiacion", true) -> {
                bottomNavigationView.menu.findItem(R.id.nav_finantials)?.isChecked = true
                Log.d("BaseActivity", "Ítem marcado: Financiación")
            }

            url.contains("instalacion", true) -> {
                bottomNavigationView.menu.findItem(R.id.nav_installations)?.isChecked = true
                Log.d("BaseActivity", "Ítem marcado: Instalaciones")
            }

            url.contains("empresa", true) -> {
                selectDrawerItem("/area-empresa")
                Log.d("BaseActivity", "Ítem marcado: Área Empresa")
            }

            url.contains("euros", true) -> {
                selectDrawerItem("/puntos-y-catalogo")
                Log.d("BaseActivity", "Ítem marcado: Puntos y Catálogo")
            }

            url.contains("catalogo", true) -> {
                selectDrawerItem("/puntos-y-catalogo")
                Log.d("BaseActivity", "Ítem marcado: Catálogo")
            }

            url.contains("presupuesto", true) -> {
                selectDrawerItem("/presupuestos")
                Log.d("BaseActivity", "Ítem marcado: Presupuestos")
            }

            url.contains("credinstal", true) -> {
                selectDrawerItem("/credinstal")
                Log.d("BaseActivity", "Ítem marcado: Credinstal")
            }

            url.contains("instalstudio", true) -> {
                selectDrawerItem("/instalstudio")
                Log.d("BaseActivity", "Ítem marcado: InstalStudio")
            }

            url.contains("tarjeta", true) -> {
                selectDrawerItem("/solicitar-mastercard")
                Log.d("BaseActivity", "Ítem marcado: Tarjeta Virtual")
            }

            url.contains("servicios", true) -> {
                selectDrawerItem("/servicios-bc")
                Log.d("BaseActivity", "Ítem marcado: Servicios BC")
            }

            url.contains("contacto", true) -> {
                selectDrawerItem("/contacto")
                Log.d("BaseActivity", "Ítem marcado: Contacto")
            }

            url.contains("notificacion", true) -> {
                selectDrawerItem("/notificaciones")
                Log.d("BaseActivity", "Ítem marcado: Notificaciones")
            }

            url.contains("descarga", true) -> {
                selectDrawerItem("/descargas")
                Log.d("BaseActivity", "Ítem marcado: Descargas")
            }

            url.contains("condiciones", true) -> {
                selectDrawerItem("/condiciones-legales")
                Log.d("BaseActivity", "Ítem marcado: Condiciones Legales")
            }

            url.contains("test", true) -> {
                selectDrawerItem("/test")
                Log.d("BaseActivity", "Ítem marcado: Test")
            }

            else -> {
                drawerAdapter.resetSelection()
                val menu = bottomNavigationView.menu
                for (i in 0 until menu.size()) {
                    menu.getItem(i).isChecked = false
                }
                Log.d("BaseActivity", "No se encontró coincidencia en la URL para marcar un menú.")
            }
        }
    }


    /**
     * Finds the first drawer row whose url equals the path exactly and highlights it with a full
     * adapter refresh. No match leaves the selection unchanged and only logs.
     */
    private fun selectDrawerItem(url: String) {
        val position = drawerAdapter.getItems().indexOfFirst { it.url == url }
        if (position != -1) {
            drawerAdapter.setSelectedPosition(position)
            drawerAdapter.notifyDataSetChanged()
        } else {
            Log.d("BaseActivity", "URL no encontrada en el DrawerAdapter: $url")
        }
    }

    /**
     * Runs checkAppVersionRequest on the IO dispatcher inside lifecycleScope, so the work is
     * cancelled when the activity is destroyed. showUpdateDialog creates views and so must be
     * called on the main thread.
     */
    private fun checkAppVersion() {
        val installedVersion = getInstalledVersion()
        lifecycleScope.launch(Dispatchers.IO) {
            // Llamada asíncrona
            checkAppVersionRequest(
                "https://updates.example/externals/premium/android.json",
                installedVersion,
                this@BaseActivity
            )
        }
    }

    /**
     * Returns "0.0" when versionName is null or the package lookup throws.
     */
    private fun getInstalledVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "0.0" // Si versionName es null, devuelve "0.0"
        } catch (e: Exception) {
            "0.0" // Fallback en caso de error
        }
    }

    /**
     * The dialog cannot be cancelled, so its only exit is the update button, which opens the store
     * page and finishes this activity. The 16f corner radius on GradientDrawable is in pixels.
     */
    fun showUpdateDialog(availableVersion: String) {
        val inflater = LayoutInflater.from(this)
        val viewInflated = inflater.inflate(R.layout.alert_dialog, null)

        val dialogBuilder = AlertDialog.Builder(this)
            .setView(viewInflated)
            .setCancelable(false)

        val customDialog = dialogBuilder.create()

        // Obtener la versión instalada
        val installedVersion = getInstalledVersion()

        // Referencias a las vistas dentro del layout inflado
        val versionActualTextView = viewInflated.findViewById<TextView>(R.id.currentVersion)
        val versionDisponibleTextView = viewInflated.findViewById<TextView>(R.id.availableVersion)
        val updateButton = viewInflated.findViewById<Button>(R.id.updateButton)

        // Configurar las versiones dentro del diálogo
        versionActualTextView.text = "Versión actual: $installedVersion"
        versionDisponibleTextView.text = "Versión disponible: $availableVersion"

        // Forzar bordes redondeados
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = 16f
        drawable.setColor(ContextCompat.getColor(this, android.R.color.white))
        customDialog.window?.setBackgroundDrawable(drawable)

        // Botón de actualización
        updateButton.setOnClickListener {
            // Redirigir a la tienda
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.dallefen.vaillant&hl=es")
            )
            startActivity(intent)
            customDialog.dismiss()
            finish()
        }

        // Mostrar el diálogo
        customDialog.show()
    }

    private fun callLogin(userToken: String) {
        // Stays "unknown" only if the lookup throws. A null versionName ends up in the payload as
        // the text "null".
        var appVersion: String? = "unknown"
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            appVersion = pInfo.versionName
        } catch (e: Exception) {
        }
        // The payload is encoded with NO_WRAP, so the Base64 text has no line breaks when it is
        // appended to the URL. Example payload before encoding:
        // "token=abc&os=android&appVersion=2.1".
        val decodedString = "token=$userToken&os=android&appVersion=$appVersion"
        val encodedData = Base64.encodeToString(
            decodedString.toByteArray(Charsets.UTF_8), Base64.NO_WRAP
        )
        val url = "https://premium.brand-a.example//applogin?data=" + encodedData
        Log.d("AppLogin", " $appVersion")

        val apiService = RetrofitClient.apiService
        val call = apiService.appLogin(url)
        call.enqueue(callLoginCallback())
    }

    // Funciones para reintentar las llamadas cuando no hay conexión
    private fun isNetworkAvailable(): Boolean {
        // On API 23 and above, only the INTERNET capability of the active network is checked, not
        // whether it is validated. Older versions fall back to NetworkInfo.isConnected. No active
        // network counts as offline.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            return networkInfo.isConnected
        }
    }

    /**
     * Runs the action at once when online. Otherwise it checks again every 2000 ms on the main
     * looper, with no limit on attempts.
     */
    private fun retryUntilConnected(action: () -> Unit) {
        if (isNetworkAvailable()) {
            Log.d("RetrySystem", "Conexion detectada, ejecutando accion.")
            action()
        } else {
            Log.d("RetrySystem", "Sin conexion, reintentando en 2 segundos...")
            Handler(Looper.getMainLooper()).postDelayed({
                retryUntilConnected(action)
            }, 2000)
        }
    }

}
