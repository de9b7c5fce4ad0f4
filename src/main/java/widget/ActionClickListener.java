/*
 * Click handler whose action number picks the job. Actions 0 and 1 open the usage-access and
 * unknown-app-install settings screens from a DeviceSetupActivity; if no screen handles the
 * intent, an error text is shown on the Button. Any other value resets a ProDvxClient. The target
 * and view passed to the constructor must match the types that action expects, or the casts in
 * onClick throw.
 */
package widget;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanleto.signage.DeviceSetupActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;

    public final Object target;

    public final TextView view;

    public ActionClickListener(Object target, TextView view, int action) {
        this.action = action;
        this.target = target;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                DeviceSetupActivity activity = (DeviceSetupActivity) target;
                TextView apply = (Button) this.view;
                try {
                    activity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                } catch (Exception e) {
                    apply.setText("إعداد سجل الاستخدام غير متاح على هذا الجهاز");
                }
                return;
            }
            case 1: {
                DeviceSetupActivity activity = (DeviceSetupActivity) target;
                TextView apply = (Button) this.view;
                try {
                    // The package: URI opens the settings page for this app only.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    apply.setText("إعداد تثبيت التطبيقات غير متاح");
                }
                return;
            }
            default: {
                ProDvxClient vendor = (ProDvxClient) target;
                TextView token = (EditText) this.view;
                // Clears every stored preference of the client; apply writes in the background.
                vendor.prefs.edit().clear().apply();
                vendor.verified = false;
                token.setText("");
                return;
            }
        }
    }
}
