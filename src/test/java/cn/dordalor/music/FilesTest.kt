/*
 * Drives the AuroraFiles plugin through Host as a web page would, and each helper posts a call and
 * waits for its first reply. A local WebServer serves a 200,000-byte song for downloads. Listeners
 * for the four download events are added when the test object is built, so on maps each event name
 * to a callbackId that gathers every event. The tests cover the default and picked folders, text
 * and file access, external links, file-provider intents, and downloads with resumption, failure
 * and cancel.
 */
package cn.dordalor.music

import android.content.Intent
import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Byte i is i*7 truncated to a byte, so the content varies and any misplaced range shows up in
     * assertArrayEquals.
     */
    private val song = ByteArray(200_000) { (it * 7).toByte() }
    private val web = WebServer(hashMapOf("/song.mp3" to song))
    private val host = Host()
    /**
     * These are added before any test body runs, so no download event can arrive unheard.
     */
    private val on = host.listen("AuroraFiles", "progress", "done", "failed", "canceled")

    @After
    fun close() {
        host.close()
        web.close()
    }

    private fun files(method: String, options: String = "{}") = host.call("AuroraFiles", method, json(options))

    /**
     * Only called while the default folder is in use, whose uri is a file path on disk.
     */
    private fun dir() = File(Uri.parse(files("getDir").getJSONObject("data").getString("uri")).path!!)

    /**
     * chooseDir is posted without waiting, because its reply only comes once the picker answers
     * with the new temp folder.
     */
    private fun picked() = Files.createTempDirectory("picked").toFile().also {
        host.post("AuroraFiles", "chooseDir")
        host.run(50)
        host.pickDir(it.path)
    }

    /**
     * Returns the first event for this id that has no received field. Progress reports are
     * skipped, so the ending event comes back.
     */
    private fun download(id: String, name: String, path: String = "/song.mp3"): JSONObject {
        files("download", """{"id":"$id","url":"${web.url(path)}","name":"$name"}""")
        return host.await { on.values.flatMap { host.events(it) }.firstOrNull { it.getString("id") == id && !it.has("received") } }
    }

    @Test
    fun chooseDirTakesThePickedFolderOrItsCancel() {
        assertTrue(dir().path.endsWith("/Aurora"))
        val id = host.post("AuroraFiles", "chooseDir")
        host.run(50)
        // The picker must have been started as an open-document-tree intent before it can be
        // answered.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.started.last().action)
        host.pickDir(null)
        assertEquals("用户取消了目录选择", host.reply(id).getJSONObject("error").getString("message"))
        val folder = picked()
        val uri = host.await { files("getDir").getJSONObject("data").getString("uri").takeIf { it.startsWith("content://") } }
        assertTrue(uri, Uri.decode(uri).endsWith(folder.path))
    }

    @Test
    fun listAndFindFileInAPickedFolder() {
        val folder = picked()
        File(folder, "a.mp3").writeBytes(ByteArray(5))
        host.run(50)
        val list = files("list").getJSONObject("data").getJSONArray("files")
        assertEquals(1, list.length())
        assertEquals("a.mp3", list.getJSONObject(0).getString("name"))
        assertEquals(5, files("findFile", """{"name":"a.mp3"}""").getJSONObject("data").getInt("size"))
        assertFalse(files("findFile", """{"name":"b.mp3"}""").getJSONObject("data").getBoolean("exists"))
    }

    @Test
    fun writeReadAndDeleteAText() {
        assertTrue(files("writeText", """{"name":"a.txt","text":"你好"}""").getBoolean("success"))
        assertEquals("你好", files("readText", """{"name":"a.txt"}""").getJSONObject("data").getString("text"))
        files("deleteFile", """{"name":"a.txt"}""")
        assertFalse(File(dir(), "a.txt").exists())
        // A name that climbs out with ../ is refused, and the next line checks that nothing landed
        // beside the folder.
        assertFalse(files("writeText", """{"name":"../x.txt","text":"out"}""").getBoolean("success"))
        assertFalse(File(dir().parentFile, "x.txt").exists())
    }

    @Test
    fun openExternalTakesOnlyWebAndMailLinks() {
        assertTrue(files("openExternal", """{"url":"https://example.com/a"}""").getBoolean("success"))
        host.run(50)
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", host.started.last().let { it.action to it.dataString })
        assertTrue(files("openExternal", """{"url":"mailto:a@b.c"}""").getBoolean("success"))
        assertFalse(files("openExternal", """{"url":"javascript:alert(1)"}""").getBoolean("success"))
    }

    @Test
    fun openAndShareASongThroughTheFileProvider() {
        File(dir(), "s.mp3").writeBytes(song)
        files("openFile", """{"name":"s.mp3"}""")
        files("shareFile", """{"name":"s.mp3"}""")
        host.run(50)
        val (open, share) = host.started.takeLast(2)
        assertEquals("content://cn.dordalor.music.fileprovider/aurora/s.mp3" to "audio/*", open.dataString to open.type)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/mpeg", sent.type)
        @Suppress("DEPRECATION")
        assertEquals(open.data, sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun downloadReportsProgressThenDoneAndNumbersATakenName() {
        assertEquals("s.mp3", download("d1", "s.mp3").getString("name"))
        assertTrue(host.events(on["progress"]).first().getDouble("total") == song.size.toDouble())
        assertArrayEquals(song, File(dir(), "s.mp3").readBytes())
        // The finished s.mp3 now exists, so the same name is numbered to s (1).mp3.
        assertEquals("s (1).mp3", download("d2", "s.mp3").getString("name"))
    }

    @Test
    fun aPartResumesWithRangeAndA200StartsOver() {
        File(dir(), "s.mp3.part").writeBytes(song.copyOf(1000))
        download("d1", "s.mp3")
        // A 1000-byte part makes the download ask for bytes=1000-. The reported total is still the
        // full 200,000, not the 199,000 that are left.
        assertEquals("bytes=1000-", web.requests.last().second.getFirst("Range"))
        assertEquals(song.size.toDouble(), host.events(on["progress"]).first().getDouble("total"), 0.0)
        assertArrayEquals(song, File(dir(), "s.mp3").readBytes())
        // With ranges off, the server answers a full 200, so the 1000 zero bytes of t.mp3.part
        // must be dropped for the file to match the song.
        web.ranges = false
        File(dir(), "t.mp3.part").writeBytes(ByteArray(1000))
        download("d2", "t.mp3")
        assertArrayEquals(song, File(dir(), "t.mp3").readBytes())
    }

    @Test
    fun aMissingUrlFailsWithItsCodeAndAnAssetIsCopied() {
        // A 404 ends in a failed event whose message names the HTTP code.
        assertEquals("服务器返回 HTTP 404", download("d1", "m.mp3", "/missing").getString("message"))
        files("download", """{"id":"d2","url":"file:///android_asset/capacitor.plugins.json","name":"p.json"}""")
        host.await { host.events(on["done"]).firstOrNull { it.getString("id") == "d2" } }
        assertEquals("[]", File(dir(), "p.json").readText().trim())
    }

    @Test
    fun cancelEndsInCanceledAndDeletePartDropsThePart() {
        // Slow serving keeps the download running long enough for the cancel to land after the
        // first progress event.
        web.slow = true
        files("download", """{"id":"d1","url":"${web.url("/song.mp3")}","name":"big.bin"}""")
        host.await { host.events(on["progress"]).firstOrNull() }
        files("cancelDownload", """{"id":"d1"}""")
        host.await { host.events(on["canceled"]).firstOrNull() }
        assertTrue(host.events(on["failed"]).isEmpty())
        // Cancel leaves the .part file in place, and only deletePart removes it.
        assertTrue(File(dir(), "big.bin.part").exists())
        files("deletePart", """{"name":"big.bin"}""")
        assertFalse(File(dir(), "big.bin.part").exists())
    }
}
