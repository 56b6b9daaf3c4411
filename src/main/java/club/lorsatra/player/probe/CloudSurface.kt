/*
 * Hosts one locked-down WebView that loads bundled page assets for a fixed origin, then passes the
 * page a message port and exchanges JSON requests and replies with it. open builds the view and
 * installs clients that serve the assets and report unexpected navigation or load errors through
 * broken. It also starts a 12-second deadline for the page's "ready" event. After ready, request
 * posts one message at a time, tagged with an increasing id, and receive matches the reply within
 * 30 seconds. SurfaceRetirement owns the view's lifetime and calls beginExit to blank the page
 * before removal, while close and destroy first drop the port and any pending reply.
 */
package club.lorsatra.player.probe

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

internal class CloudSurface(
    private val activity: Activity,
    private val parent: FrameLayout,
    private val event: (String) -> Unit,
    private val broken: () -> Unit,
    private val failed: () -> Unit,
) : CloudSession {
    /**
     * Main-looper handler for both the reply deadline and the exit watchdog; the stored Runnable
     * instances are what removeCallbacks needs to cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * App-side end of the channel; the message callback ignores any port that is not this one.
     */
    internal var channel: WebMessagePort? = null
    private var ready = false
    private var sequence = 0L
    /**
     * Largest raw message, in characters, that receive accepts; 262144 by default and raised only
     * while a "legal" request is pending.
     */
    private var replyLimit = 262144
    /**
     * Callback of the single outstanding request; while it is non-null, a second request call goes
     * to broken.
     */
    private var reply: ((JSONObject) -> Unit)? = null
    private var deadline: Runnable? = null
    private var exitTimer: Runnable? = null
    /**
     * Retirement hooks: beginExit unloads the page, the settle hook cancels the exit watchdog,
     * removal detaches and destroys the view, and the terminal hook flushes cookies.
     */
    private val retirement = SurfaceRetirement<WebView>(
        onBeforeExit = ::beginExit,
        onExitSettled = {
            exitTimer?.let(handler::removeCallbacks)
            exitTimer = null
        },
        onRemove = { view ->
            parent.removeView(view)
            view.destroy()
        },
        onTerminal = { CookieManager.getInstance().flush() }
    )

    /**
     * Callbacks compare their WebView with this by identity, so events from a retired view are
     * dropped.
     */
    internal val current: WebView?
        get() = retirement.current

    private fun cancelDeadline() {
        deadline?.let(handler::removeCallbacks)
        deadline = null
    }

    /**
     * Replaces any earlier deadline; when it fires, it reports broken only if the same view is
     * still current.
     */
    private fun waitForReply(view: WebView, millis: Long) {
        cancelDeadline()
        val timeout = Runnable { if (current === view) broken() }
        handler.postDelayed(timeout, millis)
        deadline = timeout
    }

    /**
     * Restores the idle state; receive calls this before invoking the callback, so the callback
     * itself may start a new request.
     */
    override fun cancelReply() {
        cancelDeadline()
        reply = null
        replyLimit = 262144
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun open() {
        // Remote web-content debugging stays off for the embedded cloud.
        WebView.setWebContentsDebuggingEnabled(false)
        val view = retirement.create {
            object : WebView(activity) {
                override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
                    val connection = super.onCreateInputConnection(outAttrs)
                    // Keeps the keyboard from switching to a fullscreen extract editor, for
                    // example in landscape.
                    outAttrs.imeOptions = outAttrs.imeOptions or
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
                    return connection
                }
            }
        }
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        // shouldInterceptRequest runs off the main thread, so an atomic flag records that the one
        // permitted main-frame asset has been served.
        val served = AtomicBoolean()
        // Set once the port is handed over; any later page start then counts as broken, so a
        // reload cannot obtain a second channel.
        var handedOff = false

        view.settings.apply {
            javaScriptEnabled = true
            // A fontScale of 1.15 gives a textZoom of 115, truncated toward zero.
            textZoom = (activity.resources.configuration.fontScale * 100f).toInt()
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(true)
            setGeolocationEnabled(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, false)
        }

        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                webView: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val target = request.url.toString()
                val asset = CloudNavigation.asset(target, request.method, request.isForMainFrame)
                // An unmapped subresource goes to the network unless its URL is reserved; an
                // unmapped main-frame request always gets 403.
                if (asset == null) return if (!request.isForMainFrame &&
                    !CloudNavigation.reserved(target)
                ) null else denied()
                val contentType = when (asset) {
                    "client.js" -> "application/javascript"
                    "view.css" -> "text/css"
                    else -> "text/html"
                }
                // Quick rejection; the compareAndSet below settles any race between main-frame
                // requests that reach the asset open together.
                if (request.isForMainFrame && served.get()) return denied()
                return try {
                    val stream = activity.assets.open("pdzcloud/$asset")
                    if (request.isForMainFrame && !served.compareAndSet(false, true)) {
                        stream.close()
                        denied()
                    } else WebResourceResponse(
                        contentType,
                        "UTF-8",
                        200,
                        "OK",
                        mapOf(
                            "Cache-Control" to "no-store",
                            "X-Content-Type-Options" to "nosniff",
                            "Content-Security-Policy" to
                                "base-uri 'none'; object-src 'none'; frame-ancestors 'none'; " +
                                "frame-src 'none'; form-action 'none'"
                        ),
                        stream
                    )
                } catch (_: IOException) {
                    // A missing or unreadable asset is served as 403 rather than failing the
                    // request.
                    denied()
                }
            }

            override fun onPageStarted(webView: WebView, url: String, icon: Bitmap?) {
                // Starting a page on a disallowed URL, or any page start after handoff, is treated
                // as breakage.
                if (current === webView && (!CloudNavigation.allows(url) || handedOff)) {
                    broken()
                }
            }

            override fun onPageFinished(webView: WebView, url: String) {
                // Hands off only once, for the current view, after the main asset was served, and
                // only while the finished URL is still the view's URL.
                if (current !== webView || handedOff || !served.get() ||
                    !CloudNavigation.allows(url) || webView.url != url
                ) return
                handedOff = true
                try {
                    // ports[0] stays here and ports[1] goes to the page; the target origin limits
                    // delivery to a page loaded from ORIGIN.
                    val ports = webView.createWebMessageChannel()
                    channel = ports[0]
                    ports[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                        override fun onMessage(port: WebMessagePort, message: WebMessage) {
                            if (current === webView && port === channel) {
                                message.data?.let(::receive)
                            }
                        }
                    })
                    webView.postWebMessage(
                        WebMessage("pdz-player-connect-v1", arrayOf(ports[1])),
                        Uri.parse(CloudNavigation.ORIGIN)
                    )
                } catch (_: RuntimeException) {
                    broken()
                }
            }

            override fun onReceivedSslError(
                webView: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Cancelling refuses the connection instead of proceeding past the certificate
                // error.
                handler.cancel()
                if (current === webView) broken()
            }

            override fun onReceivedHttpAuthRequest(
                webView: WebView,
                handler: HttpAuthHandler,
                host: String?,
                realm: String?
            ) {
                // Authentication and client-certificate requests are refused without any
                // credentials.
                handler.cancel()
            }

            override fun onReceivedClientCertRequest(webView: WebView, request: ClientCertRequest) {
                request.cancel()
            }

            override fun onReceivedError(
                webView: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures break the session; subresource errors are ignored.
                if (current === webView && request.isForMainFrame) broken()
            }

            override fun onReceivedHttpError(
                webView: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                if (current === webView && request.isForMainFrame) broken()
            }

            // Returning true keeps the app process alive; only the current view triggers teardown
            // and failed.
            override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (current === webView) {
                    disconnect()
                    retirement.destroy()
                    failed()
                }
                return true
            }

            // Returning true blocks every link navigation the page attempts; loads from code go
            // through loadUrl.
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest) = true
        }
        // Permissions, geolocation and file choosing are refused, a null value cancels the
        // chooser, console output is swallowed, and returning false from onCreateWindow opens no
        // popup.
        view.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) = callback.invoke(origin, false, false)
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ) = true.also { callback.onReceiveValue(null) }
            override fun onConsoleMessage(message: ConsoleMessage) = true
            override fun onCreateWindow(
                webView: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ) = false
        }
        // Downloads are silently ignored.
        view.setDownloadListener { _, _, _, _, _ -> }
        parent.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // The deadline starts before loading, so the page must report ready within 12 seconds.
        waitForReply(view, 12000L)
        view.loadUrl(CloudNavigation.INDEX)
    }

    /**
     * Empty 403 response used for every refused request.
     */
    private fun denied(): WebResourceResponse = WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Forbidden",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0))
    )

    internal fun receive(raw: String) {
        // For example, a 300000-character message breaks the session by default but is accepted
        // while a "legal" request is pending, up to 1200512.
        if (raw.length > replyLimit) return broken()
        val message = try {
            JSONObject(raw)
        } catch (_: JSONException) {
            return broken()
        }
        when (message.optString("event")) {
            "ready" -> if (!ready) {
                cancelDeadline()
                ready = true
                event("ready")
            }
            "sessionExpired", "signedIn", "back" -> if (ready) event(message.optString("event"))
            "" -> {
                val callback = reply
                val id = message.optLong("id", -1L)
                if (ready && id == sequence && message.opt("ok") is Boolean && callback != null) {
                    cancelReply()
                    callback(message)
                }
            }
        }
    }

    override fun request(op: String, fields: JSONObject, done: (JSONObject) -> Unit) {
        val port = channel
        val view = current
        // Requests need a ready page, an open port, a live view and no request already in flight.
        if (!ready || port == null || view == null || reply != null) return broken()
        replyLimit = if (op == "legal") 1200512 else 262144
        reply = done
        waitForReply(view, 30000L)
        try {
            // The id is incremented before posting, and put adds id and op to the caller's fields
            // object itself.
            sequence += 1
            port.postMessage(WebMessage(fields.put("id", sequence).put("op", op).toString()))
        } catch (_: RuntimeException) {
            broken()
        }
    }

    /**
     * Clears the pending reply and the ready flag and closes the port; called before every
     * teardown path.
     */
    private fun disconnect() {
        cancelReply()
        ready = false
        channel?.close()
        channel = null
    }

    override fun close(completed: (CloseResult) -> Unit) {
        disconnect()
        retirement.close(completed)
    }

    /**
     * Hides and stops the view, then installs a client that allows only about:blank to load.
     * Completion is signalled when that blank page finishes, when the renderer dies, or when the
     * 1500 ms watchdog fires.
     */
    internal fun beginExit(view: WebView, completed: () -> Unit) {
        view.visibility = View.INVISIBLE
        view.stopLoading()
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest
            ) = request.url.toString() != "about:blank"

            // Main-frame loads other than about:blank, and reserved URLs, are answered with 403
            // while exiting.
            override fun shouldInterceptRequest(
                webView: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val target = request.url.toString()
                return if (
                    (!request.isForMainFrame || target == "about:blank") &&
                    !CloudNavigation.reserved(target)
                ) null else denied()
            }

            override fun onPageFinished(webView: WebView, url: String) {
                if (webView === view && url == "about:blank") completed()
            }

            override fun onReceivedSslError(
                webView: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                handler.cancel()
            }

            override fun onRenderProcessGone(
                webView: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                if (webView === view) completed()
                return true
            }
        }
        val watchdog = Runnable(completed)
        // check throws if the handler cannot post, for example when its looper is quitting.
        check(handler.postDelayed(watchdog, 1500L))
        exitTimer = watchdog
        view.loadUrl("about:blank")
    }

    /**
     * Synchronous teardown that drops the channel and returns the retirement's result.
     */
    override fun destroy(): CloseResult {
        disconnect()
        return retirement.destroy()
    }
}
