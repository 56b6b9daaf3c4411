/*
 * Builds and drives a screen with three pages (cast, account and a library directory) plus an
 * embedded browser layer, and talks to a CloudSession engine through named requests that return
 * JSON replies and through events delivered to onEvent. open attaches the root view and starts the
 * engine; the "ready" event marks the connection and calls account, which renders the page for the
 * current tab from the "account" reply. Every request goes through command, which sets busy until
 * the reply, routes failures to an error page and otherwise runs the caller's handler. The flags
 * tab, busy, embedded, active and connected are shared by all rendering and click paths: clicks
 * are ignored while busy, and replies are dropped once active is false. close and connectionError
 * clear active first, so any reply still in flight is discarded.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.math.roundToInt

/**
 * The constructor callbacks reach outside this screen. layoutChanged fires when the browser layer
 * is shown or hidden, and playerClosed fires after a "play" layer is closed. privateEntry receives
 * the tab that asked for private media, reopen restarts the connection, and failed handles a
 * failed engine close. session creates the engine from the browser frame, onEvent, connectionError
 * and failed.
 */
internal class NativeCloud(
  private val ui: Activity,
  private val host: FrameLayout,
  castHost: FrameLayout,
  accountHost: FrameLayout,
  private val panels: Panels,
  private val layoutChanged: () -> Unit,
  private val playerClosed: () -> Unit,
  private val menu: (String) -> Unit,
  private val privateEntry: (String) -> Unit,
  private val changeTab: (String) -> Unit,
  private val reopen: () -> Unit,
  private val failed: () -> Unit,
  session: (Activity, FrameLayout, (String) -> Unit, () -> Unit, () -> Unit) -> CloudSession = ::CloudSurface,
) {
  private val association = PlayerAssociation(ui)
  private val style = ProductViews(ui)
  private val avatars = ProfileAvatar()
  /**
   * Search entries (label and action) collected while pages render. page(clear) and close empty
   * the list, and searchable hands out a copy only while the screen is active and idle.
   */
  private val hits = mutableListOf<Pair<String, () -> Unit>>()
  private val trail = FolderTrail()
  /**
   * Set to "library", "cast" or "account" by the code here; activePage maps any value other than
   * cast or account to the directory page.
   */
  private var tab = "library"
  private var active = false
  private var connected = false
  /**
   * Incremented on a close while active, on sign-in, on session expiry, on every account reply and
   * on logout, so callers can compare values to detect that the account association may have
   * changed.
   */
  var associationRevision: Long = 0
    private set
  private var authenticated = false
  private var displayedProfile: PublicProfile? = null
  private var accountKnown = false
  private var lastAccountKey: String? = null
  /**
   * True from loading or command until a reply, errorPage, showBrowser or signedOut clears it;
   * makeAction and goldButton ignore clicks while it is set.
   */
  private var busy = false
  /**
   * Empty when no browser layer is showing; otherwise the kind passed to showBrowser, "login" or
   * "play".
   */
  private var embedded = ""
  private var navigatingBack = false
  private var openingBrowser = false
  private var legalPanel: Panels.Panel? = null
  private var legalCode: String? = null
  /**
   * Captured in pausing and read by close, so a login layer survives a close only if it was
   * showing at the last pause.
   */
  private var activeLoginAtPause = false

  private val login = LoginRoute()

  /**
   * One page: scroll wraps list, and details is the replaceable tail that init appends after the
   * fixed headers, so clearing details keeps the headers. position holds the saved scroll offset.
   * Only cast and account attach their scroll to a host frame; the directory's scroll is placed
   * inside root instead.
   */
  private inner class Content(parent: FrameLayout? = null) {
    var position = 0

    val list = LinearLayout(ui).also {
      it.orientation = LinearLayout.VERTICAL
      it.setPadding(dp(13), dp(5), dp(13), dp(14))
    }
    val details = LinearLayout(ui).also { it.orientation = LinearLayout.VERTICAL }
    val scroll = ScrollView(ui).also {
      it.addView(list)
      parent?.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
  }

  private val cast = Content(castHost)
  private val accountRoot = Content(accountHost)
  private val directory = Content()
  /**
   * Every rendering helper (label, action, page) writes into the details of the page chosen by
   * tab, so tab must hold the target page before anything is rendered.
   */
  private val activePage get() = when (tab) {
    "cast" -> cast
    "account" -> accountRoot
    else -> directory
  }
  private val body get() = activePage.details
  /**
   * Always the directory's scroll view, so page and showBrowser toggle visibility only on the
   * directory, and the cast and account hosts stay untouched.
   */
  private val scroll get() = directory.scroll

  private val root = LinearLayout(ui).also { it.orientation = LinearLayout.VERTICAL }
  private val browser = FrameLayout(ui)
  private val bar = LinearLayout(ui)
  /**
   * Created after browser exists, because the engine is handed the browser frame to render into.
   */
  private val engine: CloudSession = session(
    ui, browser, ::onEvent, ::connectionError, failed,
  )
  private val identityPhoto = ImageView(ui).apply {
    background = style.panel(22, true)
    clipToOutline = true
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }
  private val identityName = style.text("", 16, style.ink, true)
  private val identityNumber = style.text("", 13, style.gold)
  private val accountAction: Button

  /**
   * Fills the fixed headers of the cast and account pages and stacks bar, the directory scroll and
   * the browser in root. The scroll and the browser each take weight 1 until page or showBrowser
   * collapses one of them.
   */
  init {
    style.rootTitle(cast.list, "攀登者云播")
    style.hero(
      cast.list,
      R.id.cast_banner,
      R.drawable.r5_cast_scene,
      "一键云播、持续精彩！",
      "一键云播",
      R.drawable.r5_cloud_play,
    ) { menu("粘贴并检测") }
    style.section(cast.list, "云上媒体") {
      trail.reset()
      privateEntry("cast")
    }
    cast.list.addView(cast.details)
    style.rootTitle(accountRoot.list, "攀登者通行证")
    accountAction = style.hero(
      accountRoot.list,
      R.id.account_banner,
      R.drawable.r5_private_scene,
      "攀登者通行证、私享媒体中心！",
      "通行证登录",
      R.drawable.ic_account,
    ) {
      // Opens private media when signed in. Otherwise it starts login only when the account state
      // is known, the engine is connected and no request is pending; in every other case the click
      // does nothing.
      if (accountKnown && authenticated) {
        privateFromAccount()
      } else if (!busy && connected && accountKnown) {
        startLogin()
      }
    }
    accountRoot.list.addView(LinearLayout(ui).apply {
      gravity = Gravity.CENTER_VERTICAL
      background = style.panel(12)
      setPadding(dp(14), dp(10), dp(14), dp(10))
      addView(identityPhoto, dp(42), dp(42))
      addView(LinearLayout(ui).apply {
        orientation = LinearLayout.VERTICAL
        addView(identityName)
        addView(identityNumber)
      }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
    }, style.row(8))
    accountMenu(accountRoot.list)
    accountRoot.list.addView(accountRoot.details)
    directory.list.addView(directory.details)
    root.addView(bar)
    root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    root.addView(browser, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    resetRootPages()
  }

  /**
   * Returns an empty list while a request is pending, so entries from a half-drawn page are never
   * offered.
   */
  fun searchable(): List<Pair<String, () -> Unit>> =
    if (active && !busy) hits.toList() else emptyList()

  /**
   * A key for the layer that back would leave: the embedded kind, "opening" while a login or play
   * command is pending, or "private/" plus the folder id on the library tab. At the top of the
   * library this gives "private/root"; other tabs return null.
   */
  val backLayer: String?
    get() = when {
      embeddedVisible -> embedded
      openingBrowser -> "opening"
      tab == "library" -> "private/${trail.current.id ?: "root"}"
      else -> null
    }

  /**
   * paintCast writes through body, so tab is switched to cast for it and then to account, and
   * afterwards set back to its old value. This clears cast details and the signed-in account state
   * and shows placeholder text on both pages.
   */
  private fun resetRootPages() {
    avatars.clear()
    val restore = tab
    tab = "cast"
    cast.position = 0
    cast.details.removeAllViews()
    paintCast("正在获取云上媒体…", false)
    tab = "account"
    accountRoot.position = 0
    accountRoot.details.removeAllViews()
    accountKnown = false
    authenticated = false
    displayedProfile = null
    accountStatus("正在读取账号…")
    tab = restore
  }

  /**
   * Scroll offsets are posted so they apply after layout. Login flags are restored before the
   * folder checks, so a rejected trail still keeps them.
   */
  fun restore(state: Bundle?) {
    if (state == null) return
    cast.position = state.getInt("castScroll")
    accountRoot.position = state.getInt("accountScroll")
    listOf(cast, accountRoot).forEach { data ->
      data.scroll.post { data.scroll.scrollTo(0, data.position) }
    }
    login.restore(
      state.getBoolean("returnToLibrary"),
      state.getBoolean("autoLogin"),
      state.getBoolean("privateMenuLogin"),
    )
    val ids = state.getStringArrayList("folderIds").orEmpty()
    val titles = state.getStringArrayList("folderNames").orEmpty()
    val pages = state.getIntArray("folderPages") ?: return
    // pages holds one entry per level including the root, so it must be one longer than ids.
    // titles must match ids, nesting is at most two folders deep, and every page must be 1 or
    // more; otherwise the saved trail is ignored. Example: ids [a], titles [A], pages [1, 3]
    // restores root page 1, then folder a at page 3.
    if (pages.size != ids.size + 1 || ids.size != titles.size || ids.size > 2 || pages.any { it < 1 }) return
    trail.paginate(pages[0])
    ids.forEachIndexed { index, id ->
      if (!trail.enter(id, titles[index])) return trail.reset()
      trail.paginate(pages[index + 1])
    }
  }

  /**
   * Mirrors restore: ids skip null ids, names skip the first snapshot entry, and pages keep every
   * level, giving the one-longer pages array that restore checks.
   */
  fun save(state: Bundle) {
    rememberRootPosition()
    state.putInt("castScroll", cast.position)
    state.putInt("accountScroll", accountRoot.position)
    val snapshot = trail.snapshot()
    state.putStringArrayList("folderIds", ArrayList(snapshot.mapNotNull(FolderPage::id)))
    state.putStringArrayList("folderNames", ArrayList(snapshot.drop(1).map(FolderPage::title)))
    state.putIntArray("folderPages", snapshot.map(FolderPage::page).toIntArray())
    state.putBoolean("privateMenuLogin", login.fromAccountMenu)
    state.putBoolean("returnToLibrary", login.returnToLibrary)
    // Also true while the login browser is showing, so a restored screen reopens login.
    state.putBoolean("autoLogin", login.autoOpen || embedded == "login")
  }

  /**
   * Records the offset only while a cast or account page is actually visible and idle. The library
   * is excluded because page scrolls the directory back to the top anyway.
   */
  private fun rememberRootPosition() {
    if (active && !busy && !embeddedVisible && tab != "library") {
      activePage.position = activePage.scroll.scrollY
    }
  }

  /**
   * Only switches between cast and account when no library, browser, pending login/play or legal
   * panel is in the way. When connected, any pending reply is dropped and account re-renders the
   * new tab. Returns whether the switch happened.
   */
  fun switchRoot(page: String): Boolean {
    if (
      active &&
      tab != "library" &&
      !embeddedVisible &&
      !openingBrowser &&
      legalPanel == null &&
      page in setOf("cast", "account")
    ) {
      rememberRootPosition()
      tab = page
      if (connected) {
        engine.cancelReply()
        account()
      }
      return true
    }
    return false
  }

  fun userTab() {
    rememberRootPosition()
    legalCode = null
    login.clear()
  }

  /**
   * Keeps legalCode only for the account tab, so the "ready" event reopens that legal text instead
   * of loading the account.
   */
  fun open(page: String) {
    require(CloudNavigation.isTab(page))
    tab = page
    if (page != "account") legalCode = null
    active = true
    host.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    loading()
    engine.open()
  }

  fun pausing() {
    activeLoginAtPause = embedded == "login"
  }

  /**
   * Signed-in state is wiped so the next open fetches the account again. root is hidden at once
   * but removed from host only in the engine's close callback, which then passes the result to
   * done.
   */
  fun close(done: (CloseResult) -> Unit) {
    if (active) associationRevision++
    rememberRootPosition()
    if (authenticated) resetRootPages()
    accountKnown = false
    navigatingBack = false
    active = false
    connected = false
    hits.clear()
    // A login layer survives only if it was showing at the last pause; autoOpen then makes the
    // next account reply on the account tab start login again.
    val preserveLogin = embedded == "login" && activeLoginAtPause
    if (preserveLogin) login.autoOpen = true
    activeLoginAtPause = false
    openingBrowser = false
    embedded = ""
    root.visibility = View.INVISIBLE
    engine.close { result ->
      host.removeView(root)
      done(result)
    }
  }

  /**
   * Leaves busy set with active false, so every click guarded by busy is ignored, searchable stays
   * empty and late replies are dropped. The cached profile, trail, search hits and page details
   * are cleared before the engine is destroyed.
   */
  fun blockForErasure() {
    active = false
    connected = false
    busy = true
    engine.cancelReply()
    avatars.destroy()
    login.clear()
    trail.reset()
    hits.clear()
    displayedProfile = null
    lastAccountKey = null
    identityPhoto.setImageDrawable(null)
    identityName.text = ""
    identityNumber.text = ""
    cast.details.removeAllViews()
    accountRoot.details.removeAllViews()
    directory.details.removeAllViews()
    engine.destroy()
  }

  fun destroy(): CloseResult {
    avatars.destroy()
    return engine.destroy()
  }

  /**
   * Events are ignored while inactive. "signedIn" counts only while the login layer is up and no
   * association is pending; if linking fails with IOException it is treated as a connection error
   * and nothing is reset.
   */
  internal fun onEvent(name: String) {
    if (!active) return
    when (name) {
      "ready" -> {
        connected = true
        // A pending legal code takes priority over loading the account.
        legalCode?.let(::readLegal) ?: account()
      }
      "signedIn" -> if (embedded == "login" && !association.pending) {
        try {
          association.linked()
        } catch (_: IOException) {
          return connectionError()
        }
        associationRevision++
        engine.cancelReply()
        resetRootPages()
        trail.reset()
        login.autoOpen = false
        finishEmbedded(login.returnToLibrary)
      }
      "sessionExpired" -> {
        associationRevision++
        engine.cancelReply()
        openingBrowser = false
        resetRootPages()
        trail.reset()
        login.clear()
        // With a browser layer open, closing it also re-renders through account; otherwise the
        // signed-out page is drawn directly.
        if (embedded.isNotEmpty()) finishEmbedded(false) else signedOut()
      }
      "back" -> if (embedded.isNotEmpty()) finishEmbedded(embedded == "login" && login.cancelToLibrary)
    }
  }

  val embeddedVisible: Boolean get() = embedded.isNotEmpty()
  val showingPlayer: Boolean get() = embedded == "play"

  /**
   * wasPlaying and fromAccountMenu are read before login.clear wipes the login state. After the
   * engine confirms "close", the flow goes to private media from the account menu, to the library
   * tab, or back to account; a failed close retries through account.
   */
  private fun finishEmbedded(returnToLibrary: Boolean) {
    val wasPlaying = embedded == "play"
    val fromAccountMenu = login.fromAccountMenu
    engine.cancelReply()
    navigatingBack = false
    openingBrowser = false
    login.clear()
    loading()
    command("close", retry = ::account) {
      when {
        returnToLibrary && fromAccountMenu -> privateEntry("account")
        returnToLibrary -> changeTab("library")
        else -> account()
      }
      if (wasPlaying) playerClosed()
    }
  }

  /**
   * Returns true whenever back was consumed. With a browser layer showing, the engine is asked to
   * navigate back; navigatingBack blocks a second request until the reply. A reply for a layer
   * that has since changed is ignored.
   */
  fun back(): Boolean {
    if (!active) return false
    if (embeddedVisible) {
      if (!navigatingBack && !busy) {
        navigatingBack = true
        val layer = embedded
        engine.request("navigateBack", JSONObject()) { data ->
          navigatingBack = false
          if (!(active && embedded == layer)) return@request
          if (data.opt("ok") == true && data.opt("handled") is Boolean) {
            // handled false means the layer had nothing to go back to, so it is closed; a reply
            // without ok true and a boolean handled is treated as a lost connection.
            if (!data.getBoolean("handled")) finishEmbedded(layer == "login" && login.cancelToLibrary)
          } else {
            connectionError()
          }
        }
      }
      return true
    }
    // Backing out while a login or play command is pending closes the layer that was about to
    // open.
    if (openingBrowser) {
      finishEmbedded(login.cancelToLibrary)
      return true
    }
    // Moving up one folder re-lists it, or reopens the connection instead when a request is still
    // pending.
    if (tab == "library" && trail.up()) {
      if (busy) reopen() else list()
      return true
    }
    return false
  }

  /**
   * openingBrowser is true only while a login or play command waits for its reply. Replies
   * arriving after deactivation are dropped before any state changes.
   */
  private fun command(
    op: String,
    body: JSONObject = JSONObject(),
    retry: () -> Unit,
    ok: (JSONObject) -> Unit,
  ) {
    openingBrowser = op == "login" || op == "play"
    busy = true
    engine.request(op, body) { data ->
      if (!active) return@request
      busy = false
      openingBrowser = false
      // The also block handles the failure before the result is tested: a "login" error signs out,
      // known error codes get their own message, and anything else gets the default one. Each
      // error page offers retry.
      if (!data.optBoolean("ok").also { success ->
          if (!success) {
            when (data.optString("error")) {
              "login" -> {
                login.clear()
                trail.reset()
                signedOut()
              }
              "permission" -> errorPage(retry, "当前账号没有访问权限。")
              "unavailable-directory" -> errorPage(retry, "文件夹暂时不可用。")
              "rate" -> errorPage(retry, "请求较频繁，请稍后重试。")
              else -> errorPage(retry)
            }
          }
        }
      ) return@request
      // A reply whose fields are missing or mistyped makes the handler throw JSONException, which
      // turns into the retry error page.
      try {
        ok(data)
      } catch (_: JSONException) {
        errorPage(retry)
      }
    }
  }

  /**
   * Acts only on a visible account page with no browser layer. When signed in and idle it opens
   * private media directly. Otherwise it marks the login as coming from the private menu, then
   * reconnects, reloads the account or starts login, depending on how far the connection has got.
   */
  private fun privateFromAccount() {
    if (tab != "account" || openingBrowser || embeddedVisible) return
    if (accountKnown && authenticated && !busy) {
      trail.reset()
      privateEntry("account")
      return
    }
    login.fromPrivateMenu()
    if (busy && active) return
    if (!active || !connected) reopen()
    else if (!accountKnown) account() else startLogin()
  }

  /**
   * A detached association is answered locally as signed out, so no request is sent.
   */
  internal fun account() {
    accountKnown = false
    loading()
    if (association.detached) {
      accountKnown = true
      if (login.autoOpen && tab == "account") startLogin() else signedOut()
      return
    }
    command("account", retry = ::account) { data ->
      val signedIn = data.getBoolean("signedIn")
      val profile = if (signedIn) {
        PublicProfile.read(
          data.opt("nickname") as? String,
          data.opt("publicId") as? String,
          data.opt("avatarUrl") as? String,
        )
      } else {
        null
      }
      // Accounts are keyed by public id, falling back to nickname. If a previous non-null key
      // differs from the new one, including a new null after sign-out, every page and the trail
      // are reset. Example: the key goes from p1 to p2, or from p1 to null.
      val accountKey = profile?.let { it.publicId ?: it.nickname }
      associationRevision++
      if (lastAccountKey != null && lastAccountKey != accountKey) {
        resetRootPages()
        trail.reset()
      }
      lastAccountKey = accountKey
      authenticated = signedIn
      accountKnown = true
      when {
        !signedIn -> {
          if (login.autoOpen && tab == "account") {
            startLogin()
          } else {
            signedOut()
          }
        }
        else -> {
          login.autoOpen = false
          when {
            // A login started from the library returns there once signed in; the account menu
            // route returns to private media instead.
            login.returnToLibrary && tab == "account" -> {
              val privateMenu = login.fromAccountMenu
              login.clear()
              if (privateMenu) privateEntry("account") else changeTab("library")
            }
            tab == "cast" -> hubAuthorized()
            tab == "library" -> list()
            else -> {
              page()
              profile(profile)
              // The logout action asks for confirmation in a panel. After the engine confirms
              // logout, the pages are reset and the account is loaded again.
              action("退出登录") {
                val sheet = panels.open("退出登录？", R.drawable.v2_lock)
                sheet.message("此设备将退出当前通行证。")
                sheet.decision("退出登录") {
                  panels.clear()
                  trail.reset()
                  loading()
                  command("logout", retry = ::account) {
                    associationRevision++
                    resetRootPages()
                    account()
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Marks the account as known and signed out, and clears busy because this can run from a
   * command's error path. The cast tab gets its entry card; the library gets a login entrance that
   * sends the user to the account tab; the account page gets the signed-out identity row.
   */
  private fun signedOut() {
    lastAccountKey = null
    authenticated = false
    accountKnown = true
    trail.reset()
    login.autoOpen = false
    busy = false
    if (tab == "cast") {
      castPage("登录后可查看账户授权的云上媒体。", showEntry = true)
      return
    }
    val library = tab == "library"
    page(title = !library)
    if (library) {
      entrance {
        login.fromLibrary()
        changeTab("account")
      }
    } else {
      profile(null)
    }
  }

  /**
   * Clears autoOpen first, so a login that fails and retries does not loop back through account.
   */
  internal fun startLogin() {
    login.autoOpen = false
    loading()
    command("login", retry = ::startLogin) {
      showBrowser("login", "登录")
    }
  }

  /**
   * Asks the engine for the current trail level and page. The reply must echo the requested page,
   * that page must fall within 1..pageCount, and it may hold at most 200 items; otherwise the
   * error page retries.
   */
  internal fun list() {
    loading()
    val request = JSONObject().put("kind", trail.kind).put("page", trail.current.page)
    trail.current.id?.let { request.put("parent", it) }
    command("list", request, ::list) { data ->
      val pageNumber = data.getInt("page")
      val pageCount = data.getInt("pageCount")
      val items = data.getJSONArray("items")
      if (pageNumber != trail.current.page || pageNumber !in 1..pageCount || items.length() > 200) {
        return@command errorPage(::list)
      }
      trail.paginate(pageNumber)
      page()
      trail.current.id?.let { label(trail.current.title, 19) }
      if (items.length() == 0) label(if (trail.kind == "lessons") "暂无视频" else "暂无文件夹", 16)
      val wide = ui.resources.configuration.screenWidthDp >= 340 &&
        ui.resources.configuration.fontScale <= 1.15f
      var pair: LinearLayout? = null
      for (i in 0 until items.length()) {
        val item = items.getJSONObject(i)
        val id = item.getString("id")
        // A single invalid id rejects the whole reply.
        if (!FolderTrail.validId(id)) return@command errorPage(::list)
        val title = item.getString("title")
        val selectedPage = trail.current
        if (trail.kind != "lessons" || item.optString("access") in setOf("preview", "full")) {
          // Each entry captures the folder page it was built on, so an entry that goes stale after
          // navigation, or fires while busy, does nothing. Lessons without preview or full access
          // get no entry.
          hits.add("私有媒体 · $title" to {
            if (active && !busy && trail.current == selectedPage) {
              if (trail.kind == "lessons") {
                play(id, title)
              } else if (trail.enter(id, title)) {
                list()
              }
            }
          })
        }
        if (trail.kind == "lessons") {
          val access = item.optString("access")
          val playable = access == "full" || access == "preview"
          val meta = listOf(
            item.optString("chapterTitle").ifBlank { null },
            when (access) {
              "full" -> "播放"
              "preview" -> "试看"
              else -> "无访问权限"
            },
            item.optInt("durationSeconds", -1).takeIf { it >= 0 }?.let { "%d:%02d".format(it / 60, it % 60) },
          ).filterNotNull().joinToString(" · ")
          action("$title\n$meta", accessEnabled = playable, icon = R.drawable.ic_local) {
            play(id, title)
          }
          continue
        }
        val meta = when (item.optString("access")) {
          "locked" -> "无访问权限"
          "preview" -> "含试看视频"
          else -> null
        }
        val open = {
          if (trail.enter(id, title)) list()
        }
        val button = makeAction(listOfNotNull(title, meta).joinToString("\n"), icon = R.drawable.ic_folder, click = open)
        // On screens at least 340dp wide with a font scale of at most 1.15, folders sit two per
        // row. Even indexes start a new row, and a lone last item gets an empty spacer so it keeps
        // half the width. Example: three items give rows [0, 1] and [2, spacer].
        if (wide) {
          if (i % 2 == 0) {
            pair = LinearLayout(ui)
            body.addView(pair, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
          }
          pair?.addView(button, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginStart = if (i % 2 == 1) dp(8) else 0
          })
          if (i == items.length() - 1 && i % 2 == 0) {
            pair?.addView(View(ui), LinearLayout.LayoutParams(0, 1, 1f))
          }
        } else {
          body.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        }
      }
      if (pageCount > 1) {
        label("第 $pageNumber / $pageCount 页", 14)
        if (pageNumber > 1) action("上一页") {
          trail.paginate(pageNumber - 1)
          list()
        }
        if (pageNumber < pageCount) action("下一页") {
          trail.paginate(pageNumber + 1)
          list()
        }
      }
    }
  }

  /**
   * Needs the current folder id as the course, so nothing happens at the trail root. A failed play
   * retries by re-listing.
   */
  private fun play(id: String, title: String) {
    val courseId = trail.current.id ?: return
    loading()
    command("play", JSONObject().put("lessonId", id).put("courseId", courseId), ::list) {
      showBrowser("play", title)
    }
  }

  /**
   * The browser takes the weight the directory scroll had. Login runs without the title bar; play
   * shows its title in the bar.
   */
  private fun showBrowser(kind: String, title: String) {
    embedded = kind
    busy = false
    scroll.visibility = View.GONE
    browser.layoutParams = (browser.layoutParams as LinearLayout.LayoutParams).apply {
      height = 0
      weight = 1f
    }
    browser.visibility = View.VISIBLE
    layoutChanged()
    if (kind == "login") {
      bar.visibility = View.GONE
      return
    }
    bar.visibility = View.VISIBLE
    bar.removeAllViews()
    bar.gravity = Gravity.CENTER_VERTICAL
    bar.setPadding(dp(12), dp(4), dp(12), dp(4))
    bar.addView(TextView(ui).also {
      it.text = title
      it.textSize = 17f
      it.maxLines = 2
      it.setTextColor(colorValue(R.color.ink))
    })
  }

  /**
   * Leaves browser mode. The browser is collapsed to 1px with no weight, and layoutChanged fires
   * only if a layer was actually showing. With clear set, the page details and the search entries
   * go together, so no stale hit remains.
   */
  private fun page(title: Boolean = true, clear: Boolean = true) {
    val wasEmbedded = embeddedVisible
    embedded = ""
    navigatingBack = false
    if (wasEmbedded) layoutChanged()
    root.visibility = View.VISIBLE
    browser.visibility = View.INVISIBLE
    browser.layoutParams = (browser.layoutParams as LinearLayout.LayoutParams).apply {
      height = 1
      weight = 0f
    }
    bar.visibility = View.GONE
    scroll.visibility = View.VISIBLE
    if (clear) {
      body.removeAllViews()
      hits.clear()
    }
    // Only the directory scrolls back to the top, since cast and account positions are saved and
    // restored.
    if (activePage === directory) scroll.scrollTo(0, 0)
    if (title && tab == "library") {
      style.intro(body, "PRIVATE DIRECTORY", "攀登者云盘")
      label("私有万能的播放云盘", 15)
    }
  }

  /**
   * The library's signed-out hero: a scenery image under a left-to-right gradient, with the title,
   * subtitle and login button anchored at the bottom.
   */
  private fun entrance(loginAction: () -> Unit) {
    body.addView(FrameLayout(ui).apply {
      background = panel()
      clipToOutline = true
      minimumHeight = dp(204)
      val scenery = ImageView(ui).apply {
        setImageResource(R.drawable.pdz_mountain_hero)
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }
      addView(scenery, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      addView(View(ui).apply {
        background = GradientDrawable(
          GradientDrawable.Orientation.LEFT_RIGHT,
          intArrayOf(0xdc090a0c.toInt(), 0x96090a0c.toInt(), 0x10090a0c),
        )
      }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      addView(LinearLayout(ui).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(36), dp(20), dp(22))
        addView(TextView(ui).apply {
          text = "攀登者云盘"
          textSize = 27f
          typeface = Typeface.DEFAULT_BOLD
          setTextColor(colorValue(R.color.ink))
        })
        addView(TextView(ui).apply {
          text = "私有万能的播放云盘"
          textSize = 16f
          setTextColor(0xffe5e1db.toInt())
          setPadding(0, dp(4), 0, dp(16))
        })
        addView(
          goldButton(onLogin = loginAction),
          LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT),
        )
      }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
  }

  private fun goldButton(label: String = "登录", onLogin: () -> Unit) = Button(ui).apply {
    text = label
    textSize = 16f
    isAllCaps = false
    minHeight = dp(48)
    minWidth = dp(96)
    setTextColor(colorValue(R.color.canvas))
    background = RippleDrawable(
      ColorStateList.valueOf(0x33888888),
      GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xfff2d89e.toInt(), colorValue(R.color.gold)),
      ).apply { cornerRadius = dp(12).toFloat() },
      null,
    )
    // Clicks are ignored while a request is pending.
    setOnClickListener { if (!busy) onLogin() }
  }

  private fun panel() = GradientDrawable(
    GradientDrawable.Orientation.TL_BR,
    intArrayOf(0xff232226.toInt(), colorValue(R.color.panel)),
  ).apply {
    cornerRadius = dp(16).toFloat()
    setStroke(dp(1), 0xff393739.toInt())
  }

  /**
   * Used for both loading and signed-out states. It drops the cached profile so the next profile
   * call reloads the avatar, and it disables the hero button until profile enables it.
   */
  private fun accountStatus(message: String) {
    avatars.clear()
    displayedProfile = null
    identityPhoto.setImageResource(R.drawable.registered_mark)
    identityName.text = message
    identityNumber.visibility = View.GONE
    accountAction.text = "通行证登录"
    accountAction.contentDescription = "攀登者通行证登录"
    accountAction.isEnabled = false
  }

  private fun profile(profile: PublicProfile?) {
    val displayed = displayedProfile
    if (profile == null) {
      accountStatus("未登录攀登者通行证")
    } else {
      // The avatar is reloaded only when the public id, nickname or avatar differs from the
      // displayed profile, so redrawing the same account keeps the current image.
      if (
        displayed == null ||
        displayed.publicId != profile.publicId ||
        displayed.nickname != profile.nickname ||
        displayed.avatar != profile.avatar
      ) {
        avatars.show(identityPhoto, profile)
        displayedProfile = profile
      }
      identityName.text = profile.nickname
      identityNumber.visibility = if (profile.publicId == null) View.GONE else View.VISIBLE
      identityNumber.text = profile.publicId?.let { "攀登者通行证  $it" }
      accountAction.text = "私有媒体"
      accountAction.contentDescription = "打开私有媒体"
    }
    accountAction.isEnabled = true
  }

  /**
   * Dividers go between rows only. The first row opens private media through privateFromAccount;
   * every other row passes its title to menu.
   */
  private fun accountMenu(parent: LinearLayout) {
    val menuPanel = LinearLayout(ui).apply {
      orientation = LinearLayout.VERTICAL
      background = panel()
      clipToOutline = true
    }
    listOf(
      "私有媒体" to R.drawable.v2_lock,
      "我的收藏" to R.drawable.v2_heart,
      "设备与安全" to R.drawable.v2_device,
      "播放与隐私" to R.drawable.v2_sliders,
      "协议与关于" to R.drawable.v2_info,
    ).forEachIndexed { index, (title, iconId) ->
      if (index > 0) {
        menuPanel.addView(View(ui).apply { setBackgroundColor(0xff303136.toInt()) }, MATCH_PARENT, dp(1))
      }
      menuPanel.addView(LinearLayout(ui).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(47)
        setPadding(dp(14), dp(6), dp(14), dp(6))
        isFocusable = true
        contentDescription = title
        foreground = RippleDrawable(ColorStateList.valueOf(0x40888888), null, null)
        setOnClickListener { if (title == "私有媒体") privateFromAccount() else menu(title) }
        addView(ImageView(ui).apply { setImageDrawable(style.icon(iconId)) }, dp(19), dp(19))
        addView(style.text(title, 15).apply { setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(style.text("›", 18, style.muted))
      })
    }
    parent.addView(menuPanel, style.row(10))
  }

  private fun castPage(status: String, showEntry: Boolean = false) {
    page(title = false)
    paintCast(status, showEntry)
  }

  /**
   * With showEntry, a tappable card resets the trail and opens private media for the current tab,
   * and the status text appears as its subtitle; otherwise a non-empty status is shown as a plain
   * label.
   */
  private fun paintCast(status: String, showEntry: Boolean) {
    if (showEntry) {
      body.addView(LinearLayout(ui).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(70)
        background = style.ripple(style.panel(14))
        setPadding(dp(14), dp(10), dp(14), dp(10))
        contentDescription = "打开私有媒体"
        isFocusable = true
        setOnClickListener {
          trail.reset()
          privateEntry(tab)
        }
        addView(ImageView(ui).apply { setImageDrawable(style.icon(R.drawable.ic_folder)) }, dp(25), dp(25))
        addView(LinearLayout(ui).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(dp(12), 0, dp(6), 0)
          addView(style.text("私有媒体", 15, style.ink, true))
          addView(style.text(status, 12, style.muted))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(style.text("›", 22, style.gold))
      }, style.row(4))
      return
    }
    if (status.isNotEmpty()) label(status, 14)
  }

  /**
   * Considers at most the first four items from page 1; invalid ids are skipped, so fewer cards
   * may appear. castPage runs before the grid and the search entries are added, because its page
   * call clears both.
   */
  private fun hubAuthorized() {
    val request = JSONObject().put("kind", "communities").put("page", 1)
    command("list", request, ::account) { data ->
      val communities = data.getJSONArray("items")
      val cards = ArrayList<ProductViews.MediaCard>()
      for (index in 0 until minOf(4, communities.length())) {
        val item = communities.getJSONObject(index)
        val id = item.getString("id")
        if (!FolderTrail.validId(id)) continue
        val title = item.getString("title")
        cards += ProductViews.MediaCard(title, "文件夹", R.drawable.ic_folder) {
          // Each card opens its folder directly, starting from a fresh trail.
          trail.reset()
          trail.enter(id, title)
          privateEntry(tab)
        }
      }
      castPage(if (cards.isEmpty()) "暂无获授权的云上媒体" else "", cards.isEmpty())
      style.mediaGrid(body, cards)
      cards.forEach { hits.add("云上媒体 · ${it.title}" to it.open) }
    }
  }

  /**
   * Only terms and privacy are accepted, and only on the account tab. Closing the panel forgets
   * the code and, when connected, drops any pending reply and reloads the account.
   */
  fun legal(code: String) {
    if (code !in setOf("terms", "privacy") || tab != "account") return
    legalCode = code
    val title = if (code == "terms") "用户服务协议" else "隐私政策"
    legalPanel = panels.open(title) {
      legalCode = null
      legalPanel = null
      if (active && connected) {
        engine.cancelReply()
        account()
      }
    }
    readLegal(code)
  }

  /**
   * When disconnected, the panel shows the loading status and the connection is reopened; the
   * "ready" event then calls this again with the stored code.
   */
  private fun readLegal(code: String) {
    val activePanel = legalPanel ?: return
    activePanel.subtitle("")
    activePanel.status("正在读取当前版本…")
    if (!active || !connected) return reopen()
    engine.cancelReply()
    engine.request("legal", JSONObject().put("code", code)) { data ->
      if (!active || legalPanel !== activePanel || legalCode != code) return@request
      val text = data.opt("plainText") as? String
      val version = data.opt("version") as? String
      // Control characters other than tab and line breaks make the text invalid.
      if (
        data.opt("ok") != true ||
        data.opt("code") != code ||
        version.isNullOrBlank() ||
        version.length > 80 ||
        text.isNullOrBlank() ||
        text.length > 200_000 ||
        text.any { it.code < 32 && it !in "\t\r\n" || it.code == 127 }
      ) {
        return@request legalError(activePanel, code)
      }
      activePanel.subtitle("版本  $version")
      activePanel.status(text)
    }
  }

  private fun legalError(activePanel: Panels.Panel, code: String) {
    activePanel.status("未能读取当前版本，请检查网络。")
    activePanel.action("重试", true) { readLegal(code) }
  }

  /**
   * The library page is cleared and shows loading text. Other tabs keep their content and only
   * leave browser mode, so the fixed headers stay visible.
   */
  private fun loading() {
    busy = true
    if (tab == "library") {
      page()
      label("正在加载…", 16)
    } else {
      page(title = false, clear = false)
    }
  }

  /**
   * On the account tab, the account is marked unknown, so the hero button stays disabled until a
   * reload succeeds.
   */
  private fun errorPage(retry: () -> Unit, message: String = "加载失败，请检查网络后重试。") {
    busy = false
    if (tab == "cast") {
      castPage(message)
    } else {
      page()
      if (tab == "account") {
        accountKnown = false
        accountStatus("账号暂不可用")
      }
      label(message, 16)
    }
    action("重试", primary = true, click = retry)
  }

  /**
   * Clearing active first means repeated errors and late replies are ignored. Once the engine
   * closes, a failed close goes to failed. If root was detached or the screen was reopened
   * meanwhile, nothing is drawn; otherwise an error page retries through reopen, and an open legal
   * panel gets its own retry.
   */
  internal fun connectionError() {
    if (!active) return
    active = false
    connected = false
    engine.close { result ->
      when {
        result == CloseResult.Failed -> failed()
        root.parent != host || active -> Unit
        else -> {
          errorPage(reopen)
          legalPanel?.let { panel -> legalCode?.let { code -> legalError(panel, code) } }
        }
      }
    }
  }

  /**
   * Rounds to the nearest pixel: at density 2.625, dp(13) is 34.125, which rounds to 34.
   */
  private fun dp(value: Int) = (value * ui.resources.displayMetrics.density).roundToInt()
  private fun colorValue(id: Int) = ui.getColor(id)

  /**
   * Sizes from 17 up use the ink color and sizes from 19 up are also bold; smaller sizes are
   * muted.
   */
  private fun label(text: String, size: Int) {
    body.addView(TextView(ui).apply {
      this.text = text
      textSize = size.toFloat()
      setTextColor(colorValue(if (size >= 17) R.color.ink else R.color.muted))
      if (size >= 19) typeface = Typeface.DEFAULT_BOLD
      setPadding(0, dp(6), 0, dp(8))
    })
  }

  private fun action(
    title: String,
    primary: Boolean = false,
    accessEnabled: Boolean = true,
    icon: Int? = null,
    click: () -> Unit,
  ) {
    body.addView(
      makeAction(title, primary, accessEnabled, icon, click),
      LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) },
    )
  }

  /**
   * Disabled buttons get muted text and a muted icon tint. The drawable is mutated before tinting,
   * so the tint does not spill onto other uses of the same resource. Clicks are ignored while
   * busy.
   */
  private fun makeAction(
    title: String,
    primary: Boolean = false,
    accessEnabled: Boolean = true,
    icon: Int? = null,
    click: () -> Unit,
  ) = Button(ui).apply {
    text = title
    isAllCaps = false
    gravity = Gravity.START or Gravity.CENTER_VERTICAL
    isEnabled = accessEnabled
    textSize = 16f
    minHeight = dp(48)
    setPadding(dp(14), dp(8), dp(14), dp(8))
    background = RippleDrawable(
      ColorStateList.valueOf(0x50888888),
      GradientDrawable().apply {
        setColor(colorValue(if (primary) R.color.gold else R.color.panel))
        cornerRadius = dp(12).toFloat()
        setStroke(dp(1), 0xff393739.toInt())
      },
      null,
    )
    setTextColor(colorValue(if (primary) R.color.canvas else if (accessEnabled) R.color.ink else R.color.muted))
    if (icon != null) {
      val drawable = ui.getDrawable(icon)?.mutate()
      drawable?.setTint(colorValue(if (accessEnabled) R.color.gold else R.color.muted))
      setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
      compoundDrawablePadding = dp(12)
    }
    setOnClickListener { if (!busy) click() }
  }
}
