// Stand-in for the servers the app talks to, which can't be had here: the backend API
// (backend-service.example), the portal's applogin (premium.brand-a.example) and the update JSON
// (updates.example). One HTTPS server on 127.0.0.1:443; stubs/hosts sends those names there and
// build-res.sh makes its certificate. Its users, menus and version come from stubs/backend-data.json.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class MenuData(
    var points: String? = null,
    var opportunitiesNumber: Int = 0,
    var finantialsNumber: Int = 0,
    var installationsNumber: Int = 0,
    var euros: Boolean = false,
    var pendingUpdate: Boolean = false
)

class Menu(val name: String, val url: String)

class User(
    val email: String,
    val password: String,
    val userId: String,
    val menus: MutableList<Menu>,
    val menuData: MenuData
)

class Data(var version: String, val users: List<User>)

object Backend : Dispatcher() {
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: MockWebServer? = null

    lateinit var data: Data
        private set
    private val accessTokens = mutableSetOf<String>()
    // Read by the tests while the server's threads write them
    val sessions = ConcurrentHashMap<String, String>()
    val pushTokens = ConcurrentHashMap<String, MutableSet<String>>()
    val notificationsOpened = ConcurrentHashMap<String, Int>()
    val appLogins = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<String>()
    // Paths whose service is down: the gateway in front answers them with its own HTML page
    val down = CopyOnWriteArraySet<String>()

    /** Starts the server once and puts its data and state back to the file's. */
    @Synchronized
    fun start(): Backend {
        if (server == null) {
            val keyStore = KeyStore.getInstance("PKCS12")
            val password = "changeit".toCharArray()
            FileInputStream(System.getProperty("stub.keystore")).use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            val tls = SSLContext.getInstance("TLS")
            tls.init(keys.keyManagers, null, null)
            server = MockWebServer().apply {
                useHttps(tls.socketFactory, false)
                setProtocolNegotiationEnabled(false)
                setDispatcher(this@Backend)
                start(InetAddress.getByName("127.0.0.1"), 443)
            }
        }
        data = gson.fromJson(File(System.getProperty("stub.data")).readText(), Data::class.java)
        accessTokens.clear()
        sessions.clear()
        pushTokens.clear()
        notificationsOpened.clear()
        appLogins.clear()
        requests.clear()
        down.clear()
        return this
    }

    fun user(email: String): User = data.users.first { it.email == email }

    /** What app-login answers: a new session token for the right credentials. */
    @Synchronized
    fun login(email: String, password: String): Map<String, String?> {
        val user = data.users.firstOrNull { it.email.equals(email, true) && it.password == password }
            ?: return mapOf("result" to "ERROR", "resultMessage" to "Usuario o contraseña incorrectos", "token" to "", "userId" to null)
        val token = UUID.randomUUID().toString()
        sessions[token] = user.userId
        return mapOf("result" to "OK", "resultMessage" to "", "token" to token, "userId" to user.userId)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host")?.substringBefore(':')
        val path = request.path.substringBefore('?')
        requests += path
        if (path in down) return MockResponse().setResponseCode(503).setBody("<html><body>503 Service Unavailable</body></html>")
        return when (host) {
            "backend-service.example" -> api(path, request)
            "premium.brand-a.example" -> portal(path, request)
            "updates.example" ->
                if (path == "/wp-content/uploads/externals/app/android.json" || path == "/externals/premium/android.json")
                    json(200, mapOf("version" to data.version))
                else json(404, mapOf("error" to "not found"))
            else -> json(404, mapOf("error" to "unknown host $host"))
        }
    }

    private fun api(path: String, request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (path == "/oauth/token") {
            if (form["grant_type"] != "password") return json(400, mapOf("error" to "unsupported_grant_type"))
            val token = UUID.randomUUID().toString()
            accessTokens += token
            return json(200, mapOf("access_token" to token, "token_type" to "bearer", "expires_in" to "3600", "scope" to (form["scope"] ?: "")))
        }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || bearer !in accessTokens) return result(401, "ERROR", "Unauthorized")
        if (path == "/loginservices/app-login") return json(200, login(form["username"] ?: "", form["password"] ?: ""))
        val user = data.users.firstOrNull { it.userId == form["userId"] } ?: return result(200, "ERROR", "Usuario desconocido")
        return when (path) {
            "/notificationservices/add-push-token" -> {
                pushTokens.getOrPut(user.userId) { ConcurrentHashMap.newKeySet() } += form["token"] ?: ""
                result(200, "OK", "")
            }
            "/notificationservices/remove-push-token" -> {
                val removed = pushTokens[user.userId]?.remove(form["token"]) == true
                if (removed) result(200, "OK", "") else result(200, "ERROR", "Token no registrado")
            }
            "/notificationservices/mark-notifications-open" -> {
                notificationsOpened[user.userId] = (notificationsOpened[user.userId] ?: 0) + 1
                result(200, "OK", "")
            }
            "/menuservices/get-user-menus" ->
                json(200, mapOf("result" to "OK", "resultMessage" to "", "userMenus" to user.menus))
            "/menuservices/get-menu-data" -> {
                val body = gson.toJsonTree(user.menuData) as JsonObject
                body.addProperty("result", "OK")
                body.addProperty("resultMessage", "")
                json(200, body)
            }
            else -> result(404, "ERROR", "Not found")
        }
    }

    // GET //applogin?data=<base64 of token=…&os=android&appVersion=…>, as BaseActivity.callLogin sends it
    private fun portal(path: String, request: RecordedRequest): MockResponse {
        if (!path.endsWith("/applogin")) return json(404, mapOf("error" to "not found"))
        val data = request.requestUrl?.queryParameter("data") ?: return json(400, mapOf("error" to "no data"))
        val fields = String(Base64.getMimeDecoder().decode(data)).split('&').associate {
            it.substringBefore('=') to it.substringAfter('=')
        }
        val userId = sessions[fields["token"]] ?: return json(401, mapOf("error" to "invalid session"))
        appLogins += userId
        return MockResponse().setResponseCode(200)
    }

    private fun result(code: Int, result: String, message: String) =
        json(code, mapOf("result" to result, "resultMessage" to message))

    private fun json(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
