/*
 * Starts Netease QR login. It pulls the unikey from the response, stores it on the plugin as
 * neteaseUnikey, and resolves with the QR login URL built from that key and an expiry time.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import okhttp3.Callback
import okhttp3.Response

class StartNeteaseCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin
) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        this.call.reject("网络异常：" + e.message)
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        response.use {
            val text = it.body?.string().orEmpty()
            val unikey = Regex("\"unikey\"\\s*:\\s*\"([^\"]+)\"")
                .find(text)?.groupValues?.get(1)
            // When there is no unikey, the call rejects and the previously stored unikey stays
            // unchanged.
            if (unikey.isNullOrEmpty()) {
                this.call.reject("获取网易云二维码失败")
                return
            }
            plugin.neteaseUnikey = unikey
            val ret = JSObject()
            ret.put("qrUrl", "https://music.163.com/login?codekey=$unikey")
            // The expiry is in epoch milliseconds, NETEASE_QR_TTL seconds (four minutes) after the
            // response is handled.
            ret.put("expiresAt", System.currentTimeMillis() + AuroraLoginPlugin.NETEASE_QR_TTL * 1000)
            this.call.resolve(ret)
        }
    }
}
