/*
 * Click handler that asks RoleManager to make this app the home app.
 */
package widget;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanleto.signage.DeviceSetupActivity;

import support.HashCombiner;

public final class RoleRequestListener implements View.OnClickListener {

    public final DeviceSetupActivity activity;

    public final RoleManager roleManager;

    public final Button button;

    public RoleRequestListener(DeviceSetupActivity activity, RoleManager roleManager, Button button) {
        this.activity = activity;
        this.roleManager = roleManager;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        RoleManager roles = this.roleManager;
        DeviceSetupActivity activity = this.activity;
        TextView apply = this.button;
        try {
            // Enable the home alias before asking for the home role; disable it again on failure.
            ComponentName defaultHome = new ComponentName(activity.getPackageName(), activity.getPackageName() + ".SignageHomeAlias");
            // State 1 is COMPONENT_ENABLED_STATE_ENABLED, and flag 1 is DONT_KILL_APP, so the app
            // keeps running. The role answer arrives in onActivityResult under request code 3081.
            activity.getPackageManager().setComponentEnabledSetting(defaultHome, 1, 1);
            activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 3081);
        } catch (Exception e) {
            ComponentName defaultHome = new ComponentName(activity.getPackageName(), HashCombiner.qualify(activity.getPackageName(), ".SignageHomeAlias"));
            // State 2 is COMPONENT_ENABLED_STATE_DISABLED. The button then shows an error text
            // ending in the exception's simple class name.
            activity.getPackageManager().setComponentEnabledSetting(defaultHome, 2, 1);
            apply.setText("اختيار Home غير متاح: " + e.getClass().getSimpleName());
        }
    }
}
