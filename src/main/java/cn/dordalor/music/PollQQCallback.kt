/*
 * Handles the reply to a QQ QR-login status poll. It pulls the single-quoted arguments out of the
 * ptuiCB(...) wrapper and reports the first one as the status code. On code 0 it takes the uin and
 * ptsigx from the redirect URL and hands them to the plugin's authorizeQQ, which then settles the
 * call. Any other code resolves with just that code.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import okhttp3.Callback
import okhttp3.Response

class PollQQCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin
) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        this.call.reject("网络异常：" + e.message)
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        response.use {
            val text = it.body?.string().orEmpty()
            // The lazy match ends at the first closing parenthesis, and text with no ptuiCB
            // wrapper rejects the call.
            val callback = Regex("ptuiCB\\(([\\s\\S]*?)\\)").find(text)
                ?: return this.call.reject("无法解析登录状态")
            // Single-quoted arguments of the ptuiCB(...) call
            val args = Regex("'((?:\\\\.|[^'])*)'").findAll(callback.groupValues[1])
                .map { match -> match.groupValues[1] }
                .toList()
            if (args.isEmpty()) {
                this.call.reject("无法解析登录状态")
                return
            }
            val ret = JSObject().put("code", args[0])
            if (args[0] == "0") {
                // Third argument carries the redirect URL with ptsigx and uin
                val redirectUrl = args.getOrNull(2).orEmpty()
                // These matches need ptsigx to be followed by &s_url and uin by &service; any
                // other parameter order yields null.
                val ptsigx = Regex("(?:\\?|&)ptsigx=(.+?)&s_url").find(redirectUrl)?.groupValues?.get(1)
                val uin = Regex("(?:\\?|&)uin=(.+?)&service").find(redirectUrl)?.groupValues?.get(1)
                // If either value is missing, the code becomes parse-failed and the call still
                // resolves instead of rejecting.
                if (ptsigx.isNullOrEmpty() || uin.isNullOrEmpty()) {
                    ret.put("code", "parse-failed")
                } else {
                    plugin.authorizeQQ(this.call, uin, ptsigx)
                    return
                }
            }
            this.call.resolve(ret)
        }
    }
}
