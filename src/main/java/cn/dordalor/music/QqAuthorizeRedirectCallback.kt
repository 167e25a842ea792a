/*
 * Reads the first Location header of the authorize response and takes its code query value. That
 * code is passed with the same PluginCall to plugin.exchangeMusicCredential, and the call is
 * rejected when no code is found.
 */
package cn.dordalor.music

import com.getcapacitor.PluginCall

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** graph.qq.com authorize 的回调，从响应头 Location 中抽取 code。 */
class QqAuthorizeRedirectCallback(
    private val call: PluginCall,
    private val plugin: AuroraLoginPlugin,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        this.call.reject("授权过程网络异常：${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val location = it.headers.values("Location").firstOrNull().orEmpty()
            // Takes the shortest text after "code=" up to the next "&", e.g.
            // "?code=AB12&state=state" gives "AB12"; a code at the very end of the URL with no "&"
            // after it is not matched.
            val code = Regex("(?<=code=)(.+?)(?=&)").find(location)?.groupValues?.get(1)
            if (!code.isNullOrEmpty()) {
                plugin.exchangeMusicCredential(this.call, code)
            } else {
                this.call.reject("授权失败：未拿到 code")
            }
        }
    }
}
