/*
 * Hosts a full-screen WebView where the user signs in to QQ or NetEase music, and detects success
 * by reading cookies for a fixed list of per-platform domains from CookieManager. The same check,
 * captureIfLoggedIn, runs after each page load, from the URL-loading hook, and from a main-thread
 * poll started in onCreate. Whichever path reaches finishWith first sets finished, cancels every
 * pending handler callback and reports once through AuroraLoginPlugin.notifyLoginResult; later
 * calls return early. For QQ, the redirect page is explicitly reloaded with the desktop UA at most
 * once, gated by uaSwitched. onDestroy reports a closed window only if nothing was reported yet.
 */
package cn.dordalor.music

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * 内置登录窗口：应用内全屏 [WebView]，用户在其中完成扫码/授权。
 *
 * 登录态以 Cookie 形式落在 [CookieManager]，故主动探测目标域名 Cookie，
 * 命中关键字段即登录成功并通过 [AuroraLoginPlugin.notifyLoginResult] 回传。
 *
 * QQ 授权重定向链上的 wx_redirect 页需以桌面 UA（[UA_DESKTOP]）显式 load；
 * 该切换只做一次（由 [uaSwitched] 控制），避免重复加载循环。
 *
 * 另有 [pollCookies] 每 [POLL_INTERVAL] 探测一次 cookie，命中即回传，
 * 超过 [TIMEOUT_MS] 仍未命中则以超时结束。
 */
class LoginWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * The poll, the timeout guard and the settle check are all posted here, so they run on the UI
     * thread with the WebView callbacks, and removeCallbacksAndMessages(null) cancels all of them
     * at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var platform: String = "qq"
    /**
     * Set only by finishWith; every capture, poll and timeout path checks it, so at most one
     * result is reported.
     */
    private var finished = false
    private var uaSwitched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        platform = intent.getStringExtra(EXTRA_PLATFORM) ?: PLATFORM_QQ
        // 起始页：QQ 用授权页，网易用登录页。
        val startUrl = intent.getStringExtra(EXTRA_URL) ?: when (platform) {
            // Without EXTRA_URL, any platform value other than netease is rewritten to qq; with a
            // URL supplied the value is kept as given, while probeUrls and the login check still
            // treat every non-netease value like qq.
            PLATFORM_NETEASE -> NETEASE_START_URL
            else -> QQ_START_URL.also { platform = PLATFORM_QQ }
        }

        // 直接新建全屏 WebView 作为内容视图。
        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // 登录页只需 JS + DOM 存储 + Cookie，关闭文件 / 内容 / 密码相关通道。
            @Suppress("DEPRECATION")
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            savePassword = false
            userAgentString = UA_DESKTOP
        }
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Cookies set from other domains along the redirect chain are stored as well, in the same
        // store that captureIfLoggedIn reads.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // A URL with no scheme is left to the WebView to load.
                val scheme = uri.scheme ?: return false
                if (scheme != "http" && scheme != "https") {
                    if (platform == PLATFORM_NETEASE) {
                        // 网易非标 scheme 不交给 WebView 加载，只补一次 cookie 捕获。
                        handler.post { captureIfLoggedIn() }
                        return true
                    }
                    // QQ 授权回跳：带 code 时切桌面 UA，交给 wx_redirect 页换取登录态。
                    val code = runCatching { uri.getQueryParameter("code") }.getOrNull()
                    if (!code.isNullOrBlank() && !uaSwitched) {
                        uaSwitched = true
                        view.settings.userAgentString = UA_DESKTOP
                        // With code "abc" this loads QQ_REDIRECT +
                        // "https%3A%2F%2Fy.qq.com%2F&code=abc", since Uri.encode escapes ':' and
                        // '/'.
                        view.loadUrl(QQ_REDIRECT + Uri.encode("https://y.qq.com/") + "&code=" + code)
                        return true
                    }
                    // 未立即捕获到登录态时，等待 cookie 落定后再判定一次。
                    if (!captureIfLoggedIn()) {
                        // If nothing has finished within 10 s and a second check also misses, the
                        // flow ends as a failure.
                        handler.postDelayed({
                            if (!finished && !captureIfLoggedIn()) {
                                finishWith(null, error = "授权已完成，但未捕获到登录态")
                            }
                        }, COOKIE_SETTLE_MS)
                    }
                    // Non-http(s) URLs are never loaded by the WebView.
                    return true
                }

                // QQ wx_redirect 页：首次命中时切桌面 UA 并显式 load，
                // 之后正常放行（uaSwitched 防止重载循环）。
                val url = uri.toString()
                // Only the first wx_redirect URL is intercepted; after uaSwitched is set, later
                // ones load normally.
                if (!uaSwitched && url.contains("wx_redirect")) {
                    uaSwitched = true
                    view.settings.userAgentString = UA_DESKTOP
                    view.loadUrl(url)
                    return true
                }

                // 一般页跳转时探测一次 cookie；不含 code= 的 wx_redirect 页不探测。
                if (!url.contains("wx_redirect") || url.contains("code=")) {
                    // Posted rather than run inline, so the check runs after this callback has
                    // returned.
                    handler.post { captureIfLoggedIn() }
                }
                return false
            }

            override fun onPageFinished(view: WebView, finishedUrl: String) {
                // Every completed page load triggers a check, whatever the URL.
                captureIfLoggedIn()
            }
        }

        webView.loadUrl(startUrl)
        // 启动轮询，到 finished 自然停
        handler.post(pollCookies)
        // Ends the flow after 10 × 60,000 = 600,000 ms if no other path has finished it.
        handler.postDelayed(timeoutGuard, TIMEOUT_MS)
    }

    // ===================== Cookie 探测捕获 =====================

    /** 每次探测一次 cookie，命中即停，否则继续调度 */
    private val pollCookies = object : Runnable {
        override fun run() {
            if (finished) return
            if (captureIfLoggedIn()) return  // 命中即停
            // Reschedules itself until finished or a hit, about 857 polls over the 600,000 ms
            // timeout.
            handler.postDelayed(this, POLL_INTERVAL)
        }
    }

    /** 该平台需探测 Cookie 的域名列表 */
    private fun probeUrls(): Array<String> = when (platform) {
        PLATFORM_NETEASE -> NETEASE_PROBE_URLS
        else -> QQ_PROBE_URLS
    }

    /**
     * 探测目标域名 Cookie，命中关键字段即完成登录并回传。
     * @return true 表示已命中并结束登录流程
     */
    private fun captureIfLoggedIn(): Boolean {
        if (finished) return true
        val cookieManager = CookieManager.getInstance()
        // A failing flush is ignored, so the cookie read still happens.
        runCatching { cookieManager.flush() }
        // 对各探测域名分别 getCookie，合并去重 key=value 后判定。
        val cookieString = probeUrls()
            .mapNotNull { runCatching { cookieManager.getCookie(it) }.getOrNull() }
            .filter { it.isNotBlank() }
            .flatMap { it.split("; ") }
            .distinct()
            .joinToString("; ")
        // Cookie strings from all domains are split on "; " and de-duplicated, e.g. "a=1; uin=o12"
        // plus "a=1; qm_keyst=x" gives "a=1; uin=o12; qm_keyst=x". QQ_UIN matches "uin=" only at
        // the start or after ";", so "p_uin=o12" does not count.
        val loggedIn = when (platform) {
            // 网易：MUSIC_U 是登录关键 Cookie
            PLATFORM_NETEASE -> cookieString.contains("MUSIC_U=")
            // QQ：需同时存在 qm_keyst 与 uin
            else -> cookieString.contains("qm_keyst=") && QQ_UIN.containsMatchIn(cookieString)
        }
        if (!loggedIn) return false

        finishWith(cookieString)
        return true
    }

    /**
     * 回传登录结果并结束 Activity。
     * - cookie 非空：登录成功，回传 cookie
     * - cookie 空 + error：登录失败/超时，把原因带回前端
     */
    private fun finishWith(cookie: String?, error: String? = null) {
        // Returning early here makes repeated calls harmless.
        if (finished) return
        finished = true
        // Cancels the poll, the timeout guard and any pending settle check.
        handler.removeCallbacksAndMessages(null)
        // A blank cookie is reported as a failure, with the given error or the default close
        // message.
        if (!cookie.isNullOrBlank()) {
            AuroraLoginPlugin.notifyLoginResult(platform, true, "登录成功", cookie)
        } else {
            AuroraLoginPlugin.notifyLoginResult(platform, false, error ?: "登录窗口已关闭", "")
        }
        // finish leads to onDestroy, which sees finished already set and does not report again.
        finish()
    }

    private val timeoutGuard = Runnable {
        if (!finished) finishWith(null, error = "登录超时，请重试")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView history; only at its start does it close the window as a
        // failure.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWith(null, error = "登录窗口已关闭")
        }
    }

    override fun onDestroy() {
        // Covers destruction by any path that did not go through finishWith.
        if (!finished) {
            AuroraLoginPlugin.notifyLoginResult(platform, false, "登录窗口已关闭", "")
        }
        handler.removeCallbacksAndMessages(null)
        // Pending callbacks are removed before the WebView is destroyed, so none of them can reach
        // it afterward.
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys that onCreate reads.
         */
        private const val EXTRA_PLATFORM = "platform"
        private const val EXTRA_URL = "url"

        private const val POLL_INTERVAL = 700L       // cookie 轮询间隔
        private const val TIMEOUT_MS = 10 * 60_000L  // 登录最长等待时间
        private const val COOKIE_SETTLE_MS = 10_000L // 授权回跳后等待 cookie 落定的时间
        // 桌面 Chrome UA，用于 QQ 的 wx_redirect 页。
        private const val UA_DESKTOP =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"

        // ── QQ ──
        private const val QQ_START_URL =
            "https://graph.qq.com/oauth2.0/authorize?which=Login&response_type=code&client_id=QQ_CLIENT_ID_PLACEHOLDER&" +
                "state=aurora&redirect_uri=https%3A%2F%2Fy.qq.com%2Fportal%2Fwx_redirect.html%3Flogin_type%3D1%26surl%3Dhttps%3A%2F%2Fy.qq.com%2F"
        // QQ 授权回调页前缀，后接 surl 与 code
        private const val QQ_REDIRECT = "https://y.qq.com/portal/wx_redirect.html?login_type=1&surl="
        // QQ 探测域名
        private val QQ_PROBE_URLS = arrayOf(
            "https://y.qq.com/",
            "https://c.y.qq.com/",
            "https://i.y.qq.com/",
            "https://u6.y.qq.com/",
            "https://qq.com/",
        )
        // uin Cookie（可带 o 前缀）
        private val QQ_UIN = Regex("(?:^|;\\s*)uin=o?\\d+")

        // ── 网易云 ──
        private const val NETEASE_START_URL = "https://music.163.com/#/login"
        // 网易探测域名列表
        private val NETEASE_PROBE_URLS = arrayOf(
            "https://music.163.com/",
            "https://interface.music.163.com/",
            "https://m.music.163.com/",
            "https://163.com/",
        )

        // ── 通用 ──
        private const val PLATFORM_QQ = "qq"
        /**
         * Compared with the platform extra; any other value takes the QQ branches.
         */
        private const val PLATFORM_NETEASE = "netease"
    }
}
