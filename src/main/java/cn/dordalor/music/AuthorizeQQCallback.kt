/*
 * Continues the QQ login chain by checking this response for a p_skey cookie. If it is there, the
 * callback sends every received cookie to the graph.qq.com authorize endpoint in a form POST and
 * hands that answer to QqAuthorizeRedirectCallback. The same PluginCall is passed along, so a
 * later callback settles it.
 */
package cn.dordalor.music

import com.getcapacitor.PluginCall

import java.io.IOException
import java.util.UUID

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** authorizeQQ 的回调，用 p_skey 向 graph.qq.com 发起授权请求。 */
class AuthorizeQQCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.call.reject("授权过程网络异常：${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val setCookies = it.headers.values("Set-Cookie")
            val pSkey = plugin.pickCookie(setCookies, "p_skey")
            if (pSkey.isEmpty()) {
                this.call.reject("授权失败：未拿到 p_skey")
                // Returning inside use still closes the response; no further request is made, so
                // this reject is the only result of the call.
                return
            }
            // Keeps only the name=value part of each Set-Cookie, e.g. "p_skey=abc; Path=/" becomes
            // "p_skey=abc", all joined with "; ".
            val cookie = setCookies.joinToString("; ") { c -> c.split(";").first() }

            val appId = 100497308
            val redirectUri = "https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=https://y.qq.com/"
            // g_tk is derived from p_skey by plugin.hash33 with seed 5381 and sent in the form
            // body.
            val gtk = plugin.hash33(pSkey, 5381)

            // The redirect URI is URL-encoded because it carries its own query string; auth_time
            // and a random ui make each body unique.
            val body = "response_type=code&client_id=$appId&redirect_uri=${plugin.urlEncode(redirectUri)}" +
                "&scope=get_user_info,get_app_friends&state=state&switch=&from_ptlogin=1&src=1&update_auth=1&openapi=1010_1030&g_tk=$gtk&auth_time=${System.currentTimeMillis()}&ui=${UUID.randomUUID()}"
            val request = Request.Builder()
                .url("https://graph.qq.com/oauth2.0/authorize")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", AuroraLoginPlugin.UA_QQ)
                .header("Cookie", cookie)
                .post(body.toRequestBody(null))
                .build()
            plugin.client.newCall(request).enqueue(QqAuthorizeRedirectCallback(this.call, plugin))
        }
    }
}
