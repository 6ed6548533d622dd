/*
 * Hosts a WebView for the installer web portal and decides, for every link the page opens, whether
 * to load it in place, redirect it, log the user out or hand it to another app. Loads that go
 * through loadURL are wrapped in an applogin URL when a session token is stored, and get the
 * X-APPNAME header. They also move the host activity's bottom navigation to the matching tab. The
 * page reaches the app through a JavaScript interface, and the app answers back by calling the
 * page function addCodeInputText with a scanned code. File inputs on the page start a permission
 * check, then a camera-or-file chooser, whose result comes back through onActivityResult into the
 * pending WebView callback.
 */
package com.dallefen.vaillant

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat

import com.google.zxing.integration.android.IntentIntegrator
import com.dallefen.vaillant.base.App
import com.dallefen.vaillant.utils.JavaScriptInterface

import org.json.JSONObject

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The navigation, drawer and logout calls all go through the host activity cast to BaseActivity;
 * if the cast fails, those steps are skipped silently.
 */
class HomeFragment : BaseFragment() {

    /**
     * This one code serves both the chooser started with startActivityForResult and the CAMERA
     * permission request, so each of those two callbacks tests against it. Any other code reaching
     * onActivityResult is treated as a barcode scan result.
     */
    private val INPUT_FILE_REQUEST_CODE = 1234
    private var rootView: View? = null
    /**
     * Public and read with !! in scanDone and onSaveInstanceState, so those calls need the view to
     * have been created.
     */
    var webView: WebView? = null
    private var webSettings: WebSettings? = null
    /**
     * Holds the callback handed over by onShowFileChooser until the chooser or permission step
     * answers it. chooseAbove then clears it, so each callback is answered once.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri?>>? = null
    private var mUploadCallbackBelow: ValueCallback<Uri?>? = null
    /**
     * The content URI of the file that the camera writes into. It is the fallback result when the
     * chooser returns no data URI, and it is what the media scan broadcast points at.
     */
    private var imageUri: Uri? = null

