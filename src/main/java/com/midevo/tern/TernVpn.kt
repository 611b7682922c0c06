package com.midevo.tern

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class TernVpn : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_GO -> {
                showNote()
                // Each Go bumps run so that an attempt still waiting sees myRun != run and gives
                // up; myRun marks this attempt.
                run++
                val myRun = run
                // steps has one thread, so go and home never overlap and run in the order they
                // were asked.
                steps.execute { go(myRun) }
            }
            ACTION_HOME -> {
                // Cancels whatever attempt is still running before going home.
                run++
                Tern.setWantOn(this, false)
                steps.execute { home() }
            }
            ACTION_NEW_EXIT -> {
                // Only while the tunnel stands is there an exit to renew.
                if (Tern.phase == Phase.ON) startChecks(newExitFirst = true)
            }
            else -> {
                // No known action: there is nothing to keep unless a tunnel is up.
                if (Tern.phase == Phase.OFF) stopSelf()
            }
        }
        // If the system kills the service, it is not started again with a null intent.
        return START_NOT_STICKY
    }

    // Start Tor, wait for a circuit, then build the tunnel for the YouTube apps.
    // Goes REACHING_TOR and then either ON or back to OFF with a problem. A newer
    // run (a Stop or another Go) makes this attempt give up.
    private fun go(myRun: Int) {
        // A Go while the tunnel is up is ignored. One while Tor is being reached takes over from the
        // attempt that gave up for it.
        if (Tern.phase == Phase.ON) return
        Tern.problem = null
        Tern.last = null
        Tern.torTry = null
        Tern.widened = false
        Tern.torProgress = null
        Tern.setWantOn(this, true)

        // One lookup: the tunnel is built around it.
        val apps = YouTubeApps.find(this)
        Tern.apps = apps
        if (apps.isEmpty()) {
            Tern.problem = "YouTube is not on this Fire TV yet. " +
                "Get it from the Appstore, then press Send YouTube through Tor again."
            finish()
            return
        }

        Tern.phase = Phase.REACHING_TOR

        // First ask for the preferred ranges. Only when those take too long does
        // the list widen.
        TorKeeper.start(this, TorPlace.preferredExits)
        // 30 s on the preferred exits, then up to 90 s on the wide list: two minutes in all, as
        // the message below says.
        if (!waitForCircuit(myRun, 30_000L)) {
            // A Stop or a newer Go came in; the state now belongs to it, so this attempt does not
            // call finish.
            if (myRun != run) return
            Log.i(TAG, "No Tor circuit through the preferred exits after 30 s: allowing the wider list.")
            TorKeeper.setExits(TorPlace.wideExits)
            Tern.widened = true
            if (!waitForCircuit(myRun, 90_000L)) {
                if (myRun != run) return
                Tern.problem = "Tor did not connect in two minutes. " +
                    "Check this Fire TV's internet, then try again."
                finish()
                return
            }
        }
        // Checked again because a circuit can come up in the same moment as a Stop.
        if (myRun != run) return

        val builder = Builder()
            .setSession("Tern")
            .setMtu(TorPlace.MTU)

            .addAddress(TorPlace.TUNNEL_ADDRESS, 32)      // 198.18.0.0/15 is reserved for benchmarking,
            .addAddress(TorPlace.TUNNEL_ADDRESS_V6, 128)  // so it clashes with no real network
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(TorPlace.MAPPED_DNS)  // answered by the engine's mapped DNS
            .setBlocking(false)

        // The allow-list: only YouTube goes through the tunnel.
        var added = 0
        // A package can be uninstalled after the lookup; it is skipped and not counted.
        for (app in apps) {
            try {
                builder.addAllowedApplication(app.packageName)
                added++
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "${app.packageName} is gone.")
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        // With no allowed app, a VPN would take every app's traffic, so establish is not called
        // when none was added. establish returns null when VPN permission is not granted.
        val pfd = if (added != 0) try {
            builder.establish()
        } catch (e: Exception) {
            Log.w(TAG, "establish: $e")
            null
        } else null
        if (pfd == null) {
            Tern.problem = "Fire TV did not let Tern start its VPN. " +
                "Press Send YouTube through Tor, then choose OK."
            finish()
            return
        }
        // Stored before the engine starts so that closeTunnel can close it if the engine fails.
        tun = pfd

        val conf = File(filesDir, "hev.yml")
        conf.writeText(TorPlace.engineSettings())

        // The engine gets only the raw descriptor; pfd stays here and is closed in closeTunnel.
        if (!Hev.TProxyStartService(conf.absolutePath, pfd.fd)) {
            Tern.problem = "The packet engine did not start. Come home, then try again."
            closeTunnel()
            finish()
            return
        }

        Tern.phase = Phase.ON
        Log.i(TAG, "Up through Tor${if (Tern.widened) " (wider exits)" else " (preferred exits)"}: " +
            apps.joinToString { it.packageName } + ".")

        // Close YouTube now that the tunnel is up, so that it comes back through it.
        closeYouTube(apps)
        // Started after the phase is ON, because live() stops any check thread while it is not.
        startChecks(newExitFirst = false)
    }

    // Block until Tor reports an established circuit, a stop arrives (run changed) or
    // the timeout passes. Record the bootstrap progress along the way.
    private fun waitForCircuit(myRun: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (myRun != run) return false
            // A reading that cannot be made keeps the last progress shown.
            TorKeeper.progress()?.let { Tern.torProgress = it }
            if (TorKeeper.circuitUp()) return true
            // The loop can pass the deadline by up to one sleep plus one control query.
            Thread.sleep(500)
        }
        return false
    }

    // Ask the system to close the background processes of every YouTube app found.
    private fun closeYouTube(apps: List<YouTubeApp>) {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (app in apps) {
            try {
                @Suppress("DEPRECATION")
                am.killBackgroundProcesses(app.packageName)
            } catch (e: Exception) {
                Log.w(TAG, "close ${app.packageName}: $e")
            }
        }
    }

    // Check what YouTube sees through the tunnel, and ask Tor for another exit until
    // the verdict is good. Each call starts a new generation; a newer one, or the
    // tunnel going down, ends the old.
    private fun startChecks(newExitFirst: Boolean) {
        // A newer generation makes live() false for every older check thread, so only one keeps
        // asking for exits.
        checkRun++
        val myRun = checkRun
        thread(start = true, name = "tern-checks") {
            // If NEWNYM cannot be sent, the current exit is checked as it is.
            if (newExitFirst && TorKeeper.newExit()) {
                Tern.last = null        // back to "Checking"
                pause(myRun)
            }
            var tries = 0
            // Ends on an AllThere verdict, a NEWNYM that cannot be sent, or loss of live().
            while (live(myRun)) {
                Tern.checking = true
                val check = Checker.run()
                Tern.checking = false
                if (!live(myRun)) break      // a Stop arrived while we were waiting
                Tern.last = check
                Log.i(TAG, "Check: YouTube sees ${check.youtubeAddress ?: "?"} " +
                    "(${check.provider ?: "?"}, ${check.country ?: "?"}), website adverts ${
                        when (check.ads) { true -> "scheduled"; false -> "none"; null -> "?" }}.")

                // All checks as one verdict.
                if (Verdicts.tor(check) == Verdict.AllThere) break

                // tries counts the exits asked for after a verdict that is not AllThere: 1 after
                // the first.
                tries++
                Tern.torTry = tries
                Log.i(TAG, "Tor try $tries: asking for another exit.")
                if (!TorKeeper.newExit()) break
                pause(myRun)
            }
            // Only the newest generation clears the shared status, so an old thread ending late
            // cannot wipe what a newer one set.
            if (myRun == checkRun) { Tern.torTry = null; Tern.checking = false }
        }
    }

    // Sleep up to ten seconds in one-second steps, stopping early once this
    // generation is no longer live.
    private fun pause(myRun: Int) {
        // Ten one-second steps so that a Stop ends the wait within about a second.
        for (i in 0 until 10) {
            if (!live(myRun)) return
            Thread.sleep(1_000)
        }
    }

    private fun live(myRun: Int) = myRun == checkRun && Tern.phase == Phase.ON

    private fun home() {
        // Bumped even when nothing is up, so that check threads always end.
        checkRun++      // take the checks down as well
        if (Tern.phase != Phase.OFF || tun != null) {
            Tern.phase = Phase.STOPPING
            closeTunnel()
            Log.i(TAG, "Came home: YouTube is back on the Fire TV's own connection.")
        }
        finish()
    }

    // The engine first, then the file: the engine is reading the descriptor.
    private fun closeTunnel() {
        try { Hev.TProxyStopService() } catch (e: Throwable) { Log.w(TAG, "engine stop: $e") }
        try { tun?.close() } catch (e: Exception) { Log.w(TAG, "close: $e") }
        tun = null
    }

    private fun finish() {
        // Failure paths before the tunnel also end here; the phase only goes OFF once no
        // descriptor is held.
        if (tun == null) Tern.phase = Phase.OFF   // if a tunnel stays up, it stays shown
        Tern.torTry = null
        Tern.checking = false
        Tern.torProgress = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // The VPN was taken away, by another VPN or by the user: stop wanting it and go home.
    override fun onRevoke() {
        Log.i(TAG, "The VPN was taken away.")
        // Makes an attempt still in go give up before home runs after it on the same worker.
        run++
        Tern.setWantOn(this, false)
        steps.execute { home() }
    }

    override fun onDestroy() {
        // The system can destroy the service without a Stop, so the tunnel is closed here too.
        if (tun != null) {
            checkRun++        // take the checks down with it
            closeTunnel()
            Tern.phase = Phase.OFF
        }
        super.onDestroy()
    }

    private fun showNote() {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist from API 26 on; creating one again with the same id keeps
        // the first.
        val note = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Tern", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Tern")
            .setContentText("YouTube goes through Tor")
            .setOngoing(true)
            .build()
        // From API 34, startForeground is given a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTE_ID, note)
        }
    }

    companion object {
        const val ACTION_GO = "com.midevo.tern.GO"
        const val ACTION_HOME = "com.midevo.tern.HOME"
        const val ACTION_NEW_EXIT = "com.midevo.tern.NEW_EXIT"

        private const val TAG = "Tern"
        private const val CHANNEL = "tern"
        private const val NOTE_ID = 1

        /**
         * Kept in the companion so that a later instance of the service still sees the tunnel;
         * main, worker and check threads all read it.
         */
        @Volatile private var tun: ParcelFileDescriptor? = null

        // One worker runs every start and stop, in order.
        private val steps = Executors.newSingleThreadExecutor()

        /**
         * run orders Go, Stop and revoke; checkRun orders the generations of checks.
         */
        @Volatile private var run = 0
        @Volatile private var checkRun = 0
    }
}
