package cn.dordalor.music

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val web = WebServer(hashMapOf("/tone.wav" to WebServer.wav(2000)))
    private val host = Host()
    private val listeners = host.listen("AuroraPlayer", "state", "ended", "error")

    @After
    fun close() {
        host.close()
        web.close()
    }

    private fun events(name: String) = host.events(listeners[name])

    private fun state(test: (JSONObject) -> Boolean) = host.await { events("state").lastOrNull()?.takeIf(test) }

    private fun load(options: String) = host.call("AuroraPlayer", "load", json(options))

    @Test
    fun loadPlaysTheTrackWithItsHeadersToTheEnd() {
        val reply = load("""{"url":"${web.url("/tone.wav")}","headers":{"X-Token":"t1"},"title":"Tone","artist":"A","album":"B","coverUrl":"http://127.0.0.1/c.png"}""")
        assertTrue(reply.getBoolean("success"))
        state { it.getBoolean("playing") && it.getDouble("duration") == 2000.0 }
        host.await { events("ended").firstOrNull() }
        assertEquals("t1", web.requests.first().second.getFirst("X-Token"))
    }

    @Test
    fun aCallMadeWhileTheControllerConnectsStillRuns() {
        val load = host.post("AuroraPlayer", "load", json("""{"url":"${web.url("/tone.wav")}","autoplay":false}"""))
        val play = host.post("AuroraPlayer", "play")
        assertTrue(host.reply(load).getBoolean("success"))
        assertTrue(host.reply(play).getBoolean("success"))
        state { it.getBoolean("playing") }
    }

    @Test
    fun controlsPauseSeekSetVolumeAndPlay() {
        load("""{"url":"${web.url("/tone.wav")}","volume":1.5}""")
        val player = host.player()
        state { it.getBoolean("playing") }
        assertEquals(1f, player.volume)
        host.call("AuroraPlayer", "pause")
        assertTrue(state { !it.getBoolean("playing") }.getDouble("position") < 2000)
        host.call("AuroraPlayer", "seek", json("""{"ms":1234.9}"""))
        host.call("AuroraPlayer", "volume", json("""{"v":-0.2}"""))
        host.await { player.takeIf { it.currentPosition == 1234L } }
        assertEquals(0f, player.volume)
        host.call("AuroraPlayer", "play")
        state { it.getBoolean("playing") && it.getDouble("position") >= 1234 }
        assertTrue(host.call("AuroraPlayer", "stop").getBoolean("success"))
        host.await { player.takeIf { it.mediaItemCount == 0 } }
    }

    @Test
    fun aLaterLoadWithoutHeadersSendsNone() {
        load("""{"url":"${web.url("/tone.wav")}","headers":{"X-Token":"t1"}}""")
        host.await { events("ended").firstOrNull() }
        web.requests.clear()
        load("""{"url":"${web.url("/tone.wav")}"}""")
        host.await { events("ended").getOrNull(1) }
        assertNull(web.requests.first().second.getFirst("X-Token"))
    }

    @Test
    fun aMissingTrackEndsInAnError() {
        load("""{"url":"${web.url("/missing.wav")}"}""")
        val error = host.await(60_000) { events("error").firstOrNull() }
        assertTrue(error.getString("message").contains("BAD_HTTP_STATUS"))
    }

    @Test
    fun loadWithoutUrlIsRejected() {
        val reply = load("""{"title":"x"}""")
        assertFalse(reply.getBoolean("success"))
        assertEquals("url is required", reply.getJSONObject("error").getString("message"))
    }
}
