package stubs

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the packet engine, hev-socks5-tunnel's native library behind com.midevo.tern.Hev:
 * it reads the settings file that it is given and, until stopped, counts the packets (one a read,
 * as a tunnel gives them) and bytes that it reads from the tunnel. It forwards nothing, so it
 * receives nothing.
 */
@Implements(className = "com.midevo.tern.Hev")
class ShadowHev {
    companion object {
        @Volatile private var running = false
        private val stats = LongArray(4)    // tx packets, tx bytes, rx packets, rx bytes

        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }

        @JvmStatic
        @Implementation
        fun TProxyStartService(configPath: String, fd: Int): Boolean {
            val settings = runCatching { File(configPath).readText() }.getOrNull()
            if (running || settings == null || !settings.contains("socks5:")) return false
            val tunnel = FileInputStream(FileDescriptor().also { ReflectionHelpers.setField(it, "fd", fd) })
            synchronized(stats) { stats.fill(0) }
            running = true
            thread(isDaemon = true, name = "hev") {
                val packet = ByteArray(65_536)
                while (running) {
                    val n = runCatching { tunnel.read(packet) }.getOrDefault(-1)
                    if (n > 0) synchronized(stats) { stats[0]++; stats[1] += n.toLong() } else Thread.sleep(20)
                }
            }
            return true
        }

        @JvmStatic
        @Implementation
        fun TProxyStopService(): Boolean = running.also { running = false }

        @JvmStatic
        @Implementation
        fun TProxyGetStats(): LongArray = synchronized(stats) { stats.copyOf() }

        @JvmStatic
        @Implementation
        fun TProxyIsRunning(): Boolean = running

        @JvmStatic
        @Resetter
        fun reset() {
            running = false
        }
    }
}
