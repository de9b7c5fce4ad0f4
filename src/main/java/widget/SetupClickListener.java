/*
 * Click handler for setup and diagnostic buttons, with the step chosen by action number. Action 0
 * opens the write-settings page for this package, 1 asks for notification permission, 2 confirms
 * with a dialog, 3 opens home settings and 4 closes the screen. Any other value retries
 * diagnostics. Actions 0 to 4 need a DeviceSetupActivity host and the rest need a MainActivity, or
 * the cast throws.
 */
package widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanleto.signage.DeviceSetupActivity;
import com.lanleto.signage.MainActivity;

public final class SetupClickListener implements View.OnClickListener {
    public final int action;
    public final Activity host;

    public SetupClickListener(Activity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        Activity host = this.host;
        switch (action) {
            case 0: {
                DeviceSetupActivity activity = (DeviceSetupActivity) host;
                activity.startActivity(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            case 1: {
                DeviceSetupActivity activity = (DeviceSetupActivity) host;
                // The grant or refusal arrives in onRequestPermissionsResult with request code
                // 308.
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 308);
                return;
            }
            case 2: {
                DeviceSetupActivity activity = (DeviceSetupActivity) host;
                // Cancel only dismisses the dialog; just the positive button hands control to
                // DeviceSetupClickListener with action 0.
                new AlertDialog.Builder(activity).setMessage(
                        "سيعود الجهاز إلى واجهة المصنع عند Home أو إعادة التشغيل. هل تريد المتابعة؟"
                ).setNegativeButton("إلغاء", null).setPositiveButton(
                        "متابعة", new DeviceSetupClickListener(activity, 0)
                ).show();
                return;
            }
            case 3: {
                DeviceSetupActivity activity = (DeviceSetupActivity) host;
                activity.openHomeSettings(false);
                return;
            }
            case 4: {
                DeviceSetupActivity activity = (DeviceSetupActivity) host;
                activity.finish();
                return;
            }
            default: {
                MainActivity.onDiagnosticRetry((MainActivity) host, view);
                return;
            }
        }
    }
}
