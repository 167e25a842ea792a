/*
 * Reads the reply to a cellphone registration request by matching regexes against the raw text
 * instead of parsing JSON. Code 200 resolves ok true with a cookie merged from Netease Set-Cookie
 * headers and the body's cookie field, plus an account when accountFromJson finds one. Any other
 * code resolves ok false with the server's message, and only network failures reject.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import okhttp3.Callback
import okhttp3.Response

class RegisterCellphoneCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin
) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        this.call.reject("网络异常：" + e.message)
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        response.use {
            val raw = it.body?.string().orEmpty()
            // A missing or non-numeric code becomes -1, which takes the failure branch and appears
            // in the fallback message.
            val code = Regex("\"code\"\\s*:\\s*(\\d+)").find(raw)
                ?.groupValues?.get(1)?.toIntOrNull() ?: -1
            val ret = JSObject()
            if (code == 200) {
                // The pattern lets escaped quotes sit inside the cookie value, and they are
                // unescaped after capture.
                val cookie = Regex("\"cookie\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(raw)
                    ?.groupValues?.get(1).orEmpty()
                    .replace("\\\"", "\"")
                val merged = plugin.mergeCookies(
                    plugin.extractNeteaseCookie(it.headers.values("Set-Cookie")),
                    cookie
                )
                ret.put("ok", true)
                // The cookie key is left out when the merge produces nothing.
                if (merged.isNotEmpty()) ret.put("cookie", merged)
                ret.put("message", "注册成功")
                plugin.accountFromJson(raw)?.let { a -> ret.put("account", a) }
            } else {
                val msg = Regex("\"(?:message|msg)\"\\s*:\\s*\"([^\"]*)\"").find(raw)
                    ?.groupValues?.get(1)
                ret.put("ok", false)
                ret.put("message", msg ?: ("注册失败（code=$code）"))
            }
            this.call.resolve(ret)
        }
    }
}
