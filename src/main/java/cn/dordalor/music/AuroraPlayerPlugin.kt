/*
 * Bridges the JavaScript methods to a media3 MediaController bound to PlaybackService, and reports
 * playback back to JavaScript as "state", "ended" and "error" events. Every plugin method goes
 * through ensureController, which connects once, lazily, queues calls made before the connection
 * completes, then runs them in order or rejects them all if it fails. While playing, a 500 ms
 * ticker on the main looper pushes position updates. The load method also stores request headers
 * in PlaybackBus, where HeaderDataSourceFactory reads them when it opens the stream.
 */
package cn.dordalor.music

import android.content.ComponentName
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.MoreExecutors

@CapacitorPlugin(name = "AuroraPlayer")
class AuroraPlayerPlugin : Plugin() {

    private var controller: MediaController? = null
    private val main = Handler(Looper.getMainLooper())
    private var ticker: Runnable? = null
    private var connecting = false
    // Calls made before the controller is ready wait here, in order, until it connects.
    private val pending = ArrayList<Pair<PluginCall, (MediaController) -> Unit>>()

    // ── 控制器惰性连接 ────────────────────────────────────────
    private fun ensureController(call: PluginCall, ready: (MediaController) -> Unit) {
        // Posting keeps the check, the queueing and the later draining of pending on the main
        // looper, so they never interleave.
        main.post {
            // The controller is assigned before connecting is cleared, so a call arriving in that
            // gap queues behind the earlier waiters instead of overtaking them.
            controller?.takeIf { !connecting }?.let {
                ready(it)
                return@post
            }
            pending.add(call to ready)
            // Only one connection attempt runs at a time. Later callers just join pending.
            if (connecting) return@post
            connecting = true
            val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
            val future = MediaController.Builder(context, token).buildAsync()
            // directExecutor runs this on whichever thread completes the future, so the waiting
            // calls are posted back to the main looper.
            future.addListener({
                try {
                    val c = future.get()
                    controller = c
                    c.addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            emitState(c)
                            // The ticker runs only while playing. Each pause or stop ends the
                            // position updates until playback resumes.
                            if (isPlaying) startTicker() else stopTicker()
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Only STATE_ENDED is forwarded here. Play/pause changes already
                            // arrive through onIsPlayingChanged.
                            if (playbackState == Player.STATE_ENDED) {
                                stopTicker()
                                notifyListeners("ended", JSObject())
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            stopTicker()
                            val data = JSObject()
                            data.put("message", "播放失败（${error.errorCodeName}）")
                            notifyListeners("error", data)
                        }
                    })
                    // Each waiting block resolves its own call, in the order the calls arrived.
                    main.post { connecting = false; pending.forEach { it.second(c) }; pending.clear() }
                } catch (e: Exception) {
                    Log.e("AuroraPlayer", "MediaController 连接失败", e)
                    // The controller stays null on failure, so the next call starts a fresh
                    // connection attempt.
                    main.post { connecting = false; pending.forEach { it.first.reject("MediaController 连接失败") }; pending.clear() }
                }
            }, MoreExecutors.directExecutor())
        }
    }

    // ── 方法实现 ──────────────────────────────────────────────
    @PluginMethod
    fun load(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrEmpty()) {
            call.reject("url is required")
            return
        }
        val headers = HashMap<String, String>()
        // Only entries with string values are copied. The map is replaced on every load, so a load
        // without headers clears the previous ones.
        call.getObject("headers")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                obj.getString(k)?.let { v -> headers[k] = v }
            }
        }
        // This is stored before the controller is reached, so data sources opened for this item
        // see these headers.
        PlaybackBus.headers = headers

        val meta = MediaMetadata.Builder()
            .setTitle(call.getString("title"))
            .setArtist(call.getString("artist"))
            .setAlbumTitle(call.getString("album"))
            .setArtworkUri(call.getString("coverUrl")?.let { Uri.parse(it) })
            .build()
        val item = MediaItem.Builder().setUri(url).setMediaMetadata(meta).build()
        // When autoplay is absent it defaults to true.
        val autoplay = call.getBoolean("autoplay", true) ?: true
        // Out-of-range values are clamped: 1.7 becomes 1.0 and -0.2 becomes 0.0. A missing value
        // means full volume.
        val vol = (call.getDouble("volume") ?: 1.0).coerceIn(0.0, 1.0).toFloat()

        ensureController(call) { c ->
            c.setMediaItem(item, /* startPositionMs = */ 0L)
            c.volume = vol
            c.prepare()
            // pause() leaves the prepared item waiting at position 0 rather than starting it.
            if (autoplay) c.play() else c.pause()
            // This is emitted at once, so JavaScript sees the new item before the call resolves.
            // Duration is usually still unknown here and reports 0.
            emitState(c)
            call.resolve()
        }
    }

    @PluginMethod
    fun play(call: PluginCall) {
        ensureController(call) { it.play(); call.resolve() }
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        ensureController(call) { it.pause(); call.resolve() }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Clearing the items means a later play() has nothing to play until load is called again.
        ensureController(call) { it.stop(); it.clearMediaItems(); call.resolve() }
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        // Fractional milliseconds are truncated, so 1234.9 becomes 1234. A missing value seeks to
        // the start.
        val ms = (call.getDouble("ms") ?: 0.0).toLong()
        ensureController(call) { it.seekTo(ms); call.resolve() }
    }

    @PluginMethod
    fun volume(call: PluginCall) {
        val v = (call.getDouble("v") ?: 1.0).coerceIn(0.0, 1.0).toFloat()
        ensureController(call) { it.volume = v; call.resolve() }
    }

    // ── 状态推送（500ms）──────────────────────────────────────
    private fun startTicker() {
        // Cancelling first ensures at most one ticker loop is scheduled.
        stopTicker()
        ticker = object : Runnable {
            override fun run() {
                val c = controller ?: return
                // The loop stops rescheduling itself once playback stops, even if stopTicker is
                // never called.
                if (c.isPlaying) {
                    emitState(c)
                    main.postDelayed(this, 500)
                }
            }
        }
        main.post(ticker!!)
    }

    private fun stopTicker() {
        ticker?.let { main.removeCallbacks(it) }
        ticker = null
    }

    private fun emitState(c: MediaController) {
        val data = JSObject()
        data.put("playing", c.isPlaying)
        data.put("position", c.currentPosition.toDouble())
        val dur = c.duration
        // An unknown length, such as before preparation finishes, is sent as 0.0 rather than
        // C.TIME_UNSET.
        data.put("duration", if (dur == C.TIME_UNSET) 0.0 else dur.toDouble())
        notifyListeners("state", data)
    }

    override fun handleOnDestroy() {
        stopTicker()
        // Releasing drops the session connection. A later call would reconnect through
        // ensureController.
        controller?.release()
        controller = null
        super.handleOnDestroy()
    }
}
