/*
 * Resolves the JS call with the account that plugin.accountFromJson finds in the response body. If
 * none is found, the result is an empty object rather than a rejection, so only network errors
 * reject.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NeteaseAccountInfoCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.call.reject("网络异常：${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string().orEmpty()
            val out = JSObject()
            plugin.accountFromJson(body)?.let { acc -> out.put("account", acc) }
            this.call.resolve(out)
        }
    }
}
