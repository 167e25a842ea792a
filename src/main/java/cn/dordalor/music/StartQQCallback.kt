/*
 * Starts QQ QR login. It finds qrsig in the response's Set-Cookie headers and stores it on the
 * plugin as qqQrsig. It then resolves with the body image, passed through scaleQr, as a PNG data
 * URL plus an expiry time. A missing qrsig rejects before the body is read.
 */
package cn.dordalor.music

import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import okhttp3.Callback
import okhttp3.Response

class StartQQCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin
) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        this.call.reject("网络异常：" + e.message)
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        response.use {
            // Keep only the name=value part of each Set-Cookie header
            val cookies = it.headers.values("Set-Cookie")
                .map { value -> value.split(";")[0] }
            // The first cookie named qrsig wins, and an empty value counts as missing.
            val qrsig = cookies.firstOrNull { value -> value.startsWith("qrsig=") }
                ?.removePrefix("qrsig=")
            if (qrsig.isNullOrEmpty()) {
                this.call.reject("获取 QQ 二维码失败")
                return
            }
            plugin.qqQrsig = qrsig
            // An absent body hands an empty array to scaleQr.
            val image = it.body?.bytes() ?: byteArrayOf()
            val ret = JSObject()
            ret.put("qrImage", "data:image/png;base64," + Base64.encodeToString(plugin.scaleQr(image), Base64.NO_WRAP))
            // QQ_QR_TTL seconds (170 s) is just under three minutes from now.
            ret.put("expiresAt", System.currentTimeMillis() + AuroraLoginPlugin.QQ_QR_TTL * 1000)
            this.call.resolve(ret)
        }
    }
}
