package stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import net.freehaven.tor.control.TorControlConnection

/**
 * Stand-in for Tor (tor-android's libtor and the Tor network), on loopback only, started from
 * the torrc that Tern wrote. Its control port answers GETINFO version, status/bootstrap-phase
 * (PROGRESS climbs to 100 in three seconds) and status/circuit-established (1 once bootstrapped
 * and while ExitNodes holds a working relay of [World]), SETCONF ExitNodes and SIGNAL NEWNYM,
 * which moves to the next exit. Its SOCKS5 port, the torrc's SOCKSPort, relays each CONNECT for
 * real through the current exit, and tells the far end the exit's address with a PROXY protocol
 * v1 line before the relayed bytes, as a load balancer does.
 */
class StandInTor(torrc: String) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val started = System.currentTimeMillis()
    private val open = CopyOnWriteArrayList<Closeable>()
    @Volatile private var exitNodes = setting(torrc, "ExitNodes")
    @Volatile private var turn = 0
    private val control = ServerSocket(0, 50, loopback)
    private val socks = ServerSocket(setting(torrc, "SOCKSPort").substringAfterLast(':').toInt(), 50, loopback)

    init {
        serve(control, ::answer)
        serve(socks, ::relay)
    }

    /** The relay that connections leave through now, or null while there is no circuit. */
    val exit: World.Relay?
        get() {
            val ranges = exitNodes.split(",").map { it.trim() }
            val exits = World.relays.filter { relay -> relay.works && ranges.any { inRange(relay.address, it) } }
            return if (progress() < 100 || exits.isEmpty()) null else exits[turn % exits.size]
        }

    fun connect() = TorControlConnection(Socket(loopback, control.localPort))

    fun stop() = open.forEach { runCatching { it.close() } }

    private fun progress() = minOf(100, ((System.currentTimeMillis() - started) / 30).toInt())

    private fun setting(torrc: String, key: String) =
        torrc.lines().first { it.startsWith("$key ") }.substringAfter(' ').trim()

    // "a.b.c.d/bits" holds the address when their first bits agree.
    private fun inRange(address: String, range: String): Boolean {
        val bits = range.substringAfter('/', "32").toInt()
        val number = { text: String -> text.split(".").fold(0L) { n, part -> (n shl 8) + part.toLong() } }
        val shift = 32 - bits
        return number(address) shr shift == number(range.substringBefore('/')) shr shift
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) {
        open += server
        thread(isDaemon = true, name = "stand-in tor") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                // A connection can still come in while the port is closing: Tor is gone by then.
                if (server.isClosed) {
                    socket.close()
                    break
                }
                open += socket
                thread(isDaemon = true) { socket.use { runCatching { handle(it) } } }
            }
        }
    }

    private fun answer(socket: Socket) {
        val input = socket.getInputStream().bufferedReader()
        val output = socket.getOutputStream().writer()
        while (true) {
            val line = input.readLine() ?: return
            val reply = when {
                line == "GETINFO version" -> info("version", "0.4.8.19 (stand-in)")
                line == "GETINFO status/bootstrap-phase" -> info("status/bootstrap-phase",
                    "NOTICE BOOTSTRAP PROGRESS=${progress()} TAG=${if (progress() < 100) "loading" else "done"}")
                line == "GETINFO status/circuit-established" ->
                    info("status/circuit-established", if (exit != null) "1" else "0")
                line.startsWith("SETCONF ExitNodes=") -> {
                    exitNodes = line.substringAfter('=').trim('"')
                    "250 OK"
                }
                line == "SIGNAL NEWNYM" -> {
                    turn++
                    "250 OK"
                }
                else -> "510 Unrecognized command"
            }
            output.write("$reply\r\n")
            output.flush()
        }
    }

    private fun info(key: String, value: String) = "250-$key=$value\r\n250 OK"

    private fun relay(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        input.readByte()                                        // version 5
        input.skipNBytes(input.readUnsignedByte().toLong())     // the methods offered
        output.write(byteArrayOf(5, 0))                         // no authentication
        val head = ByteArray(4).also { input.readFully(it) }    // 5, command, 0, address type
        val host = when (head[3].toInt()) {
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            else -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
        }
        val port = input.readUnsignedShort()
        val exit = exit
        val far = if (exit == null || head[1].toInt() != 1) null else runCatching { Socket(host, port) }.getOrNull()
        // Succeeded, or host unreachable.
        output.write(byteArrayOf(5, if (far == null) 4 else 0, 0, 1, 0, 0, 0, 0, 0, 0))
        if (far == null || exit == null) return
        far.use {
            open += far
            far.getOutputStream().write(
                "PROXY TCP4 ${exit.address} ${far.inetAddress.hostAddress} ${far.localPort} $port\r\n".toByteArray())
            thread(isDaemon = true) { runCatching { input.copyTo(far.getOutputStream()); far.shutdownOutput() } }
            far.getInputStream().copyTo(output)
        }
    }
}
