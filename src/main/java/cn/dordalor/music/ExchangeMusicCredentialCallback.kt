/*
 * Ends the QQ login by pulling musicid and musickey out of the response body. It resolves the JS
 * call with a QQ Music cookie string, or rejects when either value is missing or empty.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** exchangeMusicCredential 的回调，拿到 musicid/musickey 后组装 QQ 音乐 Cookie。 */
class ExchangeMusicCredentialCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.call.reject("授权过程网络异常：${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string().orEmpty()
            // musicid may be quoted or bare; the value stops at a quote, comma or closing brace,
            // e.g. "musicid":12345} gives 12345.
            val musicId = Regex("\"musicid\"\\s*:\\s*\"?([^\",}]+)").find(body)?.groupValues?.get(1)
            val musicKey = Regex("\"musickey\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            if (!musicId.isNullOrEmpty() && !musicKey.isNullOrEmpty()) {
                val out = JSObject()
                out.put("code", "0")
                // uin gets an "o" prefix, and the same key fills both qm_keyst and qqmusic_key.
                out.put("cookie", "uin=o$musicId; qm_keyst=$musicKey; qqmusic_key=$musicKey; tmeLoginType=1")
                // The stored qrsig is cleared only on success, so a failure leaves it in place.
                plugin.qqQrsig = ""
                this.call.resolve(out)
            } else {
                this.call.reject("授权失败：未拿到音乐凭据")
            }
        }
    }
}
