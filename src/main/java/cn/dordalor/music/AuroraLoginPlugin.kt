/*
 * Drives account login against the QQ and NetEase Cloud Music web endpoints from a Capacitor
 * plugin, using one shared OkHttp client. Each plugin method checks its call arguments, builds a
 * request and enqueues it, passing the PluginCall (and usually the plugin) to a callback class
 * that receives the response on an OkHttp thread. NetEase request bodies pass through wapiBody:
 * two AES layers and an RSA-wrapped random key, sent as the form fields params and encSecKey. QR
 * polling depends on state from an earlier step, since pollQQ and pollNetease refuse to run while
 * qqQrsig or neteaseUnikey is empty. WebView logins report back through the companion's instance,
 * which is set in load().
 */
package cn.dordalor.music

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import android.content.Intent
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Capacitor 原生登录桥 `AuroraLogin`：用 OkHttp 直接请求网易云与 QQ 的登录接口
 * （扫码、短信验证码、密码、注册），登录结果经 `notifyLoginResult` 回推给前端。
 */
@CapacitorPlugin(name = "AuroraLogin")
class AuroraLoginPlugin : Plugin() {

    /**
     * Everything here is static, so notifyLoginResult can be called without a plugin reference,
     * for example from an Activity.
     */
    companion object {
        /**
         * Sent as the User-Agent on every NetEase request; UA_QQ plays the same role for the QQ
         * requests.
         */
        private const val UA_PC =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        internal const val UA_QQ =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) QQMusic/20.0"

        internal const val QQ_QR_TTL = 170L
        internal const val NETEASE_QR_TTL = 240L

        /**
         * WeAPI 预置密钥：先用它对请求体做第一层 AES，再用随机密钥做第二层 AES。
         */
        private const val WAPI_PRESET_KEY = "0CoJUm6Qyw8W8jud"
        /**
         * The IV is the UTF-8 bytes of this 16-character string, which is one AES block; both AES
         * layers in wapiBody use the same IV.
         */
        private const val WAPI_IV = "0102030405060708"
        /**
         * Sixty-two ASCII letters and digits that wapiBody picks from; since each is one UTF-8
         * byte, a 16-character random key is exactly 16 bytes, a valid AES-128 key.
         */
        private const val WAPI_B62 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        /**
         * PEM text; pubKeyBody strips the armour lines and newlines so that only the Base64 body
         * reaches X509EncodedKeySpec.
         */
        private const val WAPI_PUB_KEY =
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDgtQn2JZ34ZC28NWYpAUd98iZ37BUrX/aKzmFbt7clFSs6sXqHauqKWqdtLkF2KexO40H1YTX8z2lSgBBOAxLsvaklV8k4cBFK9snQXE9/DDaFt6Rr7iVZMldczhC0JNgTz+SHXT6CBHuX3e9SdB1Ua44oncaTWz7OBGLbCiK45wIDAQAB\n" +
                    "-----END PUBLIC KEY-----"

        // 单例实例，供 WebView 登录成功后的结果回推（[LoginWebViewActivity] 等）使用。
        // 在插件 load 阶段置位。
        @Volatile
        var instance: AuroraLoginPlugin? = null

