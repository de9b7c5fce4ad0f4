/*
 * Saves the typed token through the vendor client, then disables the apply button and runs
 * ApplyRunnable on a new thread, so the UI thread is not blocked.
 */
package widget;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanleto.signage.DeviceSetupActivity;

import tasks.ApplyRunnable;

public final class ApplyClickListener implements View.OnClickListener {
    public final ProDvxClient vendor;
    public final EditText tokenInput;
    public final Button applyButton;
    public final DeviceSetupActivity activity;

    public ApplyClickListener(final ProDvxClient vendor, final EditText input, final Button button, final DeviceSetupActivity activity) {
        this.vendor = vendor;
        this.tokenInput = input;
        this.applyButton = button;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            vendor.saveToken(tokenInput.getText().toString());
            applyButton.setEnabled(false);
            new Thread(new ApplyRunnable(vendor, activity, applyButton, 7)).start();
        }
        catch (IllegalArgumentException ex) {
            applyButton.setText("رمز غير صالح");
        }
    }
}
