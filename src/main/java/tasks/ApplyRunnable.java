package tasks;

import android.widget.Button;

import com.lanleto.signage.DeviceSetupActivity;

import widget.ProDvxClient;

/**
 * Started on its own thread by ApplyClickListener (kind 7) after the ProDVX token was saved: asks
 * the local ProDVX API whether the token works, then shows the outcome on the apply button on the
 * UI thread, enables it again and refreshes the activity's ProDVX status row.
 */
public final class ApplyRunnable implements Runnable {
    public final int kind;
    public final ProDvxClient vendor;
    public final DeviceSetupActivity activity;
    public final Button button;

    public ApplyRunnable(final ProDvxClient vendor, final DeviceSetupActivity activity, final Button button, final int kind) {
        this.kind = kind;
        this.vendor = vendor;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        // isProDvxDevice makes the blocking HTTP call and records the outcome in vendor.verified.
        final boolean verified = this.vendor.isProDvxDevice();
        this.activity.runOnUiThread(() -> {
            this.button.setText(verified ? "تم التحقق من ProDVX" : "تعذر التحقق من ProDVX");
            this.button.setEnabled(true);
            this.activity.refreshStatus();
        });
    }
}
