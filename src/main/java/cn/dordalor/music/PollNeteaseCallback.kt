/*
 * Reports one poll of the Netease login and always returns the numeric code. On code 803 it also
 * returns the merged cookie and clears the stored unikey. Other codes resolve with just the code,
 * leaving the caller to decide whether to poll again.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** pollNetease 的 OkHttp 回调。 */
class PollNeteaseCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.call.reject("网络异常：${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string().orEmpty()
            // A missing or non-numeric code is reported as -1.
            val code = Regex("\"code\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.toIntOrNull() ?: -1
            val out = JSObject()
            out.put("code", code)
            if (code == 803) {
                val rawCookie = Regex("\"cookie\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .find(body)?.groupValues?.get(1)
                    ?.replace("\\\"", "\"").orEmpty()
                // Header cookies are merged with the cookie string from the body, where only \"
                // escapes are undone.
                out.put("cookie", plugin.mergeCookies(plugin.extractNeteaseCookie(it.headers.values("Set-Cookie")), rawCookie))
                plugin.neteaseUnikey = ""
            }
            this.call.resolve(out)
        }
    }
}
