// Stand-in for the embedded cloud page's renderer (android.webkit.WebView) and the cloud service behind it.
package stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Loads a page through the WebViewClient the app set, as a renderer would, and plays the bundled
 * page's part on the message channel, answering from stubs/cloud.json. The sign-in lives in the
 * WebView's data folder, so erasing that folder signs out, as with the real engine.
 */
@Implements(WebView::class)
class CloudWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private var loads = 0
    private var scripted = false

    private val session: File
        get() = File(view.context.applicationInfo.dataDir, "app_webview/pdzcloud-session")

    private fun alive(load: Int) = load == loads && !wasDestroyCalled()

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val load = ++loads
        scripted = false
        main.post { if (alive(load)) navigate(url, load) }
    }

    private fun navigate(url: String, load: Int) {
        val client = webViewClient ?: return
        if (url != "about:blank") {
            val request = request(url, true)
            // Without a response the page would come from the network, which this stand-in has not.
            val response = client.shouldInterceptRequest(view, request) ?: return
            if (response.statusCode >= 400) return client.onReceivedHttpError(view, request, response)
            val html = response.data.use { it.reader().readText() }
            // The page runs only when its script is served too.
            scripted = Regex("<script src=\"([^\"]+)\"").findAll(html).any {
                val script = client.shouldInterceptRequest(
                    view, request(URI(url).resolve(it.groupValues[1]).toString(), false)
                )
                script?.data?.close()
                script?.statusCode == 200
            }
        }
        webViewClient?.onPageStarted(view, url, null)
        if (alive(load)) webViewClient?.onPageFinished(view, url)
    }

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Implementation
    protected fun postWebMessage(message: WebMessage, targetOrigin: Uri) {
        val load = loads
        main.post {
            val page = Uri.parse(url ?: return@post)
            val port = message.ports?.firstOrNull()
            if (!alive(load) || !scripted || targetOrigin.toString() != "${page.scheme}://${page.authority}" ||
                message.data != "pdz-player-connect-v1" || port == null
            ) return@post
            port.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                override fun onMessage(from: WebMessagePort, message: WebMessage) {
                    main.post { if (alive(load)) answer(port, message.data, load) }
                }
            })
            scope()
            expiry = {
                main.post {
                    session.delete()
                    if (alive(load)) port.postMessage(WebMessage("""{"event":"sessionExpired"}"""))
                }
            }
            if (!silent) port.postMessage(WebMessage("""{"event":"ready"}"""))
        }
    }

    private fun answer(port: WebMessagePort, raw: String?, load: Int) {
        val request = try {
            JSONObject(raw ?: return)
        } catch (_: JSONException) {
            return
        }
        val reply = failNext?.let { failNext = null; failure(it) } ?: serve(request)
        port.postMessage(WebMessage(reply.put("id", request.opt("id")).toString()))
        // The login view signs the file's account in once it is shown.
        if (request.optString("op") == "login" && reply.getBoolean("ok")) main.post {
            if (alive(load)) {
                session.parentFile?.mkdirs()
                session.writeText(data.getJSONObject("account").getString("publicId"))
                port.postMessage(WebMessage("""{"event":"signedIn"}"""))
            }
        }
    }

    private fun serve(request: JSONObject): JSONObject {
        val signedIn = session.exists()
        return when (request.optString("op")) {
            "account" -> if (signedIn) copy(data.getJSONObject("account")).put("signedIn", true).put("ok", true)
                else ok().put("signedIn", false)
            "login", "close" -> ok()
            "logout" -> ok().also { session.delete() }
            "navigateBack" -> ok().put("handled", false)
            "legal" -> data.getJSONObject("legal").optJSONObject(request.optString("code"))
                ?.let { copy(it).put("code", request.getString("code")).put("ok", true) } ?: failure("unavailable")
            "list" -> if (signedIn) list(request) else failure("login")
            "play" -> if (signedIn) play(request) else failure("login")
            else -> failure("unavailable")
        }
    }

    private fun list(request: JSONObject): JSONObject {
        val depth = listOf("communities", "courses", "lessons").indexOf(request.optString("kind"))
        if (depth < 0) return failure("unavailable")
        val parent = if (depth == 0) data else level(depth - 1).find { it.optString("id") == request.optString("parent") }
        if (parent == null) return failure("unavailable-directory")
        if (parent.optString("access") == "locked") return failure("permission")
        val items = children(parent)
        val size = data.getInt("pageSize")
        val page = request.optInt("page", 1)
        return ok().put("page", page).put("pageCount", maxOf(1, (items.size + size - 1) / size))
            .put("items", JSONArray(items.drop((page - 1).coerceAtLeast(0) * size).take(size).map { copy(it) }))
    }

    private fun play(request: JSONObject): JSONObject {
        val lesson = level(1).find { it.optString("id") == request.optString("courseId") }
            ?.let(::children)?.find { it.optString("id") == request.optString("lessonId") }
            ?: return failure("unavailable-directory")
        return if (lesson.optString("access") == "locked") failure("permission") else ok()
    }

    companion object {
        private val data by lazy { JSONObject(File("stubs/cloud.json").readText()) }
        private var owner: Any? = null
        private var error: String? = null
        private var quiet = false
        private var expiry: (() -> Unit)? = null

        // The switches belong to the running test's application, so none outlives its test.
        private fun scope() {
            val app = RuntimeEnvironment.getApplication()
            if (owner === app) return
            owner = app
            error = null
            quiet = false
            expiry = null
        }

        /** The error code that the next reply carries instead of its answer (tests only). */
        var failNext: String?
            get() { scope(); return error }
            set(value) { scope(); error = value }

        /** A page that never says ready (tests only). */
        var silent: Boolean
            get() { scope(); return quiet }
            set(value) { scope(); quiet = value }

        /** The service ends the session; the last connected page says sessionExpired. */
        fun expire() {
            scope()
            expiry?.invoke()
        }

        private fun level(depth: Int): List<JSONObject> =
            (0 until depth).fold(children(data)) { folders, _ -> folders.flatMap(::children) }

        private fun children(folder: JSONObject): List<JSONObject> =
            folder.optJSONArray("items")?.let { items -> List(items.length()) { items.getJSONObject(it) } }.orEmpty()

        // A folder is listed without what it holds.
        private fun copy(item: JSONObject) = JSONObject(item.toString()).apply { remove("items") }

        private fun ok() = JSONObject().put("ok", true)

        private fun failure(code: String) = JSONObject().put("ok", false).put("error", code)
    }
}
