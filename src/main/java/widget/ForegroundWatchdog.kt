/*
 * Runs on the service's main-thread handler once a minute, restoring the wake lock and relaunching
 * MainActivity when no app task has it as its base activity.
 */
package widget

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.lanleto.signage.MainActivity
import com.lanleto.signage.SignageForegroundService

class ForegroundWatchdog(val service: SignageForegroundService) : Runnable {

    override fun run() {
        try {
            // Re-acquire the wake lock once its bounded timeout has lapsed.
            val lock = service.wakeLock
            if (lock == null || !lock.isHeld) {
                service.acquireWakeLock()
            }
            val am = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val running = am.getAppTasks().any {
                it.taskInfo?.baseActivity?.className?.endsWith("MainActivity") == true
            }
            if (!running) {
                val intent = Intent(service.applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                service.startActivity(intent)
            }
        } catch (e: Throwable) {}
        // Reposted outside the try so errors never end the loop. This 60-second delay mirrors
        // WATCHDOG_INTERVAL_MS, so the two change together.
        service.handler.postDelayed(this, 60_000L)
    }
}
