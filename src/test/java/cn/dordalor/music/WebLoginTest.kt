package cn.dordalor.music

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebLoginTest {
    private val host = Host()
    private val results = host.listen("AuroraLogin", "loginResult").getValue("loginResult")

    @After
    fun close() = host.close()

    private fun open(platform: String = "") {
        val reply = host.call("AuroraLogin", "openWebLogin", json(if (platform.isEmpty()) "{}" else """{"platform":"$platform"}"""))
        assertTrue(reply.getJSONObject("data").getBoolean("opened"))
        host.await { host.window() }
    }

    private fun result() = host.await { host.events(results).firstOrNull() }

    @Test
    fun aNeteaseCookieReportsTheLogin() {
        open("netease")
        host.cookie("https://music.163.com/", "MUSIC_U=abc")
        val result = result()
        assertEquals(listOf("netease", true, "MUSIC_U=abc"), listOf(result.get("platform"), result.get("ok"), result.get("cookie")))
    }

    @Test
    fun qqNeedsBothQmKeystAndAUinCookie() {
        open()
        host.cookie("https://y.qq.com/", "p_uin=o42")
        host.cookie("https://y.qq.com/", "qm_keyst=K")
        host.run(1500)
        assertTrue(host.events(results).isEmpty())
        host.cookie("https://y.qq.com/", "uin=o42")
        assertEquals("qq" to true, result().let { it.get("platform") to it.get("ok") })
    }

    @Test
    fun backOnTheFirstPageReportsTheWindowClosed() {
        open("netease")
        host.back()
        assertEquals(false to "登录窗口已关闭", result().let { it.get("ok") to it.get("message") })
    }

    @Test
    fun tenMinutesWithoutALoginTimeOutAndReportOnce() {
        open("netease")
        val window = host.window()!!
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES)
        assertEquals("登录超时，请重试", result().getString("message"))
        @Suppress("DEPRECATION")
        window.onBackPressed()
        host.closeWindows()
        host.run(100)
        assertEquals(1, host.events(results).size)
    }
}
