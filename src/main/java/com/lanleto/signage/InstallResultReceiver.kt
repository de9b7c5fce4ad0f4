/*
 * Receives com.lanleto.signage.INSTALL_RESULT, the status PendingIntent of the session that
 * PlayerSync.installApk committed. When the installer asks for user action its confirmation screen
 * is started. A final status for the pending session is recorded in the "lanleto_update"
 * preferences as result_status ("installer_callback_success" or "failed") and result_message,
 * where PlayerSync.reportPendingResult reads them. A success is only reported once the new version
 * is verified; a failure is reported on the next check.
 */
package com.lanleto.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import widget.PlayerSync

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            PlayerSync.logger.appendLog(context, "warn", "update install needs operator confirmation")
            try {
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } catch (e: Exception) {
                PlayerSync.logger.appendLog(context, "error", "update confirmation ${e.javaClass.simpleName}")
            }
            return
        }
        val sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1)
        val releaseId = intent.getStringExtra(EXTRA_RELEASE_ID)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Same lock as reportPendingResult, which reads and rewrites these keys.
        synchronized(PlayerSync.lock) {
            // A late callback of an older session must not overwrite the current record.
            if (prefs.getInt("pending_session_id", -1) != sessionId || prefs.getString("pending_release_id", null) != releaseId) return
            val success = status == PackageInstaller.STATUS_SUCCESS
            prefs.edit()
                .putString("result_status", if (success) "installer_callback_success" else "failed")
                .putString("result_message", if (success) "Installer accepted the package" else (message ?: "Installer status $status"))
                .commit()
        }
        PlayerSync.logger.appendLog(context, if (status == PackageInstaller.STATUS_SUCCESS) "info" else "error",
            "update installer status $status ${message.orEmpty()}".trim())
    }

    companion object {
        const val EXTRA_SESSION_ID = "com.lanleto.signage.UPDATE_SESSION_ID"
        const val EXTRA_RELEASE_ID = "com.lanleto.signage.UPDATE_RELEASE_ID"
        const val PREFS = "lanleto_update"
    }
}
