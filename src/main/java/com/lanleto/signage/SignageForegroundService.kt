/*
 * Keeps the player alive. onCreate promotes the service to the foreground with an ongoing
 * notification, takes a partial wake lock and schedules the watchdog on the main-thread handler.
 * The watchdog reads wakeLock and uses handler to re-acquire the lock and repost itself, so both
 * stay public. onDestroy cancels the schedule first and then frees the lock.
 */
package com.lanleto.signage

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import notifications.NotificationChannels
import widget.ForegroundWatchdog
import widget.PlayerSync

/**
 * Foreground service that keeps the player process alive, holds a partial
 * wake lock and relaunches MainActivity when no task runs it any more.
 */
class SignageForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This is set only after startForeground succeeded, and it decides whether the system
     * recreates the service after killing it.
     */
    private var foregroundStarted = false
    var wakeLock: PowerManager.WakeLock? = null
    val handler = Handler(Looper.getMainLooper())

    fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Partial wake lock: keeps the CPU running while the screen is off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vistaboard:fg").apply {
            // With reference counting off, one release frees the lock however many times acquire
            // ran.
            setReferenceCounted(false)
            // Bounded timeout; the watchdog re-acquires the lock once it lapses.
            acquire(10 * 60 * 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            startInForeground()
            foregroundStarted = true
            // A wake lock failure is only logged and the service stays in the foreground. Because
            // wakeLock stays null, the watchdog tries again within a minute.
            try { acquireWakeLock() } catch (e: Exception) {
                Log.w("VistaboardService", "Wake lock unavailable", e)
            }
            handler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS)
        } catch (e: Exception) {
            Log.e("VistaboardService", "Foreground service unavailable", e)
            // If the foreground start throws, foregroundStarted stays false and the service stops
            // itself instead of running in the background.
            stopSelf()
        }
    }

    private fun startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            NotificationChannels.prepareChannel()
            manager.createNotificationChannel(NotificationChannels.createChannel())
        }
        val intent = Intent(this, MainActivity::class.java)
        // The flag is required because a PendingIntent must state its mutability from API 31 on.
        // Tapping the notification opens MainActivity.
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.newBuilder(this)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        })
            .setContentTitle("Vistaboard Signage")
            .setContentText("Player running")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
        startForeground(NOTIF_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        if (foregroundStarted) START_STICKY else START_NOT_STICKY

    override fun onDestroy() {
        // The watchdog is removed before the release so it cannot re-acquire the lock afterwards.
        // Release runs only while the lock is still held.
        handler.removeCallbacks(watchdog)
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    // Periodic watchdog: re-acquires the wake lock if it expired and
    // relaunches the player Activity if no task runs it any more.
    private val watchdog: ForegroundWatchdog = ForegroundWatchdog(this)

    companion object {
        /** Starts the service, as MainActivity and BootReceiver do; a refused start is only logged. */
        @JvmStatic
        fun start(context: Context) {
            try {
                val service = Intent(context, SignageForegroundService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service) else context.startService(service)
            } catch (e: Exception) {
                PlayerSync.logger.appendLog(context, "warn", "foreground service " + e.javaClass.simpleName)
            }
        }

        private const val CHANNEL_ID = "signage_runtime"
        private const val NOTIF_ID = 1001
        private const val WATCHDOG_INTERVAL_MS = 60_000L
    }
}
