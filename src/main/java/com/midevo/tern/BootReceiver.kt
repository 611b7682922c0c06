package com.midevo.tern

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log

/**
 * Starts Tern again when the phone finishes booting, but only if the user
 * left it on before restarting and VPN permission is already granted.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the boot broadcast is handled; any other action that reaches this receiver is
        // ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!Tern.wantOn(context)) return
        // A non-null result means the user must still grant VPN consent, which cannot be shown at
        // boot, so nothing starts.
        if (VpnService.prepare(context) != null) return

        val service = Intent(context, TernVpn::class.java).setAction("com.midevo.tern.GO")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background start must be a foreground service, which has to
                // call startForeground within seconds.
                context.startForegroundService(service)
            } else {
                context.startService(service)
            }
        } catch (e: Exception) {
            Log.w("Tern", "Could not start after the restart: $e")
        }
    }
}
