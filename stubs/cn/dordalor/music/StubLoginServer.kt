/*
 * Stand-in for the QQ and Netease sign-in services (not rebuilt): one HTTPS server on this
 * machine that answers each endpoint AuroraLogin calls, in the form its callbacks parse. It checks
 * what a request lets it check: the qrsig cookie and its ptqrtoken (hash33), the uin and ptsigx it
 * issued, the p_skey cookie and its g_tk (hash33 from 5381), the authorization code it issued, the
 * MUSIC_U cookie it issued (signed, so one issued by an earlier run still holds), and that WeAPI forms carry params (Base64) and encSecKey (256 hex
 * digits); it cannot read the encrypted WeAPI content and does not try. QR polls step from waiting
 * to scanned to confirmed. stubs/hosts points the services' host names here (jdk.net.hosts.file);
 * its certificate (target/stub-tls.p12, made by the build) is the JVM's trust store.
 */
package cn.dordalor.music

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubLoginServer(port: Int = 443) : AutoCloseable {
    /** "host/path" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val random = SecureRandom()
    private val qrPolls = ConcurrentHashMap<String, Int>() // qrsig -> polls so far
    private val sigs = ConcurrentHashMap<String, String>() // ptsigx -> uin
    private val pSkeys = ConcurrentHashMap<String, String>() // p_skey -> uin
    private val codes = ConcurrentHashMap<String, String>() // authorization code -> uin
    @Volatile private var unikeyPolls = -1 // polls of the latest unikey; -1: none open

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, PASSWORD) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/") { ex -> ex.use { handle(it) } }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val route = host + ex.requestURI.path
        requests.add(route)
        val query = form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        if (host == "music.163.com" && !weapi(form(body))) return send(ex, 400, """{"code":400,"message":"bad weapi form"}""")
        when (route) {
            "ssl.ptlogin2.qq.com/ptqrshow" -> {
                val qrsig = token()
                qrPolls[qrsig] = 0
                ex.responseHeaders.add("Set-Cookie", "qrsig=$qrsig; Path=/; Domain=ptlogin2.qq.com")
                send(ex, 200, qrImage(qrsig), "image/png")
            }
            "ssl.ptlogin2.qq.com/ptqrlogin" -> {
                val qrsig = cookies["qrsig"].orEmpty()
                val polls = qrPolls[qrsig]
                when {
                    polls == null -> send(ex, 200, "ptuiCB('65','0','','0','二维码已失效。', '')")
                    query["ptqrtoken"] != hash33(qrsig, 0).toString() -> send(ex, 403, "bad ptqrtoken")
                    polls < 2 -> {
                        qrPolls[qrsig] = polls + 1
                        send(ex, 200, if (polls == 0) "ptuiCB('66','0','','0','二维码未失效。', '')" else "ptuiCB('67','0','','0','二维码认证中。', '')")
                    }
                    else -> {
                        qrPolls.remove(qrsig)
                        val uin = (100_000_000 + random.nextInt(900_000_000)).toString()
                        val sigx = token()
                        sigs[sigx] = uin
                        val url = "https://ssl.ptlogin2.graph.qq.com/check_sig?pttype=1&uin=$uin&service=ptqrlogin&nodirect=0" +
                            "&ptsigx=$sigx&s_url=https%3A%2F%2Fgraph.qq.com%2Foauth2.0%2Flogin_jump&f_url=&ptlang=2052"
                        send(ex, 200, "ptuiCB('0','0','$url','0','登录成功！', '')")
                    }
                }
            }
            "ssl.ptlogin2.graph.qq.com/check_sig" -> {
                val uin = query["uin"]
                if (uin == null || sigs.remove(query["ptsigx"].orEmpty()) != uin) return send(ex, 403, "bad ptsigx")
                val pSkey = token()
                pSkeys[pSkey] = uin
                ex.responseHeaders.add("Set-Cookie", "p_skey=$pSkey; Path=/; Domain=graph.qq.com")
                ex.responseHeaders.add("Set-Cookie", "p_uin=o$uin; Path=/; Domain=graph.qq.com")
                ex.responseHeaders.add("Location", query["s_url"].orEmpty())
                send(ex, 302, "")
            }
            "graph.qq.com/oauth2.0/authorize" -> {
                val f = form(body)
                val pSkey = cookies["p_skey"].orEmpty()
                val uin = pSkeys[pSkey]
                if (uin == null || f["g_tk"] != hash33(pSkey, 5381).toString()) return send(ex, 403, "bad p_skey or g_tk")
                val code = token()
                codes[code] = uin
                ex.responseHeaders.add("Location", f["redirect_uri"] + "&code=$code&state=" + f["state"])
                send(ex, 302, "")
            }
            "u.y.qq.com/cgi-bin/musicu.fcg" -> {
                val code = Regex("\"code\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                val uin = code?.let { codes.remove(it) }
                    ?: return send(ex, 200, """{"code":0,"req":{"code":1000,"data":{}}}""")
                send(ex, 200, """{"code":0,"req":{"code":0,"data":{"musicid":$uin,"musickey":"Q_H_L_${token()}"}}}""")
            }
            "music.163.com/weapi/login/qrcode/unikey" -> {
                unikeyPolls = 0
                send(ex, 200, """{"code":200,"unikey":"${token()}"}""")
            }
            "music.163.com/weapi/login/qrcode/client/login" -> {
                val polls = unikeyPolls
                when {
                    polls < 0 -> send(ex, 200, """{"code":800,"message":"二维码不存在或已过期"}""")
                    polls < 2 -> {
                        unikeyPolls = polls + 1
                        send(ex, 200, """{"code":${801 + polls},"message":"waiting"}""")
                    }
                    else -> {
                        unikeyPolls = -1
                        send(ex, 200, """{"code":803,"message":"授权登陆成功","cookie":"${issue(ex)}"}""")
                    }
                }
            }
            "music.163.com/weapi/sms/captcha/sent" -> send(ex, 200, """{"code":200,"data":true}""")
            "music.163.com/weapi/w/login/cellphone", "music.163.com/weapi/login/cellphone",
            "music.163.com/weapi/register/cellphone" -> {
                val userId = 10_000L + random.nextInt(1_000_000)
                send(ex, 200, """{"code":200,${account(userId)},"cookie":"${issue(ex, userId)}"}""")
            }
            "music.163.com/weapi/nuser/account/get" -> {
                val userId = userOf(cookies["MUSIC_U"].orEmpty())
                send(ex, 200, if (userId == null) """{"code":301,"account":null,"profile":null}""" else """{"code":200,${account(userId)}}""")
            }
            else -> send(ex, 404, "no such endpoint")
        }
    }

    /** Issues an account's login: Set-Cookie headers, and the same cookie for the body. */
    private fun issue(ex: HttpExchange, userId: Long = 10_000L + random.nextInt(1_000_000)): String {
        val token = musicU(userId)
        val csrf = token().take(32)
        ex.responseHeaders.add("Set-Cookie", "MUSIC_U=$token; Max-Age=1296000; Path=/; HTTPOnly")
        ex.responseHeaders.add("Set-Cookie", "__csrf=$csrf; Max-Age=1296010; Path=/")
        return "MUSIC_U=$token; __csrf=$csrf"
    }

    private fun musicU(userId: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIGNING_KEY, "HmacSHA256")) }
        return "$userId." + hex(mac.doFinal(userId.toString().toByteArray()))
    }

    private fun userOf(musicU: String) = musicU.substringBefore('.').toLongOrNull()?.takeIf { musicU(it) == musicU }

    private fun account(userId: Long) = """"account":{"id":$userId,"userName":"1_$userId"},""" +
        """"profile":{"userId":$userId,"nickname":"用户$userId","avatarUrl":"https:\/\/p1.music.126.net\/$userId.jpg","vipType":0}"""

    private fun weapi(f: Map<String, String>) =
        f["params"]?.matches(Regex("[A-Za-z0-9+/]+=*")) == true && f["encSecKey"]?.matches(Regex("[0-9a-f]{256}")) == true

    private fun token() = hex(ByteArray(24).also { random.nextBytes(it) })

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** A QR-sized picture whose modules come from the qrsig's bits (not a scannable code). */
    private fun qrImage(qrsig: String): ByteArray {
        val image = BufferedImage(37, 37, BufferedImage.TYPE_INT_RGB)
        val bits = qrsig.toBigInteger(16)
        for (y in 0 until 37) for (x in 0 until 37) {
            image.setRGB(x, y, if (bits.testBit((y * 37 + x) % bits.bitLength().coerceAtLeast(1))) 0 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, status: Int, text: String, type: String = "text/plain; charset=utf-8") =
        send(ex, status, text.toByteArray(Charsets.UTF_8), type)

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val SIGNING_KEY = "stub-login-music-u".toByteArray()

        fun hash33(s: String, seed: Int): Int {
            var h = seed
            for (c in s) h += (h shl 5) + c.code
            return h and 0x7fffffff
        }

        fun form(text: String?): Map<String, String> = text.orEmpty().split("&").map { it.split("=", limit = 2) }
            .filter { it.size == 2 }.associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }
    }
}
