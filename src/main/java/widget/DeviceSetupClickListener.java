/*
 * Handles a dialog button for DeviceSetupActivity, and mode picks the action. Mode 0 disables the
 * component named from the package name and ".SignageHomeAlias", logs a warning and recreates the
 * activity. Any other mode opens the home settings.
 */
package widget;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.lanleto.signage.DeviceSetupActivity;

import support.HashCombiner;

public final class DeviceSetupClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final DeviceSetupActivity activity;

    public DeviceSetupClickListener(final DeviceSetupActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (mode) {
            case 0:
                final DeviceSetupActivity setupActivity = activity;
                final ComponentName componentName = new ComponentName(setupActivity.getPackageName(), HashCombiner.qualify(setupActivity.getPackageName(), ".SignageHomeAlias"));
                // DONT_KILL_APP keeps the running process alive through the component change, so
                // recreate() can rebuild the screen within the same process.
                setupActivity.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                PlayerSync.logger.appendLog(setupActivity, "warn", "operator disabled Lumora Home");
                setupActivity.recreate();
                break;
            default:
                activity.openHomeSettings(true);
                break;
        }
    }
}