    /**
     * Results are split by request code: chooser results go to the pending upload callback, and
     * every other code is offered to the barcode parser first. If the parser does not recognise
     * the result, it falls back to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("====", "=======CARGANDO onActivityResult 0000======")
        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            Log.d("====", "=======CARGANDO onActivityResult 1111======")
            //Activity resultado del escaner
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            Log.d("====", "=======CARGANDO onActivityResult 2222======")
            if (result != null) {
                Log.d("====", "=======CARGANDO onActivityResult 3333======")
                // A null or empty scan is taken as a cancel and only logged, so the page is never
                // called with an empty code.
                val contents = result.contents ?: ""
                if (contents.length > 0) {
                    scanDone(contents)
                } else {
                    Log.d("====", "Escaneo cancelado o sin datos")
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            //Activity resultado del choose file para las fotos
            super.onActivityResult(requestCode, resultCode, data)
            Log.d("====", "=======CARGANDO onActivityResult 4444======")
            // The upload callback, if one is set, is checked first; when neither callback is
            // pending, the result is dropped.
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data)
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data)
            } else {
                Log.d("====", "=======CARGANDO onActivityResult 5555======")
            }
        }
    }

    /**
     * Answers the single-URI upload callback: on success it triggers a media scan, then passes the
     * picked file's URI or the camera file's URI; on cancel it passes null.
     */
    private fun chooseBelow(resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            updatePhotos()
            // When a picker app returns its own URI, that one wins; otherwise the result is taken
            // to be the camera output at imageUri.
            val result = data?.data ?: imageUri
            mUploadCallbackBelow?.onReceiveValue(result)
        } else {
            mUploadCallbackBelow?.onReceiveValue(null)
        }
        mUploadCallbackBelow = null
    }

    /**
     * Answers the multi-URI upload callback and clears it afterwards. Clearing it means a later
     * onShowFileChooser starts without a stale callback.
     */
    private fun chooseAbove(resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            // Case order: a returned data URI gives [dataUri]. With no data URI but a camera file,
            // the result is [imageUri]. With neither, the result is a one-element array holding
            // null, not null itself.
            val results = if (data?.data != null) {
                arrayOf<Uri?>(data.data)
            } else {
                imageUri?.let { arrayOf<Uri?>(it) } ?: arrayOfNulls<Uri>(1)
            }
            mUploadCallbackAboveL?.onReceiveValue(results)
        } else {
            // A cancel, a permission denial or a file-creation failure all answer with null, which
            // tells the WebView that no file was chosen.
            mUploadCallbackAboveL?.onReceiveValue(null)
        }
        mUploadCallbackAboveL = null
    }

    /**
     * Asks the system media scanner to index the file at imageUri, so a photo just taken shows up
     * in galleries.
     */
    private fun updatePhotos() {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        mediaScanIntent.data = imageUri
        requireActivity().sendBroadcast(mediaScanIntent)
    }

    /**
     * Creates the empty camera output file first, so its URI can be passed to the camera. It then
     * opens one chooser that offers any openable file, with the camera listed as an extra option.
     */
    private fun takePhoto() {
        try {
            //Crear un archivo temporal para la imagen capturada
            val photoFile = createImageFile()
            // The authority must match the FileProvider declared for this package. The result is a
            // content URI rather than a file path, so the camera app can be granted write access
            // to it.
            imageUri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider", // Asegúrate de configurar el FileProvider en el manifest
                photoFile
            )
            //Intent para la camara
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            }
            //Intent para seleccionar archivos
            val selectIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            //Combinar ambas opciones
            val chooserIntent = Intent.createChooser(selectIntent, "Seleccione una acción").apply {
                // EXTRA_INITIAL_INTENTS adds the camera entry next to the file pickers that the
                // chooser lists for GET_CONTENT.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
            }
            //Iniciar el intent combinado
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)
        } catch (ex: IOException) {
            Log.e(TAG, "Error creando el archivo para la cámara", ex)
            Toast.makeText(requireContext(), "No se pudo abrir la cámara", Toast.LENGTH_SHORT)
                .show()
            // If the output file cannot be created, the pending page callback is still answered,
            // with a cancel, so the file input is not left waiting.
            chooseAbove(Activity.RESULT_CANCELED, null)
        }
    }

    // Abre fuera de la app un enlace que la WebView no carga; sin app que lo abra, solo se registra
    private fun startOutside(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Ninguna app puede abrir ${intent.data}", e)
        }
    }

    /**
     * JSONObject.quote turns the code into a JavaScript string literal with quotes and escapes.
     * For example, the code ab"1 becomes "ab\"1", so the text cannot break out of the call
     * expression.
     */
    fun scanDone(codeScanned: String) {
        // El código escaneado se pasa como literal JS escapado
        webView!!.evaluateJavascript("addCodeInputText(" + JSONObject.quote(codeScanned) + ")", null)
    }

    /**
     * Builds a new map on each call. The header is sent only by loads that pass these headers in:
     * loadURL and the identity redirect.
     */
    private fun getExtraHeaders(): MutableMap<String, String> {
        val extraHeaders = HashMap<String, String>()
        extraHeaders["X-APPNAME"] = "instalexpert"
        return extraHeaders
    }

    companion object {
        private const val TAG = "HomeFragment"
        /**
         * Tapping a link to exactly this URL selects the placeholder tab. loadURL also uses it as
         * the prefix of the applogin URL it builds.
         */
        private const val BASE_URL = "https://pro.heatbrand.example/es/group/portal"
        private fun injectIsParams(url: String?): String? {
            if (url != null && !url.contains("X-APPNAME")) {
                return if (url.contains("?")) {
                    "$url&X-APPNAME=instalexpert"
                } else {
                    "$url?X-APPNAME=instalexpert"
                }
            }
            return url
        }

        // La URL es del dominio si su host es el dominio o un subdominio suyo; una entrada con
        // esquema es el comienzo de la URL
        fun isAllowedUrl(url: String, domain: String): Boolean {
            if (domain.contains("://")) return url.startsWith(domain)
            val host = Uri.parse(url).host ?: return false
            return host == domain || host.endsWith(".$domain")
        }
    }

    /**
     * Restores the WebView's back/forward history from the bundle written by onSaveInstanceState.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            webView?.restoreState(savedInstanceState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        return rootView
    }

    /**
     * Configures the WebView, then installs the JavaScript bridge, the chrome client, the
     * navigation rules and the download handler. The settings give JavaScript, file and content
     * access, wide viewport, pinch zoom without on-screen buttons, and a fixed mobile user agent.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webViewHome)
        webSettings = webView?.settings?.apply {
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.OFF
            setBuiltInZoomControls(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = true
            allowContentAccess = true
            displayZoomControls = false
            userAgentString =
                "Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
        }
        // Page scripts can call this object under the global name instalExpertApp. Registering it
        // before any page loads makes it available from the first page on.
        val instalExpertApp = JavaScriptInterface(requireActivity(), this)
        webView?.addJavascriptInterface(instalExpertApp, "instalExpertApp")
        webView?.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        if (savedInstanceState != null) {
            webView?.restoreState(savedInstanceState)
        }
        // ChromeClient receives the page's file-input requests and starts the permission and
        // chooser steps.
        webView?.webChromeClient = ChromeClient()
        webView?.webViewClient = object : WebViewClient() {
            // Checks run in a fixed order, and every branch returns true, so the WebView never
            // follows a link by itself: each navigation is either loaded explicitly, replaced or
            // dropped.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                Log.d("WebViewURL", "Intentando cargar URL: $url")
                // This branch only updates the navigation and does not return. The URL then falls
                // through to the allowlist below and is loaded there.
                if (url == BASE_URL) {
                    Log.d("WebViewURL", "Cargando URL específica, seleccionando nav_placeholder")
                    val activity = activity as? BaseActivity
                    activity?.bottomNavigationView?.menu?.findItem(R.id.nav_placeholder)?.let { menuItem ->
                        menuItem.isChecked = true
                        activity.resetDrawerSelection()
                        activity.lastSelectedItemId = R.id.nav_placeholder
                    }
                }

                // Returning true without loading anything keeps the current page and ignores the
                // tap.
                if(url == "https://www.boilerbrand.example/programa"){
                    Log.d("WebViewURL", "URL especifica detectada, ignorando la acción")
                    return true

                }

                // Bloqueo específico: QA -> cerrar sesión
                if (url == "https://identity-qa.heatcorp.example/auth/realms/heatcorp-es") {
                    // An exact match on either identity realm URL logs the user out through the
                    // host activity instead of showing the identity page.
                    Log.d("WebViewURL", "cerrando sesión y redirigiendo al login nativo.")
                    (activity as? BaseActivity)?.performLogout()
                    return true
                }


                // --- MANEJADOR DE LOGOUT ---
                if (url == "https://identity.heatcorp.example/auth/realms/heatcorp-es") {
                    Log.d("WebView", "URL prohibida detectada. Forzando logout.")
                    (activity as? BaseActivity)?.performLogout()
                    return true // Detiene la carga del WebView
                }

                // Any other URL on the identity host is replaced by an applogin URL carrying the
                // stored token, with the portal home page as its target. The exact realm URLs are
                // tested first, so they log out instead of reaching this redirect.
                if (url.contains("identity.heatcorp.example")) {
                    Log.d("WebViewURL", "detectado identity")
                    // With an empty token the identity URL is still swallowed, because the branch
                    // returns true either way, so the WebView stays on its current page.
                    val userToken = App.sessionPreferences.getString("user_token", "")
                    if (userToken.isNotEmpty()) {
                        try {
                            val payload = "token=$userToken&os=android"
                            val payloadEncode = Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

                            // Redirección a destacados con el token de sesión
                            val urlDestacados = "https://pro.heatbrand.example/applogin?data=$payloadEncode&url=https://pro.heatbrand.example/es/group/inicio"

                            this@HomeFragment.webView?.loadUrl(urlDestacados, getExtraHeaders())
                        } catch (e: Exception) {
                            Log.e("WebViewURL", "Error al redirigir a destacados", e)
                        }
                    } else {
                        Log.w("WebViewURL", "No se pudo redirigir, token vacío")
                    }
                    return true
                }

                // Phone links open the dialer outside the app and reload the current page; if no
                // dialer exists, startOutside only logs.
                if (url.startsWith("tel:")) {
                    //Intent de llamada para marcar
                    val launchDial = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startOutside(launchDial)
                    webView.reload()
                    return true
                }else if (isAllowedUrl(url, "https://pro.heatbrand.example/") ||

                    isAllowedUrl(url, "mkt.boilerbrand.example") ||
                    isAllowedUrl(url, "instalador.installerclub.example") ||
                    isAllowedUrl(url, "boilerbrand.aclonline.es") ||
                    isAllowedUrl(url, "studio.boilerbrand.example") ||
                    isAllowedUrl(url, "boilerbrand.example") ||
                    isAllowedUrl(url, "fin4retail.com") ||
                    isAllowedUrl(url, "ofisat.net") ||
                    isAllowedUrl(url, "sanwa.es") ||
                    isAllowedUrl(url, "certificaciones.boilerbrand.example") ||
                    isAllowedUrl(url, "certificaciones.heatbrand.example") ||
                    isAllowedUrl(url, "pro.heatbrand.example") ||
                    isAllowedUrl(url, "pro.heatbrand.example") ||
                    isAllowedUrl(url, "academy.heatbrand.example") ||
                    isAllowedUrl(url, "installerapp.example") ||
                    isAllowedUrl(url, "heatbrand.example") ||
                    isAllowedUrl(url, "heatcorp.example") ||
                    isAllowedUrl(url, "cdn.consentmanager.net") ||
                    isAllowedUrl(url, "vars.hotjar.com")
                ) {
                    // Allowed links load directly, without the X-APPNAME header and without the
                    // token wrapping that loadURL adds.
                    webView.loadUrl(url)
                } else {
                    // For a link outside every allowed entry, the WebView goes back to the portal
                    // home through loadURL, and the link itself is offered to other apps.
                    loadURL("https://pro.heatbrand.example/")
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startOutside(i)

                }

                return true
            }

            // After a page whose URL contains the shop host finishes loading, this switches to a
            // desktop user agent and injects a 1280px viewport and body width. The user agent is
            // set on the shared settings, so it stays for every later load until something sets it
            // again.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Verificamos si estamos en sanwa.es
                if (url != null && url.contains("sanwa.es")) {
                    // The injected script appends a new viewport meta tag and a style rule to the
                    // head; it does not remove the page's existing viewport tag.
                    Log.d("WebViewConfig", "Inyectando CSS en sanwa.es y forzando modo escritorio")

                    // 1. CAMBIAR USER AGENT A ESCRITORIO (Chrome PC)
                    // Esto obliga al servidor a creer que eres una PC
                    webView!!.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36"

                    // 2. INYECTAR CSS PARA ENGAÑAR AL VIEWPORT
                    // Forzamos un ancho de 1280px que es estándar de tablet/laptop
                    view?.evaluateJavascript(
                        "(function() {\n" +
                                "    var meta = document.createElement('meta');\n" +
                                "    meta.name = \"viewport\";\n" +
                                "    meta.content = \"width=1280px, initial-scale=1, maximum-scale=1, user-scalable=yes\";\n" +
                                "    document.head.appendChild(meta);\n" +
                                "    \n" +
                                "    var style = document.createElement('style');\n" +
                                "    style.innerHTML = 'body { width: 1280px !important; overflow-x: auto !important; }';\n" +
                                "    document.head.appendChild(style);\n" +
                                "})();", null
                    )
                }
            }

        }


        // Hands every download the page starts to the system DownloadManager. The file name comes
        // from the URL, Content-Disposition and MIME type, and the file goes to the public
        // Downloads folder with a notification on completion.
        webView?.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            //Inicializar la solicitud de descarga
            val request = DownloadManager.Request(Uri.parse(url))
            //Usar 'URLUtil.guessFileName' para determinar el nombre del archivo
            val fileName: String = URLUtil.guessFileName(url, contentDisposition, mimetype)
            //Permitir que el escáner de medios indexe el archivo
            request.allowScanningByMediaScanner()
            //Notificar al usuario cuando se descarga
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            //Guardar en la carpeta Descargas
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            //Obtener la instancia del servicio Download Manager
            val dm = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            //Poner en cola el archivo para descargar
            dm.enqueue(request)
            // The toast only confirms that the download was queued; completion is reported by the
            // system notification.
            Toast.makeText(requireActivity(), "Descargando archivo...", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Makes a uniquely named empty .jpg in the app's external Pictures folder, for example
     * JPEG_20240101_093000_<random digits>.jpg. createTempFile adds the random part, so two calls
     * within the same second do not collide.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Crear un nombre de archivo único
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", // Prefijo del archivo
            ".jpg", // Sufijo del archivo
            storageDir // Directorio
        )
    }

    /**
     * Finishes the camera permission request made by checkCameraPermission. On a grant it opens
     * the chooser; on a denial it answers the pending callback with a cancel, so file picking is
     * refused as well.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Si se otorgan permisos toma la foto
                takePhoto()
            } else {
                Toast.makeText(
                    requireContext(), "Se necesita acceso a la cámara para tomar fotos",
                    Toast.LENGTH_SHORT
                ).show()
                chooseAbove(Activity.RESULT_CANCELED, null)
            }
        }
    }

    private fun setupWebView(savedInstanceState: Bundle?) {
        webView?.settings?.apply {
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.OFF
            setBuiltInZoomControls(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = true
            allowContentAccess = true
            userAgentString =
                "Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
        }
        webSettings = webView?.settings
        webView?.apply {
            addJavascriptInterface(JavaScriptInterface(activity as BaseActivity, this@HomeFragment), "instalExpertApp")
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            webChromeClient = ChromeClient()
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                    if (url.startsWith("tel:")) {
                        //Intent de llamada para marcar
                        val launchDial = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        startOutside(launchDial)
                        webView.reload()
                        return true
                    }

                    if (isAllowedUrl(url, "https://pro.heatbrand.example/") ||
                        isAllowedUrl(url, "mkt.boilerbrand.example") ||
                        isAllowedUrl(url, "instalador.installerclub.example") ||
                        isAllowedUrl(url, "boilerbrand.aclonline.es") ||
                        isAllowedUrl(url, "studio.boilerbrand.example") ||
                        isAllowedUrl(url, "boilerbrand.example") ||
                        isAllowedUrl(url, "fin4retail.com") ||
                        isAllowedUrl(url, "ofisat.net") ||
                        isAllowedUrl(url, "sanwa.es") ||
                        isAllowedUrl(url, "certificaciones.boilerbrand.example") ||
                        isAllowedUrl(url, "certificaciones.heatbrand.example") ||
                        isAllowedUrl(url, "pro.heatbrand.example") ||
                        isAllowedUrl(url, "pro.heatbrand.example") ||
                        isAllowedUrl(url, "academy.heatbrand.example") ||
                        isAllowedUrl(url, "installerapp.example") ||
                        isAllowedUrl(url, "heatbrand.example") ||
                        isAllowedUrl(url, "heatcorp.example") ||
                        isAllowedUrl(url, "cdn.consentmanager.net") ||
                        isAllowedUrl(url, "vars.hotjar.com")
                    ) {
                        webView.loadUrl(url)
                    } else {
                        loadURL("https://pro.heatbrand.example/")
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        startOutside(i)
                    }
                    return true
                }
            }
            savedInstanceState?.let {
                webView?.restoreState(it)
            }
        }
    }

    /**
     * If a session token is stored and the URL is not already an applogin URL, the target becomes
     * BASE_URL/applogin?data=<Base64 of "token=…&os=android">&url=<original>. The URL must not be
     * null, because the !! below throws otherwise.
     */
    override fun loadURL(url: String?) {
        var finalUrl = url
        val userToken = App.sessionPreferences.getString("user_token", "")
        if (userToken.isNotEmpty()) {
            try {
                // The applogin test keeps an already wrapped URL from being wrapped a second time.
                if (!finalUrl!!.contains("applogin")) {
                    val payload = "token=$userToken&os=android"
                    val payloadEncode = Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                    finalUrl = BASE_URL + "/applogin?data=$payloadEncode&url=$finalUrl"
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error encoding URL", e)
            }
        }
        // The final URL, wrapped or not, is stored as last_webview_url, and the bottom navigation
        // is synced to it before the load starts.
        App.sessionPreferences.setString("last_webview_url", finalUrl!!)
        updateNavigationForDetailUrls(finalUrl)
        webView?.loadUrl(finalUrl, getExtraHeaders())
    }

    /**
     * Back sends the user to the launcher's home screen rather than to the WebView's previous
     * page.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startActivity(startMain)
    }

    /**
     * Writes the WebView history into the bundle that onViewCreated and onViewStateRestored read
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView!!.saveState(outState)
    }

    /**
     * A pending detail_url takes priority: it is loaded and its section tab is selected. Without
     * one, the three portal list pages are reloaded through loadURL to get fresh data, and any
     * other page is left as it is.
     */
    override fun onResume() {
        super.onResume()
        Log.d("======", "=======onResume: ${webView?.url}")
        val detailUrl = App.sessionPreferences.getString("detail_url", "") ?: ""
        // The key is removed before anything else, so a detail URL is used at most once, even when
        // the activity cast or a null WebView stops the load.
        App.sessionPreferences.remove("detail_url")
        val activity = activity as? BaseActivity ?: return
        if (webView != null) {
            // Tabs are matched by substring in the order given; a URL that matches none of them is
            // still loaded, but no tab is changed. The return skips the reload check below.
            if (detailUrl.isNotEmpty()) {
                Log.d("RecargaWeb", "Cargando desde detailUrl: $detailUrl")
                loadURL(detailUrl)
                when {
                    detailUrl.contains("/oportunidades-tab") -> {
                        Log.d("RecargaWeb", "Marcando nav_opportunities")
                        activity.bottomNavigationView.selectedItemId = R.id.nav_opportunities
                        activity.drawerLayout.closeDrawer(GravityCompat.END)
                    }
                    detailUrl.contains("/financiacion") -> {
                        Log.d("RecargaWeb", "Marcando nav_finantials")
                        activity.bottomNavigationView.selectedItemId = R.id.nav_finantials
                        activity.drawerLayout.closeDrawer(GravityCompat.END)
                    }
                    detailUrl.contains("/instalaciones") -> {
                        Log.d("RecargaWeb", "Marcando nav_installations")
                        activity.bottomNavigationView.selectedItemId = R.id.nav_installations
                        activity.drawerLayout.closeDrawer(GravityCompat.END)
                    }
                }
                return
            }
        }
        // The reload only runs on an exact match, so a list page with a query string or fragment
        // is not reloaded.
        val currentUrl = webView?.url ?: ""
        Log.d("RecargaWeb", "Revisando recarga por currentUrl: $currentUrl")
        when (currentUrl) {
            "https://pro.heatbrand.example/es/group/portal/estado-de-instalaciones" -> loadURL(currentUrl)
            "https://pro.heatbrand.example/es/group/portal/oportunidades" -> loadURL(currentUrl)
            "https://pro.heatbrand.example/es/group/portal/estado-financiaciones" -> loadURL(currentUrl)
        }
    }

    private fun chooseFileOrCamera() {
        try {
            //Crear un archivo temporal para la imagen de la cámara
            val photoFile = createImageFile()
            imageUri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                photoFile
            )
            //Intent para tomar una foto con la cámara
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            }
            //Intent para seleccionar un archivo desde la galería o archivos
            val selectIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*" //Cualquier tipo de archivo
            }
            //Combinar ambas opciones en un chooser
            val chooserIntent = Intent.createChooser(selectIntent, "Selecciona una acción").apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
            }
            //Iniciar el intent
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)
        } catch (ex: IOException) {
            Log.e(TAG, "Error creando el archivo para la cámara", ex)
            Toast.makeText(
                requireContext(),
                "No se pudo abrir la cámara o el selector",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Requests CAMERA at runtime on API 23 and later when it is not yet granted, with the result
     * arriving in onRequestPermissionsResult. Older versions, or an existing grant, open the
     * chooser right away.
     */
    private fun checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), INPUT_FILE_REQUEST_CODE)
            } else {
                takePhoto()
            }
        } else {
            takePhoto()
        }
    }

    /**
     * The first substring that matches picks the tab. For example,
     * ".../financiaciones/detalle?id=7" selects nav_finantials and closes the end drawer. Setting
     * selectedItemId goes through the view's own selection handling, the same way a tap does.
     */
    private fun updateNavigationForDetailUrls(url: String) {
        val activity = activity as? BaseActivity ?: return
        val bottomNavigationView = activity.bottomNavigationView

        when {
            url.contains("oportunidades/detalle") -> {
                bottomNavigationView.selectedItemId = R.id.nav_opportunities
                activity.drawerLayout.closeDrawer(GravityCompat.END)
            }
            url.contains("financiaciones/detalle") -> {
                bottomNavigationView.selectedItemId = R.id.nav_finantials
                activity.drawerLayout.closeDrawer(GravityCompat.END)
            }
            url.contains("instalaciones/detalle") -> {
                bottomNavigationView.selectedItemId = R.id.nav_installations
                activity.drawerLayout.closeDrawer(GravityCompat.END)
            }
        }
    }

    /**
     * Receives the page's file-input requests for this WebView. The pending upload callback is
     * kept in the fragment's fields.
     */
    inner class ChromeClient : WebChromeClient() {
        private fun openFileChooser(uploadMsg: ValueCallback<Uri?>?) {
            mUploadCallbackBelow = uploadMsg
            takePhoto()
        }

        /**
         * Stores the callback, then starts the permission and chooser steps. Returning true tells
         * the WebView that this app will answer the callback, which happens later in chooseAbove.
         */
        override fun onShowFileChooser(
            webView: WebView,
            valueCallback: ValueCallback<Array<Uri?>>?,
            fileChooserParams: FileChooserParams
        ): Boolean {
            mUploadCallbackAboveL = valueCallback
            checkCameraPermission()
            return true
        }
    }

    override fun manageBackPressed(): Boolean {
        return true
    }
}