        /** 供 WebView 回推登录凭证（platform；ok；message；cookie）。 */
        fun notifyLoginResult(platform: String, ok: Boolean, message: String, cookie: String) {
            // Builds the payload for the "loginResult" event that the JS side listens for.
            val ret = JSObject()
            ret.put("platform", platform)
            ret.put("ok", ok)
            ret.put("message", message)
            ret.put("cookie", cookie)
            // If no plugin has loaded yet, instance is null and the event is silently dropped.
            instance?.notifyListeners("loginResult", ret)
        }
    }

    /**
     * One client is shared by every request in this plugin. Responses arrive on OkHttp threads
     * through the callbacks. Redirects are not followed: the QQ steps read Set-Cookie and Location
     * from the redirect replies themselves.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Per-session QR state that both poll methods read; an empty value means there is no active
     * session, so polling is rejected.
     */
    internal var qqQrsig: String = ""
    internal var neteaseUnikey: String = ""

    /**
     * Publishing this instance lets notifyLoginResult reach the listeners; calls made before
     * load() are lost.
     */
    override fun load() {
        instance = this
    }

    @PluginMethod
    fun startQQ(call: PluginCall) {
        try {
            // The random t value makes each QR-image URL unique, so every start fetches a fresh
            // image.
            val url = "https://ssl.ptlogin2.qq.com/ptqrshow?appid=716027609&e=2&l=M" +
                "&s=3&d=100&v=4&t=" + Math.random() + "&daid=383&pt_3rd_aid=100497308"
            val request = Request.Builder()
                .url(url)
                .header("Referer", "https://xui.ptlogin2.qq.com/")
                .header("User-Agent", UA_QQ)
                .get()
                .build()
            // Only errors raised while building the request land in the catch below; the response,
            // including network failures, goes to StartQQCallback.
            client.newCall(request).enqueue(StartQQCallback(call, this))
        } catch (e: Exception) {
            call.reject("启动 QQ 登录失败：" + e.message)
        }
    }

    @PluginMethod
    fun pollQQ(call: PluginCall) {
        // Guards against polling before a QR session exists, because both ptqrtoken and the qrsig
        // cookie come from qqQrsig.
        if (qqQrsig.isEmpty()) {
            call.reject("会话已失效")
            return
        }
        try {
            // ptqrtoken is hash33 of the same qrsig that is sent as a cookie, so the two always
            // come from one session; the action field carries the current time in milliseconds.
            val params = "u1=" + urlEncode("https://graph.qq.com/oauth2.0/login_jump") +
                "&ptqrtoken=" + hash33(qqQrsig) +
                "&ptredirect=0&h=1&t=1&g=1&from_ui=1&ptlang=2052" +
                "&action=0-0-" + System.currentTimeMillis() +
                "&js_ver=20102616&js_type=1&pt_uistyle=40" +
                "&aid=716027609&daid=383&pt_3rd_aid=100497308&has_onekey=1"
            val request = Request.Builder()
                .url("https://ssl.ptlogin2.qq.com/ptqrlogin?" + params)
                .header("Referer", "https://xui.ptlogin2.qq.com/")
                .header("User-Agent", UA_QQ)
                .header("Cookie", "qrsig=" + qqQrsig)
                .get()
                .build()
            client.newCall(request).enqueue(PollQQCallback(call, this))
        } catch (e: Exception) {
            call.reject("查询 QQ 登录状态失败：" + e.message)
        }
    }

    internal fun authorizeQQ(call: PluginCall, uin: String, sigx: String) {
        // uin and sigx are concatenated without urlEncode, so callers must pass values that are
        // already URL-safe.
        val params = "uin=" + uin +
            "&pttype=1&service=ptqrlogin&nodirect=0&ptsigx=" + sigx +
            "&s_url=" + urlEncode("https://graph.qq.com/oauth2.0/login_jump") +
            "&ptlang=2052&ptredirect=100&aid=716027609&daid=383" +
            "&j_later=0&low_login_hour=0&regmaster=0&pt_login_type=3" +
            "&pt_aid=0&pt_aaid=16&pt_light=0&pt_3rd_aid=100497308"
        val request = Request.Builder()
            .url("https://ssl.ptlogin2.graph.qq.com/check_sig?" + params)
            .header("Referer", "https://xui.ptlogin2.qq.com/")
            .header("User-Agent", UA_QQ)
            .get()
            .build()
        client.newCall(request).enqueue(AuthorizeQQCallback(call, this))
    }

    internal fun exchangeMusicCredential(call: PluginCall, code: String) {
        // code is inserted into the JSON string literal as given, so it must not contain quotes or
        // backslashes.
        val payload = "{\"req\":{\"module\":\"QQConnectLogin.LoginServer\"," +
            "\"method\":\"QQLogin\",\"param\":{\"code\":\"" + code + "\"}}," +
            "\"comm\":{\"tmeLoginType\":2,\"ct\":24,\"cv\":0,\"format\":\"json\"}}"
        val request = Request.Builder()
            .url("https://u.y.qq.com/cgi-bin/musicu.fcg")
            .header("Content-Type", "application/json")
            .header("Referer", "https://y.qq.com/")
            .header("User-Agent", UA_QQ)
            .post(payload.toRequestBody())
            .build()
        client.newCall(request).enqueue(ExchangeMusicCredentialCallback(call, this))
    }

    @PluginMethod
    fun startNetease(call: PluginCall) {
        try {
            // wapiBody always returns both "params" and "encSecKey", so the !! lookups in this and
            // the other NetEase methods cannot throw.
            val encryptedBody = wapiBody(mapOf("type" to 1))
            // urlEncode turns Base64's '+', '/' and '=' into percent escapes, so the form body
            // decodes back to the exact ciphertext.
            val body = "params=${urlEncode(encryptedBody["params"]!!)}" +
                "&encSecKey=${urlEncode(encryptedBody["encSecKey"]!!)}"
            val request = Request.Builder()
                .url("https://music.163.com/weapi/login/qrcode/unikey")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "https://music.163.com/")
                .header("User-Agent", UA_PC)
                .post(body.toRequestBody())
                .build()
            client.newCall(request).enqueue(StartNeteaseCallback(call, this))
        } catch (e: Exception) {
            call.reject("启动网易云登录失败：" + e.message)
        }
    }

    @PluginMethod
    fun pollNetease(call: PluginCall) {
        if (neteaseUnikey.isEmpty()) {
            call.reject("会话已失效")
            return
        }
        try {
            // The timestamp is a Long, so buildJson writes it unquoted, e.g.
            // {"key":"…","timestamp":1700000000000,"type":1}.
            val encryptedBody = wapiBody(
                mapOf("key" to neteaseUnikey, "timestamp" to System.currentTimeMillis(), "type" to 1),
            )
            val body = "params=${urlEncode(encryptedBody["params"]!!)}" +
                "&encSecKey=${urlEncode(encryptedBody["encSecKey"]!!)}"
            val request = Request.Builder()
                .url("https://music.163.com/weapi/login/qrcode/client/login")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "https://music.163.com/")
                .header("User-Agent", UA_PC)
                .post(body.toRequestBody())
                .build()
            client.newCall(request).enqueue(PollNeteaseCallback(call, this))
        } catch (e: Exception) {
            call.reject("查询网易云登录状态失败：" + e.message)
        }
    }

    @PluginMethod
    fun sendSmsCaptcha(call: PluginCall) {
        val phone = call.getString("phone")
        if (phone.isNullOrEmpty()) {
            call.reject("phone is required")
            return
        }
        try {
            // ctcode is fixed to the number 86, whereas captcha is sent as an empty string.
            val encryptedBody = wapiBody(mapOf("cellphone" to phone, "ctcode" to 86, "captcha" to ""))
            val body = "params=${urlEncode(encryptedBody["params"]!!)}" +
                "&encSecKey=${urlEncode(encryptedBody["encSecKey"]!!)}"
            val request = Request.Builder()
                .url("https://music.163.com/weapi/sms/captcha/sent?csrf_token=")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "https://music.163.com/")
                .header("User-Agent", UA_PC)
                .post(body.toRequestBody())
                .build()
            client.newCall(request).enqueue(SmsCaptchaCallback(call))
        } catch (e: Exception) {
            call.reject("发送验证码失败：" + e.message)
        }
    }

    @PluginMethod
    fun cellphoneLogin(call: PluginCall) {
        val phone = call.getString("phone")
        if (phone.isNullOrEmpty()) {
            call.reject("phone is required")
            return
        }
        val captcha = call.getString("captcha")
        val password = call.getString("password")
        val countrycode = call.getString("countrycode") ?: "86"
        // Both empty is rejected, but both present is allowed; in that case both fields are sent
        // and the captcha endpoint is chosen below.
        if (captcha.isNullOrEmpty() && password.isNullOrEmpty()) {
            call.reject("captcha 或 password 必须提供一个")
            return
        }
        try {
            // linkedMapOf keeps insertion order, so the JSON fields appear in this order, with
            // rememberLogin as the quoted string "true" rather than a boolean.
            val data: MutableMap<String, Any> = linkedMapOf("phone" to phone, "countrycode" to countrycode, "rememberLogin" to "true")
            if (!captcha.isNullOrEmpty()) data["captcha"] = captcha
            // Only the MD5 hex digest is sent, never the plain password.
            if (!password.isNullOrEmpty()) data["password"] = md5Hex(password)
            val encryptedBody = wapiBody(data)
            val body = "params=${urlEncode(encryptedBody["params"]!!)}" +
                "&encSecKey=${urlEncode(encryptedBody["encSecKey"]!!)}"
            // For example, captcha "1234" with any password posts to /weapi/w/login/cellphone,
            // while a password alone posts to /weapi/login/cellphone.
            val path = if (!captcha.isNullOrEmpty()) "/weapi/w/login/cellphone" else "/weapi/login/cellphone"
            val request = Request.Builder()
                .url("https://music.163.com$path")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "https://music.163.com/")
                .header("User-Agent", UA_PC)
                .post(body.toRequestBody())
                .build()
            client.newCall(request).enqueue(CellphoneLoginCallback(call, this))
        } catch (e: Exception) {
            call.reject("登录失败：" + e.message)
        }
    }

    @PluginMethod
    fun registerCellphone(call: PluginCall) {
        val phone = call.getString("phone")
        val password = call.getString("password")
        val captcha = call.getString("captcha")
        val nickname = call.getString("nickname")
        // All four fields must be non-empty, but countrycode is optional and defaults to "86".
        if (phone.isNullOrEmpty() || password.isNullOrEmpty() || captcha.isNullOrEmpty() || nickname.isNullOrEmpty()) {
            call.reject("phone / password / captcha / nickname 都必填")
            return
        }
        try {
            // force is sent as the string "false", and checkToken and inviteCode as empty strings,
            // because buildJson quotes anything that is not a Number or Boolean.
            val data: Map<String, Any> = linkedMapOf(
                "phone" to phone,
                "password" to md5Hex(password),
                "captcha" to captcha,
                "nickname" to nickname,
                "countrycode" to (call.getString("countrycode") ?: "86"),
                "checkToken" to "",
                "force" to "false",
                "inviteCode" to "",
            )
            val encryptedBody = wapiBody(data)
            val body = "params=${urlEncode(encryptedBody["params"]!!)}" +
                "&encSecKey=${urlEncode(encryptedBody["encSecKey"]!!)}"
            val request = Request.Builder()
                .url("https://music.163.com/weapi/register/cellphone?csrf_token=")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "https://music.163.com/")
                .header("User-Agent", UA_PC)
                .post(body.toRequestBody())
                .build()
            client.newCall(request).enqueue(RegisterCellphoneCallback(call, this))
        } catch (e: Exception) {
            call.reject("注册失败：" + e.message)
        }
    }

    @PluginMethod
    fun neteaseAccountInfo(call: PluginCall) {
        val cookie = call.getString("cookie")
        if (cookie.isNullOrEmpty()) {
            call.reject("cookie is required")
            return
        }
        try {
            // An empty map encrypts "{}"; the caller's cookie header is what identifies the
            // account.
            val encryptedBody = wapiBody(emptyMap())
            val body = "params=${urlEncode(encryptedBody["params"]!!)}" +
                "&encSecKey=${urlEncode(encryptedBody["encSecKey"]!!)}"
            val request = Request.Builder()
                .url("https://music.163.com/weapi/nuser/account/get")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "https://music.163.com/")
                .header("User-Agent", UA_PC)
                .header("Cookie", cookie)
                .post(body.toRequestBody())
                .build()
            client.newCall(request).enqueue(NeteaseAccountInfoCallback(call, this))
        } catch (e: Exception) {
            call.reject("获取账号资料失败：" + e.message)
        }
    }

    @PluginMethod
    fun openWebLogin(call: PluginCall) {
        // A missing platform falls back to "qq".
        val platform = call.getString("platform") ?: "qq"
        val activity = bridge.activity ?: run {
            call.reject("Activity 不可用")
            return
        }
        val intent = Intent(activity, LoginWebViewActivity::class.java)
        intent.putExtra("platform", platform)
        activity.startActivity(intent)
        // The call resolves as soon as the Activity is started; the login outcome comes later as a
        // "loginResult" event through notifyLoginResult.
        val ret = JSObject()
        ret.put("opened", true)
        call.resolve(ret)
    }

    /** 从接口返回的 JSON 中解析 profile 字段里的账号资料。 */
    internal fun accountFromJson(text: String): JSObject? {
        // The match starts at the opening quote of "profile", so the block returned below includes
        // the key prefix, e.g. "profile":{…}.
        val profileMatch = Regex("\"profile\"\\s*:\\s*\\{").find(text) ?: return null
        // Extracting the balanced block first confines the field searches below to the profile
        // object and keeps them out of sibling objects.
        val profileBlock = extractJsonObject(text, profileMatch.range.first) ?: return null

        // Without a numeric userId there is no account, so the whole parse returns null; nickname,
        // avatarUrl and vipType have defaults instead.
        val userIdMatch = Regex("\"userId\"\\s*:\\s*(\\d+)").find(profileBlock) ?: return null
        val userId = userIdMatch.groupValues[1]

        // The capture group accepts any character except a quote or backslash, plus
        // backslash-escaped pairs, so an escaped quote does not end the match early.
        val nickMatch = Regex("\"nickname\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(profileBlock)
        val nickname = nickMatch?.groupValues?.get(1) ?: ""

        val avatarMatch = Regex("\"avatarUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(profileBlock)
        val avatarUrl = avatarMatch?.groupValues?.get(1) ?: ""

        val vipMatch = Regex("\"vipType\"\\s*:\\s*(\\d+)").find(profileBlock)
        val vipType = vipMatch?.groupValues?.get(1) ?: "0"

        val account = JSObject()
        account.put("userId", userId.toLong())
        account.put("nickname", nickname.replace("\\\"", "\"").replace("\\\\", "\\"))
        account.put("avatarUrl", avatarUrl.replace("\\/", "/"))
        account.put("vipType", vipType.toInt())
        return account
    }

    /**
     * Returns the text from start through the '}' that brings brace depth back to zero, or null if
     * the braces never balance before the end of the text.
     */
    private fun extractJsonObject(text: String, start: Int): String? {
        var depth = 0
        var inStr = false
        var esc = false
        // Example: from the start of "profile":{"n":"a}"}, the '}' inside the string is skipped,
        // and the substring ends at the final brace with depth 0.
        for (i in start until text.length) {
            val ch = text[i]
            if (esc) {
                esc = false
                continue
            }
            // Escapes are tracked only inside strings, so an escaped quote does not toggle inStr.
            if (ch == '\\' && inStr) {
                esc = true
                continue
            }
            // Quote toggling also consumes the key's own quotes at start, so "profile" never
            // counts as braces.
            if (ch == '"') {
                inStr = !inStr
                continue
            }
            // Braces inside string values must not change the depth.
            if (inStr) continue
            if (ch == '{') depth++
            else if (ch == '}') {
                depth--
                if (depth == 0) return text.substring(start, i + 1)
            }
        }
        return null
    }

    /**
     * WeAPI 加密：网易云网页端的请求加密。
     * 1) 第一次 AES（CBC/PKCS5Padding，预置密钥）加密 JSON 化的请求数据；
     * 2) 第二次 AES 以 16 位随机串的反转作密钥，得 params；
     * 3) 用 RSA（无填充）加密该 16 位随机串本身得 encSecKey。
     */
    private fun wapiBody(data: Map<String, Any?>): Map<String, String> {
        // Each of the 16 characters is drawn independently from WAPI_B62 using SecureRandom.
        val randomKey = (1..16).map { WAPI_B62[SecureRandom().nextInt(WAPI_B62.length)] }.joinToString("")
        val secKey = randomKey.reversed() // 反转后的随机串作第二层 AES 密钥；RSA 明文为随机串本身

        // 第一次 AES + 第二次 AES
        val params = wapiAes(wapiAes(buildJson(data), WAPI_PRESET_KEY), secKey)

        // RSA（无填充）：128 字节明文（随机串右对齐）→ 公钥模幂 → 256 个 hex 字符
        val pub = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(pubKeyBody(), Base64.DEFAULT)))
        // NoPadding needs a full modulus-sized block, so the 16 key bytes are right-aligned at
        // offset 112 of a zeroed 128-byte array, with leading zeros in front.
        val raw = ByteArray(128)
        val secKeyBytes = randomKey.toByteArray(Charsets.UTF_8)
        // The array holds the unreversed randomKey, while AES used its reverse (secKey); the two
        // must stay in this relationship.
        System.arraycopy(secKeyBytes, 0, raw, 128 - secKeyBytes.size, secKeyBytes.size)
        val rsa = Cipher.getInstance("RSA/ECB/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, pub, SecureRandom())
        }.doFinal(raw)
        // Two lowercase hex characters per byte, so a 128-byte RSA result gives 256 characters.
        val encSecKey = rsa.joinToString("") { "%02x".format(it) }

        return mapOf("params" to params, "encSecKey" to encSecKey)
    }

    /**
     * The key's UTF-8 bytes become the AES key directly, so they must be 16, 24 or 32 bytes long;
     * both callers pass 16-character ASCII strings.
     */
    private fun wapiAes(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(WAPI_IV.toByteArray(Charsets.UTF_8)),
        )
        // NO_WRAP omits line breaks, so the Base64 text of the first layer can be fed straight
        // into the second layer as one string.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * The result must be bare Base64, because Base64.decode in wapiBody receives it directly.
     */
    private fun pubKeyBody(): String = WAPI_PUB_KEY
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("\n", "")
        .trim()

    /** 把 Map 转成简单 JSON 字符串（仅支持网易云 WeAPI 需要的类型）。 */
    private fun buildJson(data: Map<String, Any?>): String {
        // Keys are written without escaping, and values are written only as null, numbers,
        // booleans or quoted strings; for example, mapOf("type" to 1, "a" to "x\"y") yields
        // {"type":1,"a":"x\"y"}.
        val sb = StringBuilder("{")
        data.entries.forEachIndexed { idx, (k, v) ->
            if (idx > 0) sb.append(",")
            sb.append("\"").append(k).append("\":")
            // Backslashes are doubled before quotes are escaped; in the reverse order, the
            // backslash added for a quote would itself be doubled.
            when (v) {
                null -> sb.append("null")
                is Number -> sb.append(v.toString())
                is Boolean -> sb.append(v.toString())
                else -> sb.append("\"").append(v.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"")
            }
        }
        sb.append("}")
        return sb.toString()
    }

    /**
     * 从 `Set-Cookie` 头列表中提取网易云登录所需的 cookie（MUSIC_U、__csrf、__remember_me）。
     * 没有 MUSIC_U 时返回空串。
     */
    internal fun extractNeteaseCookie(setCookies: List<String>): String {
        // Only the name=value segment before the first ';' is checked, so attributes such as Path
        // never match; the first header whose name matches, ignoring case, wins.
        fun pick(name: String): String {
            for (sc in setCookies) {
                val first = sc.split(";")[0]
                val eq = first.indexOf('=')
                // This skips segments without '=' as well as segments whose name would be empty.
                if (eq <= 0) continue
                if (first.substring(0, eq).trim().equals(name, ignoreCase = true)) {
                    return first.substring(eq + 1).trim()
                }
            }
            return ""
        }

        val musicU = pick("MUSIC_U")
        val csrf = pick("__csrf")
        val rememberMe = pick("__remember_me")
        val parts = ArrayList<String>()
        if (musicU.isNotEmpty()) parts.add("MUSIC_U=$musicU")
        if (csrf.isNotEmpty()) parts.add("__csrf=$csrf")
        // __remember_me is always added, defaulting to "true" when the server did not set it.
        parts.add("__remember_me=" + (if (rememberMe.isEmpty()) "true" else rememberMe))
        // Example: ["MUSIC_U=abc; Path=/", "__csrf=x"] gives "MUSIC_U=abc; __csrf=x;
        // __remember_me=true", whereas a list without MUSIC_U gives "".
        return if (musicU.isNotEmpty()) parts.joinToString("; ") else ""
    }

    /** 合并两段 cookie 串，同名项以后者为准。 */
    internal fun mergeCookies(first: String, second: String): String {
        // When one side is empty, the other is returned unchanged, without re-splitting or
        // trimming.
        if (first.isEmpty()) return second
        if (second.isEmpty()) return first
        // The LinkedHashMap keeps first-seen key order and lets the later value overwrite; "a=1;
        // b=2" merged with "b=3; c=4" gives "a=1; b=3; c=4".
        val merged = LinkedHashMap<String, String>()
        for (cookies in listOf(first, second)) {
            for (part in cookies.split(";")) {
                val eq = part.indexOf('=')
                if (eq > 0) {
                    merged[part.substring(0, eq).trim()] = part.substring(eq + 1).trim()
                }
            }
        }
        return merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /** 按整数倍放大二维码位图（不做平滑），解码失败时原样返回。 */
    internal fun scaleQr(bytes: ByteArray, factor: Int = 4): ByteArray {
        // Undecodable bytes are passed through, so callers always get some image data back.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        // Passing filter=false gives nearest-neighbour scaling, which keeps module edges sharp; a
        // 100×100 image becomes 400×400 with the default factor.
        val scaled = Bitmap.createScaledBitmap(bitmap, bitmap.width * factor, bitmap.height * factor, false)
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality argument here.
        scaled.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * 计算 ptqrtoken：h = h * 33 + c（即 h + (h << 5) + c），结果取低 31 位。
     */
    internal fun hash33(input: String, seed: Int = 0): Int {
        // With the default seed 0, "ab" gives 97 after 'a' and then 97 + 97·32 + 98 = 3299 after
        // 'b'.
        var h = seed
        // Int arithmetic wraps silently on long inputs; only the low bits matter after the mask
        // below.
        for (ch in input) h = h + (h shl 5) + ch.code
        // Clearing the sign bit keeps the token non-negative, even when h has wrapped.
        return h and 0x7fffffff
    }

    /**
     * 从 `Set-Cookie` 头列表里按名取 cookie 值。
     * 格式 `name=value; Domain=.qq.com; Path=/; HttpOnly`，取 `;` 前第一段的 value。
     */
    internal fun pickCookie(setCookies: List<String>, name: String): String {
        // Same matching rule as extractNeteaseCookie: the first name match ignoring case wins,
        // and entries with no '=' are skipped.
        for (sc in setCookies) {
            val first = sc.split(";")[0]
            val eq = first.indexOf('=')
            if (eq <= 0) continue
            if (first.substring(0, eq).trim().equals(name, ignoreCase = true)) {
                return first.substring(eq + 1).trim()
            }
        }
        // An absent cookie and a cookie written as "name=" both return "", so callers cannot tell
        // the two apart.
        return ""
    }

    /**
     * This uses form encoding, so a space becomes '+' rather than %20.
     */
    internal fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Produces the 32-character lowercase hex MD5 digest that the NetEase login and register
     * bodies carry in place of the password.
     */
    private fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Java's Formatter treats a negative Byte as unsigned under %02x, so every byte yields
        // exactly two characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
