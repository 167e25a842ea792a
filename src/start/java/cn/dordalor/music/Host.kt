/*
 * The host's side under Robolectric: what Android itself would do for the app, and what a web page
 * does through the bridge. Used by the start (AppStart) and by the tests; the app's code is not
 * changed for it.
 */
package cn.dordalor.music

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.media.AudioTrack
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import androidx.media3.session.MediaSessionService
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView

/** Robolectric has no WebView provider: the bridge gets a controller that does nothing. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** Robolectric's resolver queries a provider in the pre-O form, which a DocumentsProvider refuses; Android uses the Bundle form. */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var real: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, Bundle(), null)
}

/**
 * The device's audio output: takes PCM into a 250 ms buffer and plays it at its sample rate on the
 * looper clock, where Robolectric's takes a whole track at once and has it heard at once.
 */
@Implements(AudioTrack::class)
class ShadowDeviceAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var playingSince = -1L

    private fun head() = minOf(written, played + if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000)

    private fun room(size: Int): Int {
        val frame = track.channelCount * 2
        return minOf(size, ((track.sampleRate / 4 - (written - head())) * frame).toInt().coerceAtLeast(0) / frame * frame)
    }

    private fun wrote(bytes: Int) = bytes.also { if (it > 0) written += it / (track.channelCount * 2) }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean) =
        wrote(super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking))

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, sizeInBytes: Int, format: Int, blocking: Boolean) =
        wrote(super.native_write_native_bytes(buffer, position, room(sizeInBytes), format, blocking))

    @Implementation
    override fun getPlaybackHeadPosition() = head().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        played = head()
        playingSince = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        written = 0
        played = 0
    }
}

class Host(private val print: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    val replies = CopyOnWriteArrayList<JSONObject>()
    val started = CopyOnWriteArrayList<Intent>()
    private var nextId = 0
    private val service: ServiceController<PlaybackService>
    val main: ActivityController<MainActivity>
    private val windows = ArrayList<ActivityController<out Activity>>()
    private val page: MessageHandler
    val signIn = StubLoginServer()

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "134.0" })
        // Android binds the media session service when the plugin's controller asks for it.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val cn = ComponentName(app, PlaybackService::class.java)
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn))
        shadowOf(app).setComponentNameAndServiceForBindService(cn, binder)
        // The system's document provider that serves picked folders.
        Robolectric.buildContentProvider(StubDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = StubDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = main.get().bridge
        page = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                val reply = JSONObject().put("callbackId", call.callbackId).put("pluginId", call.pluginId)
                    .put("methodName", call.methodName).put("success", error == null)
                if (error != null) reply.put("error", error.wrap()) else if (success != null) reply.put("data", success.wrap())
                replies.add(reply)
                print(reply.toString())
                super.sendResponseMessage(call, success, error)
            }
        }
    }

    private fun PluginResult.wrap() = JSONObject(toString())

    /** The player behind the media session. */
    fun player() = service.get().sessions.first().player

    /** Posts a message as the web page does; returns its callbackId. */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val id = "cb" + nextId++
        page.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString(),
        )
        return id
    }

    /** A call as the page would make it, for handing to a plugin's callback directly; its replies come to [replies]. */
    fun pluginCall(pluginId: String, methodName: String) = PluginCall(page, pluginId, "cb" + nextId++, methodName, JSObject())

    /** Adds a listener for each event; returns their callbackIds by event name. */
    fun listen(pluginId: String, vararg names: String) =
        names.associateWith { post(pluginId, "addListener", JSONObject().put("eventName", it)) }

    /** The events that came to a listener's callbackId. */
    fun events(callbackId: String?) = replies.filter { it.getString("callbackId") == callbackId }.map { it.getJSONObject("data") }

    /** Posts a call and waits for its first reply. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), ms: Long = 15_000) =
        reply(post(pluginId, methodName, options), ms)

    /** Waits for the first reply to [callbackId]. */
    fun reply(callbackId: String, ms: Long = 15_000) = await(ms) { replies.firstOrNull { it.getString("callbackId") == callbackId } }

    /** Lets the app run until [found] gives a value, for [ms] at most. */
    fun <T> await(ms: Long = 15_000, found: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "nothing came within $ms ms" }
            run(20)
        }
    }

    /** Lets the app run for [ms]: real threads get the time, and the main looper's clock moves with it. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            startedActivities()
        } while (System.currentTimeMillis() < end)
    }

    /** Activities the app starts: printed, and this app's own ones opened as Android would. */
    private fun startedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            started.add(intent)
            print(JSONObject().put("activity", describe(intent)).toString())
            val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            if (cls != MainActivity::class.java.name) {
                windows.add(Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup())
            }
        }
    }

    private fun describe(intent: Intent): JSONObject = JSONObject().put("action", intent.action)
        .put("data", intent.dataString).put("type", intent.type).put("flags", intent.flags)
        .put("component", intent.component?.className).put("extras", extras(intent.extras))

    @Suppress("DEPRECATION")
    private fun extras(b: Bundle?): JSONObject? = b?.let {
        JSONObject().apply { for (k in it.keySet()) it.get(k).let { v -> put(k, if (v is Intent) describe(v) else v?.toString()) } }
    }

    /** The last window this app opened that is still showing. */
    fun window(): Activity? = windows.lastOrNull { !it.get().isFinishing }?.get()

    /** What a login page does: sets a cookie in Android's cookie jar. */
    fun cookie(url: String, value: String) = CookieManager.getInstance().setCookie(url, value)

    /** The user presses back in the top window. */
    @Suppress("DEPRECATION")
    fun back() = window()?.onBackPressed()

    /** The system folder picker answers the app's request: the folder [dir] as a document tree, or a cancel (null). */
    fun pickDir(dir: String?) {
        val tree = dir?.let { DocumentsContract.buildTreeDocumentUri(StubDocumentsProvider.AUTHORITY, File(it).absolutePath) }
        shadowOf(main.get()).receiveResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), if (tree == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, tree?.let { Intent().setData(it) })
    }

    /** Android destroys the windows the app opened. */
    fun closeWindows() {
        windows.forEach { it.pause().stop().destroy() }
        windows.clear()
    }

    fun close() {
        closeWindows()
        main.pause().stop().destroy()
        service.destroy()
        signIn.close()
    }
}

fun json(s: String) = JSObject(s)
