/*
 * Drives ProvisioningActivity with the two device-policy provisioning intents and reads the result
 * it sets during onCreate. For the mode question, it answers fully managed only when that mode is
 * in the allowed list. The compliance step is checked once the admin is device owner: the app's
 * package must be lock-task permitted and the SignageHomeAlias component enabled.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device-owner provisioning: the mode answer, and the compliance step once the app is device owner. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ProvisioningActivity run(Intent intent) {
        // Only create() runs, because the result is read straight after onCreate.
        return Robolectric.buildActivity(ProvisioningActivity.class, intent).create().get();
    }

    private static Intent askMode(Integer... allowed) {
        return new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, new ArrayList<>(List.of(allowed)));
    }

    @Test
    public void answersFullyManagedModeOnlyWhenAllowed() {
        // Both modes are offered; fully managed must be the one returned.
        ProvisioningActivity answer = run(askMode(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE));
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                shadowOf(answer).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        // With only the managed-profile mode allowed, the answer is a cancel.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run(askMode(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))).getResultCode());
    }

    @Test
    public void complianceAsDeviceOwnerSetsUpTheManagedHome() {
        Intent compliance = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE);
        // Before the admin is device owner, compliance is refused.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run(compliance)).getResultCode());
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        ProvisioningActivity done = run(compliance);
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // Exactly one package, the app's own, may run in lock task.
        assertArrayEquals(new String[]{context.getPackageName()}, dpm.getLockTaskPackages(admin));
        // The home alias is enabled, so the app can act as the device's home screen.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context.getPackageName(), context.getPackageName() + ".SignageHomeAlias")));
    }
}
