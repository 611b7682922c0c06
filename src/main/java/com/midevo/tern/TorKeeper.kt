package com.midevo.tern

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import net.freehaven.tor.control.TorControlConnection
import org.torproject.jni.TorService

// Runs Tor through TorService, bound from the application context, and talks to it
// over its control connection: starting it, changing its exits and reading its state.
object TorKeeper {
    private const val TAG = "Tern"

    /**
     * Set by the connection callbacks on the main thread and read from the worker and check
     * threads.
     */
    @Volatile private var service: TorService? = null
    @Volatile private var bound = false
    @Volatile private var boundAt = 0L

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as TorService.LocalBinder).getService()
            Log.i(TAG, "Tor service connected.")
        }
        override fun onServiceDisconnected(name: ComponentName) { service = null }
    }

    private val control: TorControlConnection?
        get() = service?.torControlConnection

    // Bind Tor, or reuse it if it is already running and answering. A binding that
    // has not connected yet is given a minute before Tor is started again.
    @Synchronized
    fun start(context: Context, exits: List<String>) {
        val app = context.applicationContext
        if (bound) {
            val broken = service == null || control == null
            // Bound but not yet connected: within a minute of binding this is taken as Tor still
            // starting.
            if (broken && System.currentTimeMillis() - boundAt < 60_000L) {
                Log.i(TAG, "Tor is still starting.")
                return
            }
            if (!broken && answers()) {
                // Running Tor keeps its old circuits, so NEWNYM follows the new exits.
                setExits(exits)
                newExit()
                Log.i(TAG, "Tor already running: exits set to ${exits.size} ranges.")
                return
            }
        }
        if (bound) {
            Log.w(TAG, "Tor stopped answering: starting it again.")
            // The old binding is dropped before binding again, so that one binding is held.
            try { app.unbindService(connection) } catch (e: Exception) { Log.w(TAG, "unbind: $e") }
            bound = false
            service = null
        }
        // Tor reads its torrc when it starts, so it is written before binding.
        TorService.getTorrc(app).writeText(TorPlace.torrc(exits))
        // Set before bindService, so the minute counts from this attempt.
        boundAt = System.currentTimeMillis()
        bound = app.bindService(Intent(app, TorService::class.java), connection,
            Context.BIND_AUTO_CREATE)
        Log.i(TAG, "Starting Tor, exits limited to ${exits.size} ranges.")
    }
    private fun answers() = try { control?.getInfo("version") != null } catch (e: Exception) { false }

    fun circuitUp(): Boolean = try {
        // Tor answers "1" once a circuit is established; no control connection gives false.
        control?.getInfo("status/circuit-established") == "1"
    } catch (e: Exception) { false }

    // Bootstrap progress, 0-100, or null while it cannot be read.
    fun progress(): Int? = try {
        // A phase such as "... PROGRESS=85 ..." gives 85.
        control?.getInfo("status/bootstrap-phase")
            ?.let { Regex("""PROGRESS=(\d+)""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
    } catch (e: Exception) { null }

    // New circuits from now on (NEWNYM).
    fun newExit(): Boolean = try {
        // False while Tor is not connected; callers treat it as no new exit.
        val c = control ?: return false
        c.signal("NEWNYM")
        true
    } catch (e: Exception) {
        Log.w(TAG, "NEWNYM: $e")
        false
    }

    // Applied with SETCONF to the running Tor.
    fun setExits(exits: List<String>): Boolean = try {
        val c = control ?: return false
        // Comma-separated, like the ExitNodes line of the torrc.
        c.setConf("ExitNodes", exits.joinToString(","))
        true
    } catch (e: Exception) {
        Log.w(TAG, "ExitNodes: $e")
        false
    }
}
