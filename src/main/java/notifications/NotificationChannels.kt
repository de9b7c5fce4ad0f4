/*
 * The notification channel of the player's foreground service (API 26+). prepareChannel builds the
 * quiet, low-importance channel `signage_runtime` once; createChannel hands it to the
 * NotificationManager; newBuilder starts a notification on it.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    const val CHANNEL_ID = "signage_runtime"

    private var channel: NotificationChannel? = null

    @JvmStatic
    fun prepareChannel() {
        if (channel != null) return
        channel = NotificationChannel(CHANNEL_ID, "Signage runtime", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Keeps the signage player running"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
    }

    @JvmStatic
    fun createChannel(): NotificationChannel = channel ?: run { prepareChannel(); channel!! }

    @JvmStatic
    fun newBuilder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
