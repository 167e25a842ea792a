package cn.dordalor.music

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A local HTTP server for the tests: serves [files], answers Range with 206 unless [ranges] is off,
 * sends slowly when [slow] is on, records requests.
 */
class WebServer(val files: MutableMap<String, ByteArray> = HashMap()) : AutoCloseable {
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    var ranges = true
    var slow = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestURI.path to ex.requestHeaders)
            val body = files[ex.requestURI.path]
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            when {
                body == null -> ex.sendResponseHeaders(404, -1)
                from != null && ranges -> {
                    ex.sendResponseHeaders(206, (body.size - from).toLong())
                    ex.responseBody.write(body, from, body.size - from)
                }
                else -> {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    for (at in body.indices step 65536) {
                        ex.responseBody.write(body, at, minOf(65536, body.size - at))
                        if (slow) Thread.sleep(100)
                    }
                }
            }
            ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        /** A mono 16-bit WAV of [ms] milliseconds of a tone. */
        fun wav(ms: Int, rate: Int = 8000): ByteArray {
            val n = rate * ms / 1000
            val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) b.putShort((8000 * Math.sin(i * 0.35)).toInt().toShort())
            return b.array()
        }
    }
}
