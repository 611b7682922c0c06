package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the VPN device under Robolectric, as android.net.VpnService.Builder: it keeps what
 * it is given, refuses a package that is not installed, and establish gives one end of a pipe
 * whose other end, [apps], stands for the allow-listed apps' traffic; or null while VPN consent
 * is not given.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val given = mutableListOf<String>()
    val allowed = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = keep("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = keep("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = keep("dns $address")

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        // Throws PackageManager.NameNotFoundException when it is not installed.
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        allowed += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val pipe = ParcelFileDescriptor.createPipe()
        last = this
        tunnel = pipe[0]
        apps = pipe[1]
        return pipe[0]
    }

    private fun keep(what: String): VpnService.Builder {
        given += what
        return builder
    }

    companion object {
        /** The builder of the last tunnel, its end that Tern holds, and the apps' end. */
        @Volatile var last: ShadowVpnBuilder? = null
        @Volatile var tunnel: ParcelFileDescriptor? = null
        @Volatile var apps: ParcelFileDescriptor? = null
    }
}
