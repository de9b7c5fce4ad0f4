package widget;

import android.content.ComponentName;
import android.content.DialogInterface;

import com.lanleto.signage.DeviceSetupActivity;

import support.HashCombiner;

/**
 * Dialog button handler. Mode 0 disables the ".SignageHomeAlias" component and rebuilds the
 * activity; any other mode opens the home settings screen.
 */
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
                final int DEVICE_ADMIN_REQUEST_CODE = DeviceSetupActivity.defaultValue;
                final ComponentName componentName = new ComponentName(setupActivity.getPackageName(), HashCombiner.qualify(setupActivity.getPackageName(), ".SignageHomeAlias"));
                // State 2 disables the component, and flag 1 keeps the app process alive, so the
                // log and recreate() below still run.
                setupActivity.getPackageManager().setComponentEnabledSetting(componentName, 2, 1);
                PlayerSync.logger.appendLog(setupActivity, "warn", "operator disabled Lumora Home");
                // The activity is recreated so it picks up the component change.
                setupActivity.recreate();
                break;
            default:
                final DeviceSetupActivity settingsActivity = activity;
                final int DEVICE_ADMIN_REQUEST_CODE2 = DeviceSetupActivity.defaultValue;
                settingsActivity.openHomeSettings(true);
                break;
        }
    }
}
