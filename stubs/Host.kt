package stubs

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.torproject.jni.TorService

/**
 * Stand-in for the Fire TV's part that Robolectric leaves undone: apps installed, each
 * started service delivered to one instance of its class and each bound TorService answered with
 * its binder, the user's answer at the VPN consent, and the main looper run as time passes.
 */
object Host {
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val created = mutableSetOf<Class<*>>()
    private var startId = 0

    /**
     * Starts the host: the stand-in web answers, and TorService is ready to be bound (bindService
     * takes its answer when it is called); it is created once it is bound.
     */
    fun start() {
        StandInWeb.start()
        val context = RuntimeEnvironment.getApplication()
        val tor = Robolectric.buildService(TorService::class.java)
        services[TorService::class.java] = tor
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, TorService::class.java), tor.get().onBind(null))
    }

    /** Installs an app whose one activity is both its TV (leanback) and its ordinary launcher. */
    fun install(packageName: String, label: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val main = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        })
    }

    /** Answers the VPN consent that [activity] asked for, as a user choosing OK or Cancel. */
    fun answerConsent(activity: Activity, ok: Boolean) {
        val asked = shadowOf(activity).nextStartedActivityForResult ?: return
        if (ok) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T? = services[type]?.get() as T?

    /** Lets time pass until [done], for at most [ms]; true when it was done. */
    fun until(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    /** Destroys the services, as the system does when the process ends. */
    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
        created.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent) }
            if (created.add(type)) controller.create()
            if (type != TorService::class.java) controller.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
