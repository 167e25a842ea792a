/*
 * Turns the reply to an SMS captcha request into an ok/message result. Code 200 means the SMS was
 * sent. Any other code carries the body's message or a fallback that names the code, and only
 * network errors reject.
 */
package cn.dordalor.music

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import okhttp3.Callback
import okhttp3.Response

class SmsCaptchaCallback(
    private val call: PluginCall
) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        this.call.reject("网络异常：" + e.message)
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        response.use {
            val raw = it.body?.string().orEmpty()
            // An absent code yields -1, giving the fallback 验证码发送失败（code=-1）.
            val code = Regex("\"code\"\\s*:\\s*(\\d+)").find(raw)
                ?.groupValues?.get(1)?.toIntOrNull() ?: -1
            val ret = JSObject()
            if (code == 200) {
                ret.put("ok", true)
                ret.put("message", "验证码已发送，请留意短信")
            } else {
                // Only the message key is read here, not msg.
                val msg = Regex("\"message\"\\s*:\\s*\"([^\"]*)\"").find(raw)
                    ?.groupValues?.get(1)
                ret.put("ok", false)
                ret.put("message", msg ?: ("验证码发送失败（code=$code）"))
            }
            this.call.resolve(ret)
        }
    }
}
