package stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Stand-in for www.youtube.com and ipinfo.io: one HTTPS server on 127.0.0.1:443, keyed for both
 * names with the keystore that the build makes (the trust store, javax.net.ssl.trustStore);
 * stubs/hosts sends both names here. A PROXY protocol v1 line, when one comes first, gives the
 * address that it sees. /watch?v=… is a watch page as YouTube serves it to that address (its
 * remoteHost, its GL and its player, with adverts when World says so, or none for a robot
 * check); /ADDRESS/json is what ipinfo.io says of the address, or 404 when World lacks it.
 */
object StandInWeb {
    private var server: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        val server = ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))
        this.server = server
        thread(isDaemon = true, name = "stand-in web") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { socket.use { runCatching { answer(it, tls) } } }
            }
        }
    }

    private fun answer(socket: Socket, tls: SSLContext) {
        val raw = socket.getInputStream()
        val first = raw.read()
        var seen = socket.inetAddress.hostAddress
        var consumed = byteArrayOf(first.toByte())
        if (first == 'P'.code) {
            // "PROXY TCP4 source destination source-port destination-port"
            val line = StringBuilder("P")
            while (true) raw.read().let { if (it < 0 || it == '\n'.code) break else line.append(it.toChar()) }
            seen = line.split(" ")[2]
            consumed = byteArrayOf()
        }
        val secure = tls.socketFactory.createSocket(socket, ByteArrayInputStream(consumed), true)
        val request = secure.getInputStream().bufferedReader()
        val path = request.readLine().split(" ")[1]
        while (!request.readLine().isNullOrEmpty()) continue
        val asked = Regex("/([^/]+)/json").matchEntire(path)?.let { World.find(it.groupValues[1]) }
        val (status, body) = when {
            path.startsWith("/watch?v=") -> "200 OK" to watchPage(seen, World.find(seen))
            asked != null -> "200 OK" to """{"ip":"${asked.address}","city":"${asked.city}",""" +
                """"country":"${asked.country}","org":"${asked.owner}"}"""
            else -> "404 Not Found" to """{"status":404,"error":{"title":"Wrong ip"}}"""
        }
        val bytes = body.toByteArray()
        val out = secure.getOutputStream()
        out.write("HTTP/1.1 $status\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun watchPage(seen: String, relay: World.Relay?): String {
        val config = """var ytcfg = {"remoteHost":"$seen","GL":"${relay?.country.orEmpty()}"};"""
        if (relay?.youtube == "robot") return "<html><script>$config</script><p>Sign in to confirm you're not a bot</p></html>"
        val adverts = if (relay?.youtube == "yes") ""","adPlacements":[{"adPlacementRenderer":{"kind":"AD_PLACEMENT_KIND_START"}}]""" else ""
        return "<html><script>$config</script><script>var ytInitialPlayerResponse = " +
            """{"playabilityStatus":{"status":"OK"}$adverts};</script></html>"""
    }
}
