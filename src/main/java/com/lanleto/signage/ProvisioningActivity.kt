/*
 * Answers the two device-owner provisioning requests the system sends during setup. When asked for
 * a provisioning mode it offers fully managed mode. On the policy-compliance step it confirms the
 * app became device owner, runs KioskSupport.setupManagedHome and logs completion. Every path sets a result and then
 * finishes.
 */
package com.lanleto.signage

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import kiosk.KioskSupport
import widget.PlayerSync

class ProvisioningActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Provisioning requests are only answered on API 31+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { setResult(RESULT_CANCELED); finish(); return }
        when (intent.action) {
            DevicePolicyManager.ACTION_GET_PROVISIONING_MODE -> {
                val allowed = intent.getIntegerArrayListExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES
                )
                // A missing allowed-modes list is treated as permitting fully managed mode. A list
                // holding only other modes, such as profile owner, leads to RESULT_CANCELED.
                if (allowed == null || allowed.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
                    setResult(Activity.RESULT_OK, Intent().putExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
                    ))
                } else setResult(RESULT_CANCELED)
            }
            DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE -> {
                val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Success is reported only if this package is now the device owner.
                if (dpm.isDeviceOwnerApp(packageName)) {
                    KioskSupport.setupManagedHome(this)
                    PlayerSync.logger.appendLog(this, "info", "device-owner provisioning complete")
                    setResult(Activity.RESULT_OK)
                } else setResult(RESULT_CANCELED)
            }
            else -> setResult(RESULT_CANCELED)
        }
        finish()
    }
}
