/*
 * Boots the app under Robolectric through Host and checks MainActivity's bridge end to end.
 */
package cn.dordalor.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun mainActivityOpensItsBridgeWithThePlugins() {
        val host = Host()
        try {
            val bridge = host.main.get().bridge
            // Each of the three plugin names must resolve on the bridge.
            for (name in listOf("AuroraPlayer", "AuroraFiles", "AuroraLogin")) assertTrue(name, bridge.getPlugin(name) != null)
            val reply = host.call("AuroraFiles", "getDir")
            assertEquals(true, reply.getBoolean("success"))
            // With no folder picked, getDir gives the default folder, whose uri ends in /Aurora.
            assertTrue(reply.getJSONObject("data").getString("uri").endsWith("/Aurora"))
        } finally {
            host.close()
        }
    }
}
