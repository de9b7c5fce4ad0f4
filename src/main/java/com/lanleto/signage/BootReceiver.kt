/*
 * Receives BOOT_COMPLETED. Records the boot in the "lanleto_runtime_diagnostics" preferences, where
 * MainActivity.onResume adds the first foreground after it and KioskSupport.reportRuntimeDiagnostics
 * sends both as android_boot_result. Then it starts SignageForegroundService, whose watchdog brings
 * MainActivity up where no Home does.
 */
package com.lanleto.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.getSharedPreferences("lanleto_runtime_diagnostics", Context.MODE_PRIVATE).edit()
            .putBoolean("boot_pending", true)
            .putString("boot_action", intent.action)
            .putLong("boot_broadcast_elapsed", SystemClock.elapsedRealtime())
            .putLong("boot_broadcast_at", System.currentTimeMillis())
            .remove("boot_first_foreground_elapsed").remove("boot_first_foreground_at")
            .commit()
        SignageForegroundService.start(context)
    }
}
