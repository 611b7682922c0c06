package stubs

import net.freehaven.tor.control.TorControlConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.torproject.jni.TorService

/**
 * Stand-in for tor-android's TorService under Robolectric: it loads no native libtor, and runs a
 * StandInTor from the torrc that Tern wrote, from onCreate to onDestroy.
 */
@Implements(TorService::class)
class ShadowTorService {
    @RealObject private lateinit var service: TorService
    private var tor: StandInTor? = null
    private var control: TorControlConnection? = null

    @Implementation
    fun onCreate() {
        val tor = StandInTor(TorService.getTorrc(service).readText())
        this.tor = tor
        control = tor.connect()
    }

    @Implementation
    fun getTorControlConnection(): TorControlConnection? = control

    @Implementation
    fun onDestroy() {
        tor?.stop()
    }

    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }

        // TorService keeps its folder in a static field; each test's app has another.
        @JvmStatic
        @Resetter
        fun reset() {
            ReflectionHelpers.setStaticField(TorService::class.java, "appTorServiceDir", null)
        }
    }
}
