/*
 * Exposes a Capacitor plugin that lets the web layer manage one music directory. That directory is
 * either a SAF tree the user picked, kept in shared preferences, or an app-specific Aurora folder.
 * Every file method resolves the directory through dirDoc and then looks files up by display name
 * in it. Downloads each run on their own thread, write into name.part, resume with an HTTP Range
 * header when a non-empty part exists, and report through progress, done, failed and canceled
 * listener events. activeCalls maps download ids to their OkHttp calls so cancelDownload and
 * handleOnDestroy can abort them.
 */
package cn.dordalor.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

// 用户可见音乐目录：
// - 用户可选任意目录（SAF 目录树授权，持久读写）；没选过时落到 Android/data/<pkg>/files/Aurora/
//   （外部目录不可用时用 filesDir/Aurora/）
// - 下载先落 <name>.part，完成后再重命名为目标名
// - 下载支持续传（.part + HTTP Range），多任务并行（每任务一个 OkHttp Call）
@CapacitorPlugin(
    name = "AuroraFiles",
    permissions = [Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"])],
)
/**
 * One instance serves all calls. Its download threads share the OkHttp client, the stored tree URI
 * and activeCalls, which is the only state that cancel and destroy touch.
 */
class AuroraFilesPlugin : Plugin() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by the caller-supplied download id. A second download with the same id replaces the
     * earlier entry, so only the latest call can be cancelled through that id.
     */
    private val activeCalls = ConcurrentHashMap<String, Call>()
    /**
     * Shared by all downloads. The 60 s read timeout applies to each read rather than the whole
     * transfer, so a long download is not cut off while data keeps arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null until a directory has been chosen. The stored string is parsed back without
     * checking that the grant still exists.
     */
    private fun treeUri(): Uri? = prefs().getString(KEY_TREE, null)?.toUri()

    /**
     * The external app-specific folder needs no storage permission, and the internal files dir is
     * used when it is null. The mkdirs result is ignored, so a failure only shows when files are
     * created later.
     */
    private fun defaultDir(): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "Aurora")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Prefers the chosen tree, and falls back to the default folder if fromTreeUri throws or
     * returns null. Because fromFile does not return null, the callers' no-dir rejects act only as
     * a guard.
     */
    private fun dirDoc(): DocumentFile? {
        treeUri()?.let { uri -> runCatching { DocumentFile.fromTreeUri(context, uri) }.getOrNull()?.let { return it } }
        return DocumentFile.fromFile(defaultDir())
    }

    // ── 目录 ──

    @PluginMethod
    fun getDir(call: PluginCall) {
        val dir = dirDoc() ?: return call.reject("no-dir")
        call.resolve(JSObject().apply { put("uri", dir.uri.toString()) })
    }

    @PluginMethod
    fun chooseDir(call: PluginCall) {
        // These grant flags let the picker return a tree whose access onDirResult can then
        // persist.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
        // The result is routed to onDirResult by its method name.
        startActivityForResult(call, intent, "onDirResult")
    }

    @ActivityCallback
    private fun onDirResult(call: PluginCall, result: ActivityResult) {
        // A cancelled picker returns no data, so a null URI counts as a cancel.
        val uri = result.data?.data
        if (uri == null) {
            call.reject("用户取消了目录选择")
            return
        }
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Persisting the grant keeps access across restarts; without it, the stored URI would stop
        // working once the process ends.
        context.contentResolver.takePersistableUriPermission(uri, flags)
        // Saved only after the grant succeeds, so if takePersistableUriPermission throws, the
        // previous directory stays in effect.
        prefs().edit().putString(KEY_TREE, uri.toString()).apply()
        call.resolve(JSObject().apply { put("uri", uri.toString()) })
    }

    // ── 列表与读写 ──

    private fun fileEntries(dir: DocumentFile): JSArray {
        // Lists every child, including .part files and subdirectories. A child without a name is
        // reported with an empty string.
        val arr = JSArray()
        for (f in dir.listFiles()) {
            arr.put(JSObject().apply {
                put("name", f.name ?: "")
                put("size", f.length())
                put("modified", f.lastModified())
                put("uri", f.uri.toString())
            })
        }
        return arr
    }

    @PluginMethod
    fun list(call: PluginCall) {
        val dir = dirDoc() ?: return call.reject("no-dir")
        call.resolve(JSObject().apply { put("files", fileEntries(dir)) })
    }

    @PluginMethod
    fun findFile(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        // findFile scans the directory listing by display name, so on SAF trees each lookup costs
        // a full listing.
        val file = dir.findFile(name)
        call.resolve(JSObject().apply {
            // A missing file still resolves, with exists false and size 0, rather than rejecting.
            if (file != null && file.exists()) {
                put("exists", true)
                put("size", file.length())
            } else {
                put("exists", false)
                put("size", 0.0)
            }
        })
    }

    /**
     * 在目录中创建一个**确定 name** 的文件。
     *  - file:// scheme（本地目录）：直接用 java.io.File 精确创建；存在先删、再 createNewFile
     *  - SAF 授权（DocumentsContract tree）走 DocumentFile，创建前先 findFile 删掉同名文件
     */
    private fun createExactFile(dir: DocumentFile, name: String): DocumentFile? {
        // A file scheme means the default folder; chosen trees use content URIs.
        if (dir.uri.scheme == "file") {
            val base = File(dir.uri.path!!)
            val f = File(base, name)
            // Rejects names that resolve outside the folder, such as ../x or a/../../x. The
            // separator suffix also stops a sibling folder like Aurora2 from matching the prefix
            // Aurora.
            if (!f.canonicalPath.startsWith(base.canonicalPath + File.separator)) return null
            // Deleting first matters because createNewFile returns false for an existing file; it
            // also makes the content start empty.
            if (f.exists()) f.delete()
            return if (f.createNewFile()) DocumentFile.fromFile(f) else null
        }
        // Deleting first keeps the exact name, since a SAF provider may otherwise give the new
        // document an altered name when one already exists.
        dir.findFile(name)?.delete()
        return dir.createFile("application/octet-stream", name)
    }

    @PluginMethod
    fun writeText(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        // If no text is given, an empty file is written.
        val text = call.getString("text") ?: ""
        val dir = dirDoc() ?: return call.reject("no-dir")
        try {
            val file = createExactFile(dir, name)
                ?: return call.reject("创建文件失败：" + name)
            // Mode w writes from the start. A null stream rejects after the file was already
            // created, which leaves it empty.
            context.contentResolver.openOutputStream(file.uri, "w")?.use {
                it.write(text.toByteArray(Charsets.UTF_8))
            } ?: return call.reject("无法打开输出流：" + name)
            call.resolve()
        } catch (e: IOException) { call.reject("写入失败：" + e.message) }
    }

    @PluginMethod
    fun readText(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        // The whole file is read into memory in one go.
        val file = dir.findFile(name) ?: return call.reject("not-found")
        try {
            val text = context.contentResolver.openInputStream(file.uri)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            call.resolve(JSObject().apply { put("text", text) })
        } catch (e: IOException) { call.reject("读取失败：" + e.message) }
    }

    @PluginMethod
    fun deleteFile(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        // Deleting a missing file still resolves, so repeated calls are harmless.
        dir.findFile(name)?.delete()
        call.resolve()
    }

    @PluginMethod
    fun openExternal(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url is required")
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto:")) {
            return call.reject("只支持 http/https/mailto 链接")
        }
        val result = runCatching {
            val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
        if (result.isFailure) return call.reject("打开浏览器失败：" + result.exceptionOrNull()?.message)
        call.resolve()
    }

    /**
     * 用系统播放器打开列表里的文件。
     *  - 本地文件（file://）：改用 FileProvider content:// URI 交给播放器
     *  - SAF 授权（content://）：URI 本身就是 content://，直接授读给播放器
     */
    @PluginMethod
    fun openFile(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        val file = dir.findFile(name) ?: return call.reject("not-found")
        // getUriForFile throws unless a provider with the authority packageName.fileprovider
        // covers this folder; that exception becomes the reject below.
        val shareable: Uri = if (file.uri.scheme == "file") {
            runCatching {
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(file.uri.path!!))
            }.getOrElse { e -> return call.reject("文件路径不可用：" + e.message) }
        } else {
            file.uri
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(shareable, "audio/*")
            // The read flag lets the chosen player open a content URI it holds no grant for.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // When no app handles the intent, startActivity throws and the call rejects.
            bridge.activity.startActivity(intent)
            call.resolve()
        } catch (e: Exception) { call.reject("没有可用的播放器打开该文件") }
    }

    /** 供分享/外部打开用：本地文件走 FileProvider，content:// 原样返回 */
    private fun shareableUri(doc: DocumentFile): Uri? {
        // Same conversion as openFile, but failures become null for the caller to reject.
        return if (doc.uri.scheme == "file") {
            runCatching {
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(doc.uri.path!!))
            }.getOrNull()
        } else {
            doc.uri
        }
    }

    /** 系统分享面板：把歌分享给其它 app。 */
    @PluginMethod
    fun shareFile(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        val file = dir.findFile(name) ?: return call.reject("not-found")
        val uri = shareableUri(file) ?: return call.reject("文件路径不可用")
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The type comes from the extension; for example, song.FLAC gives audio/flac.
            type = mimeOf(name)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "分享《$name》")
        try {
            bridge.activity.startActivity(chooser)
            call.resolve()
        } catch (e: Exception) { call.reject("没有可用的分享目标") }
    }

    private fun mimeOf(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp3" -> "audio/mpeg"
            "aac" -> "audio/aac"
            "ogg", "opus" -> "audio/ogg"
            "flac" -> "audio/flac"
            "wav" -> "audio/wav"
            "m4a", "mp4" -> "audio/mp4"
            else -> "audio/*"
        }
    }

    // ── 下载（.part 独占 + 分块续传 + 多任务并行）──

    @PluginMethod
    fun download(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id is required")
        val url = call.getString("url") ?: return call.reject("url is required")
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        val headers = HashMap<String, String>()
        // Values that are not strings are skipped. These headers are applied after User-Agent, so
        // a supplied User-Agent replaces UA.
        call.getObject("headers")?.let { o ->
            for (k in o.keys()) o.getString(k)?.let { v -> headers[k] = v }
        }
        // Each download gets one plain thread; no pool limits how many run at once.
        Thread {
            try {
                val partName = "$name.part"
                // Bundled assets are copied rather than fetched. The copy always starts fresh,
                // emits no progress, and is never put in activeCalls, so it cannot be cancelled.
                if (url.startsWith("file:///android_asset/")) {
                    val assetPath = url.removePrefix("file:///android_asset/")
                    dir.findFile(partName)?.delete()
                    val part = createExactFile(dir, partName)
                        ?: throw IOException("无法创建下载文件（目录不可写？）")
                    context.assets.open(assetPath).use { input ->
                        val output = context.contentResolver.openOutputStream(part.uri, "w")
                            ?: throw IOException("无法打开写入流")
                        output.use { out -> input.copyTo(out, bufferSize = 65536) }
                    }
                    val size = part.length()
                    // The size is read from the part before the rename.
                    emitDone(id, resolveConflictAndRename(dir, part, name), size)
                    return@Thread
                }
                // A part left from an earlier attempt decides whether to resume.
                var part = dir.findFile(partName)
                val existing = part?.length() ?: 0L
                val request = Request.Builder().url(url)
                    .header("User-Agent", UA)
                headers.forEach { (k, v) -> request.header(k, v) }
                var offset = existing
                // For example, a 3 MB part sends bytes=3145728-. The server may still answer 200
                // with the full body, which is handled below.
                if (existing > 0) {
                    request.header("Range", "bytes=$existing-")
                } else {
                    // An empty part is removed and recreated after the response arrives.
                    part?.delete()
                    offset = 0L
                    part = null
                }
                val httpCall = client.newCall(request.build())
                // The call is registered before execute so cancelDownload can also abort the
                // blocking request.
                activeCalls[id] = httpCall
                val response = httpCall.execute()
                val code = response.code
                // Any other status, including a 416 answer to the Range, fails and leaves the part
                // untouched.
                if (code != 200 && code != 206) {
                    response.close()
                    emitFailed(id, "服务器返回 HTTP $code")
                    return@Thread
                }
                val body = response.body ?: run {
                    response.close()
                    emitFailed(id, "响应体为空")
                    return@Thread
                }
                // A 200 means the server ignored the Range, so the part is recreated and counting
                // restarts at zero; a 206 appends to the existing part.
                if (code == 200) {
                    part?.delete()
                    part = createExactFile(dir, partName)
                        ?: run { response.close(); emitFailed(id, "无法创建下载文件（目录不可写？）"); return@Thread }
                    offset = 0L
                } else if (part == null) {
                    // 续传却没 part 文件：新建一个
                    part = createExactFile(dir, partName)
                        ?: run { response.close(); emitFailed(id, "无法创建下载文件（目录不可写？）"); return@Thread }
                }
                // contentLength is -1 when unknown, and coercing it to 0 makes total equal the
                // resume offset. For example, offset 3145728 plus len 1000000 gives total 4145728.
                val len = body.contentLength()
                val total = offset + len.coerceAtLeast(0L)
                // Mode wa appends for 206, while w truncates.
                val mode = if (code == 206) "wa" else "w"
                val out = context.contentResolver.openOutputStream(part.uri, mode)
                if (out == null) {
                    response.close()
                    emitFailed(id, "无法打开写入流")
                    return@Thread
                }
                // done starts at offset, so progress includes the bytes already on disk.
                var done = offset
                var windowBytes = 0L
                var windowStart = System.currentTimeMillis()
                // Because lastEmit starts at 0, the first chunk emits at once.
                var lastEmit = 0L
                body.byteStream().use { input ->
                    out.use { output ->
                        val buf = ByteArray(65536)
                        var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            output.write(buf, 0, n)
                            done += n
                            windowBytes += n
                            val now = System.currentTimeMillis()
                            // Emits about every 400 ms at most. Speed is bytes per second since
                            // the last emit; for example, 262144 bytes in 500 ms gives 524288.
                            if (now - lastEmit >= 400) {
                                val speed = windowBytes * 1000 / (now - windowStart).coerceAtLeast(1)
                                emitProgress(id, done, total, speed)
                                windowStart = now
                                lastEmit = now
                                windowBytes = 0L
                            }
                        }
                    }
                }
                // Reached when the stream ends. If the rename throws an IOException, the handler
                // below reports failed, since the call was not cancelled.
                emitDone(id, resolveConflictAndRename(dir, part, name), done)
            } catch (e: IOException) {
                // Cancelling makes execute or read throw an IOException, and isCanceled tells that
                // apart from a network error. In both cases the part file is kept for a later
                // resume.
                val httpCall = activeCalls.remove(id)
                if (httpCall != null && httpCall.isCanceled()) {
                    notifyListeners("canceled", JSObject().apply { put("id", id) })
                } else {
                    emitFailed(id, e.message ?: "网络错误")
                }
            } catch (e: Exception) {
                // Failures that are not IOExceptions are always reported as failed.
                activeCalls.remove(id)
                emitFailed(id, e.message ?: "下载异常")
            }
        }.start()
        // Resolves as soon as the thread starts; the outcome arrives only through events carrying
        // id.
        call.resolve()
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id is required")
        // The entry stays for the download thread, which removes it and reports the cancel.
        activeCalls[id]?.cancel()
        // Resolves whether or not the id was active.
        call.resolve()
    }

    @PluginMethod
    fun deletePart(call: PluginCall) {
        val name = call.getString("name") ?: return call.reject("name is required")
        val dir = dirDoc() ?: return call.reject("no-dir")
        // Discards resume data so the next download of name starts from zero.
        dir.findFile("$name.part")?.delete()
        call.resolve()
    }

    private fun emitProgress(id: String, received: Long, total: Long, speed: Long) {
        val data = JSObject().apply {
            put("id", id); put("received", received.toDouble()); put("total", total.toDouble()); put("speed", speed.toDouble())
        }
        notifyListeners("progress", data)
    }

    private fun emitFailed(id: String, message: String) {
        // Removing here also covers early failures that return without throwing.
        activeCalls.remove(id)
        val data = JSObject().apply { put("id", id); put("message", message) }
        notifyListeners("failed", data)
    }

    private fun emitDone(id: String, name: String, size: Long) {
        // Removal ends cancel tracking once the file has its final name.
        activeCalls.remove(id)
        val data = JSObject().apply { put("id", id); put("name", name); put("size", size.toDouble()) }
        notifyListeners("done", data)
    }

    /**
     * 把 .part 重命名成目标名（含同名去重：若 name 已存在则变 name (1)/(2)/...），返回最终文件名。
     */
    private fun resolveConflictAndRename(dir: DocumentFile, part: DocumentFile, name: String): String {
        // For example, with a.mp3 and a (1).mp3 present, the loop stops at 2 and returns a
        // (2).mp3.
        var finalName = name
        if (dir.findFile(finalName) != null) {
            // With dot > 0, a name with a leading dot such as .mp3 stays whole and becomes .mp3
            // (1).
            val dot = name.lastIndexOf('.')
            val base = if (dot > 0) name.substring(0, dot) else name
            val ext = if (dot > 0) name.substring(dot) else ""
            var i = 1
            while (dir.findFile("$base ($i)$ext") != null) i++
            finalName = "$base ($i)$ext"
        }
        // A failed rename leaves the .part file in place.
        if (!part.renameTo(finalName)) {
            throw IOException("下载完成但重命名失败")
        }
        return finalName
    }

    override fun handleOnDestroy() {
        // Because the map is cleared next, the interrupted threads find no entry and report failed
        // rather than canceled.
        for (c in activeCalls.values) c.cancel()
        activeCalls.clear()
        super.handleOnDestroy()
    }

    companion object {
        private const val PREFS = "aurora_files"
        /**
         * Holds the chosen tree URI string.
         */
        private const val KEY_TREE = "download_tree"
        /**
         * Sent on every HTTP download unless the caller's headers override it.
         */
        private const val UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Mobile Safari/537.36"
    }
}
