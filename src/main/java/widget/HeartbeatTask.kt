/*
 * Sends one heartbeat as a Runnable. It gathers kiosk and proof status from the activity and
 * passes it, with the constructor's flags, to the client. It then applies the returned directive
 * and flushes proofs, and any exception is logged as a warning instead of propagating.
 */
package widget

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.lanleto.signage.MainActivity
import kiosk.KioskSupport

class HeartbeatTask(
    val activity: MainActivity,
    val connected: Boolean,
    val urgent: Boolean,
    val retryCount: Int,
    val reason: String,
) : Runnable {
    override fun run() {
        try {
            activity.vendor.isProDvxDevice()
            val client = activity.client
            // Kiosk counts as enabled when the app is device owner or the vendor marks
            // provisioning verified. A failing lookup falls back to false.
            val isDeviceOwner = runCatching {
                val devicePolicyManager =
                    activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                devicePolicyManager.isDeviceOwnerApp(activity.packageName)
            }.getOrDefault(false)
            val provisioningProofed = activity.vendor.verified
            val isKioskEnabled = isDeviceOwner || provisioningProofed
            val droppedProofs = activity.proofJournal.droppedCount()
            val directive = client.sendHeartbeat(
                connected, urgent, retryCount, reason,
                isKioskEnabled, provisioningProofed, droppedProofs,
            )
            // The directive is handled before proofs are flushed, and neither step runs if
            // sendHeartbeat throws.
            activity.handleConsoleDirective(directive)
            activity.flushProofs()
        } catch (error: Exception) {
            PlayerSync.logger.appendLog(
                activity,
                "warn",
                "heartbeat " + KioskSupport.describeError(error),
            )
        }
    }
}
