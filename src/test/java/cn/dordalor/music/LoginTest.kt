/*
 * Exercises AuroraLogin in two ways: whole login flows posted through Host against its sign-in
 * stub, and single OkHttp callbacks handed a built 200 reply. The second way checks each parsing
 * rule without a server. The plugin instance comes from the bridge, so its helpers can be called
 * and it can be handed to callbacks directly.
 */
package cn.dordalor.music

import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val host = Host()
    /**
     * This is the bridge's own instance, so the callbacks below share its state, such as
     * neteaseUnikey.
     */
    private val plugin = host.main.get().bridge.getPlugin("AuroraLogin").instance as AuroraLoginPlugin

    @After
    fun close() = host.close()

    private fun login(method: String, options: String = "{}") = host.call("AuroraLogin", method, json(options))

    private fun data(method: String, options: String = "{}") = login(method, options).getJSONObject("data")

    private fun error(method: String, options: String = "{}") = login(method, options).getJSONObject("error").getString("message")

    /** Hands [callback] a reply as the server would send it; returns what the call settled with. */
    private fun reply(callback: (com.getcapacitor.PluginCall) -> Callback, body: String, vararg headers: Pair<String, String>): JSONObject {
        val call = host.pluginCall("AuroraLogin", "test")
        val request = Request.Builder().url("https://music.163.com/").build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .apply { headers.forEach { addHeader(it.first, it.second) } }.body(body.toResponseBody()).build()
        callback(call).onResponse(OkHttpClient().newCall(request), response)
        return host.reply(call.callbackId)
    }

    @Test
    fun qqQrLoginEndsWithTheMusicCookie() {
        val start = data("startQQ")
        assertTrue(start.getString("qrImage").startsWith("data:image/png;base64,iVBOR"))
        assertTrue(start.getLong("expiresAt") > System.currentTimeMillis())
        // Successive polls give 66, then 67, then 0 with the cookie. QQ codes come back as
        // strings, unlike Netease's numbers.
        assertEquals("66", data("pollQQ").getString("code"))
        assertEquals("67", data("pollQQ").getString("code"))
        val done = data("pollQQ")
        assertEquals("0", done.getString("code"))
        assertTrue(done.getString("cookie"), done.getString("cookie").matches(Regex("uin=o\\d+; qm_keyst=Q_H_L_\\w+; .*")))
        // After success the session is gone, so a further poll rejects.
        assertEquals("会话已失效", error("pollQQ"))
    }

    @Test
    fun neteaseQrLoginPollsUntilTheCookie() {
        // Polling before startNetease rejects, since there is no session yet.
        assertEquals("会话已失效", error("pollNetease"))
        assertTrue(data("startNetease").getString("qrUrl").startsWith("https://music.163.com/login?codekey="))
        // Codes 801 and 802 leave the unikey set, so polling can go on. Code 803 clears it and
        // carries the cookie.
        assertEquals(801, data("pollNetease").getInt("code"))
        assertEquals(802, data("pollNetease").getInt("code"))
        val done = data("pollNetease")
        assertEquals(803, done.getInt("code"))
        assertTrue(done.getString("cookie").startsWith("MUSIC_U="))
    }

    @Test
    fun smsCaptchaIsSent() {
        assertTrue(data("sendSmsCaptcha", """{"phone":"13800000000"}""").getBoolean("ok"))
        // Without a phone the call is rejected rather than resolved with ok false.
        assertEquals("phone is required", error("sendSmsCaptcha"))
    }

    @Test
    fun cellphoneLoginTakesACaptchaOrAPassword() {
        val byCaptcha = data("cellphoneLogin", """{"phone":"13800000000","captcha":"1234","password":"pw"}""")
        assertTrue(byCaptcha.getBoolean("ok"))
        assertTrue(byCaptcha.getString("cookie").startsWith("MUSIC_U="))
        // With a captcha present, the captcha endpoint is used even though a password is also
        // given.
        assertEquals("music.163.com/weapi/w/login/cellphone", host.signIn.requests.last())
        assertTrue(data("cellphoneLogin", """{"phone":"13800000000","password":"pw"}""").getJSONObject("account").getLong("userId") > 0)
        // A password alone goes to the plain cellphone login endpoint and yields the account.
        assertEquals("music.163.com/weapi/login/cellphone", host.signIn.requests.last())
        assertEquals("phone is required", error("cellphoneLogin", """{"phone":"","password":"pw"}"""))
        // An empty phone counts as missing, and a phone with neither captcha nor password is
        // rejected too.
        assertEquals("captcha 或 password 必须提供一个", error("cellphoneLogin", """{"phone":"13800000000"}"""))
    }

    @Test
    fun registrationGivesTheNewAccount() {
        val reg = data("registerCellphone", """{"phone":"13800000001","password":"pw","captcha":"1","nickname":"新人"}""")
        assertEquals("注册成功", reg.getString("message"))
        assertTrue(reg.getString("cookie").startsWith("MUSIC_U="))
        // Without captcha and nickname, the registration call does not succeed.
        assertFalse(login("registerCellphone", """{"phone":"13800000001","password":"pw"}""").getBoolean("success"))
    }

    @Test
    fun accountInfoComesFromTheCookie() {
        val user = data("cellphoneLogin", """{"phone":"13800000000","password":"pw"}""")
        val info = data("neteaseAccountInfo", JSONObject().put("cookie", user.getString("cookie")).toString())
        assertEquals(user.getJSONObject("account").getLong("userId"), info.getJSONObject("account").getLong("userId"))
        // An unknown MUSIC_U still resolves, just without an account.
        assertFalse(data("neteaseAccountInfo", """{"cookie":"MUSIC_U=unknown"}""").has("account"))
    }

    @Test
    fun qqRepliesWithoutTheirPartsFail() {
        // A ptuiCB reply with code 0 whose redirect lacks a uin resolves with code parse-failed
        // instead of rejecting. A non-zero code such as 65 is passed through.
        val noUin = "ptuiCB('0','0','https://ssl.ptlogin2.graph.qq.com/check_sig?pttype=1&ptsigx=abc&s_url=x','0','ok', '')"
        assertEquals("parse-failed", reply({ PollQQCallback(it, plugin) }, noUin).getJSONObject("data").getString("code"))
        assertEquals("65", reply({ PollQQCallback(it, plugin) }, "ptuiCB('65','0','','0','expired', '')").getJSONObject("data").getString("code"))
        // Set-Cookie lacks p_skey, so AuthorizeQQCallback rejects before it builds its authorize
        // request.
        val noSkey = reply({ AuthorizeQQCallback(it, plugin) }, "", "Set-Cookie" to "p_uin=o1; Path=/")
        assertEquals("授权失败：未拿到 p_skey", noSkey.getJSONObject("error").getString("message"))
        // A Location whose code parameter is empty rejects.
        val noCode = reply({ QqAuthorizeRedirectCallback(it, plugin) }, "", "Location" to "https://y.qq.com/?state=s&code=")
        assertEquals("授权失败：未拿到 code", noCode.getJSONObject("error").getString("message"))
    }

    @Test
    fun neteaseRepliesAreReadByTheirRules() {
        // Code 200 with no cookie resolves with ok false rather than rejecting.
        val noCookie = reply({ CellphoneLoginCallback(it, plugin) }, """{"code":200}""").getJSONObject("data")
        assertFalse(noCookie.getBoolean("ok"))
        val merged = reply({ CellphoneLoginCallback(it, plugin) }, """{"code":200,"cookie":"MUSIC_U=new; a=1"}""", "Set-Cookie" to "MUSIC_U=old; Path=/")
        // The body's MUSIC_U replaces the header's old one, __remember_me=true follows it, and the
        // body's other pairs come after.
        assertEquals("MUSIC_U=new; __remember_me=true; a=1", merged.getJSONObject("data").getString("cookie"))
        // Any code other than 803 comes back alone, without a cookie.
        assertEquals(800, reply({ PollNeteaseCallback(it, plugin) }, """{"code":800}""").getJSONObject("data").getInt("code"))
        // The escaped quote, backslash and \/ in the profile strings come back unescaped.
        val account = plugin.accountFromJson("""{"profile":{"nickname":"a\"b\\c","userId":7,"avatarUrl":"https:\/\/x\/y"}}""")!!
        assertEquals("a\"b\\c" to "https://x/y", account.getString("nickname") to account.getString("avatarUrl"))
    }
}
