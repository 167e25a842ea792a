/*
 * The start: MainActivity under Robolectric, fed what a web page posts to the bridge.
 * Run: mvn -q test -Dtest=AppStart -Dinput=FILE   (see README for the line format)
 */
package cn.dordalor.music

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val host = Host { println(it) }
        File(System.getProperty("input")).forEachLine { text ->
            if (text.isBlank()) return@forEachLine
            val line = JSONObject(text)
            when {
                line.has("wait") -> host.run(line.getLong("wait"))
                line.has("host") -> when (line.getString("host")) {
                    "cookie" -> host.cookie(line.getString("url"), line.getString("value"))
                    "back" -> host.back()
                    "pickDir" -> host.pickDir(line.optString("dir").takeIf { it.isNotEmpty() })
                }
                else -> host.post(line.getString("pluginId"), line.getString("methodName"), line.optJSONObject("options") ?: JSONObject())
            }
            host.run(50)
        }
        host.close()
    }
}
