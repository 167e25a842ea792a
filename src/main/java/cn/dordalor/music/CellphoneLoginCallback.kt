/*
 * Turns the cellphone login response into a JS result by scanning the body with regexes instead of
 * parsing it as JSON. Code 200 yields a merged cookie and an optional account, and any other code
 * yields ok=false with the server message. Network errors reject, and every HTTP response
 * resolves.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CellphoneLoginCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.call.reject("网络异常：${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string().orEmpty()
            // A missing or non-numeric code becomes -1, which takes the failure branch and shows
            // as "code=-1".
            val code = Regex("\"code\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.toIntOrNull() ?: -1
            val out = JSObject()
            if (code == 200) {
                // The pattern allows escaped characters inside the JSON string; afterwards only \"
                // is unescaped and other escapes stay as they are.
                val rawCookie = Regex("\"cookie\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .find(body)?.groupValues?.get(1)
                    ?.replace("\\\"", "\"").orEmpty()
                val cookie = plugin.mergeCookies(plugin.extractNeteaseCookie(it.headers.values("Set-Cookie")), rawCookie)
                // A 200 response without any cookie still reports ok=false, with a message asking
                // for a retry.
                out.put("ok", cookie.isNotEmpty())
                if (cookie.isNotEmpty()) out.put("cookie", cookie) else out.put("message", "登录成功但未取到 Cookie，请重试")
                plugin.accountFromJson(body)?.let { acc -> out.put("account", acc) }
            } else {
                val msg = Regex("\"(?:message|msg)\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)
                out.put("ok", false)
                out.put("message", msg ?: "登录失败（code=$code）")
            }
            this.call.resolve(out)
        }
    }
}
