/*
 * Drives DeviceSetupActivity under Robolectric by finding views through a prefix of their label
 * and clicking them. Each test then checks what the click left behind: a started intent, a
 * permission request, a component state or a label. find walks the decor view tree depth first,
 * and clickAndNextAction reads the intent that the click started. The token test also runs
 * StandInServer and pumps the main looper until the apply button is enabled again.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import stubs.StandInServer;

/** The setup screen: each button does its step through the first commit's listeners. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * setup() takes the activity through create, start and resume, so its views exist before any
     * find call.
     */
    private final ActivityController<DeviceSetupActivity> controller = Robolectric.buildActivity(DeviceSetupActivity.class).setup();
    private final DeviceSetupActivity activity = controller.get();

    private TextView find(String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    /**
     * Depth-first search that returns the first view of the given type whose text starts with the
     * prefix. An empty prefix matches the first such view, which is how the token field is found.
     * It returns null when nothing matches, so a wrong label fails with a NullPointerException at
     * the click.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(text)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String clickAndNextAction(String label) {
        find(label).performClick();
        // getNextStartedActivity takes the next unread started intent, so each call pairs with the
        // click just made.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    private ComponentName alias() {
        // The alias is the package name with .SignageHomeAlias appended. The two home tests read
        // and set its enabled state.
        return new ComponentName(activity.getPackageName(), activity.getPackageName() + ".SignageHomeAlias");
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, clickAndNextAction("السماح بتعديل إعدادات النظام"));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, clickAndNextAction("السماح بالوصول إلى سجل الاستخدام"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, clickAndNextAction("السماح بتثبيت التحديثات"));
        assertEquals(Settings.ACTION_HOME_SETTINGS, clickAndNextAction("إعدادات Home"));
        find("السماح بالإشعارات").performClick();
        // Pins the request code that the notification permission request uses.
        assertEquals(308, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        find("تم").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeRoleRequestEnablesTheAliasFirst() {
        find("تعيين المشغل كواجهة Home").performClick();
        // The picker is started for a result, and the alias is already enabled by then, as the
        // next assertion checks.
        assertEquals(3081, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(alias()));
    }

    @Test
    public void homeAliasIsDisabledOnlyAfterConfirmation() {
        activity.getPackageManager().setComponentEnabledSetting(alias(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        find("تعطيل Home").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alias is still enabled after the click alone, because the dialog must be confirmed
        // before the component is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(alias()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The disable step runs through the main looper, so the looper is drained before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager().getComponentEnabledSetting(alias()));
    }

    @Test
    public void proDvxTokenIsRejectedWhenInvalidAndVerifiedAgainstTheDevice() throws Exception {
        EditText token = find(activity.getWindow().getDecorView(), EditText.class, "");
        TextView apply = find("تطبيق");
        // A token this short is refused on the device itself, and the refusal is shown as the
        // button's text.
        token.setText("short");
        apply.performClick();
        assertEquals("رمز غير صالح", apply.getText().toString());
        ShadowBuild.setManufacturer("ProDVX");
        StandInServer server = StandInServer.start(folder.getRoot().toPath());
        try {
            token.setText("standin-prodvx-token-0001");
            apply.performClick();
            // Polls up to 100 times at 50 ms intervals, about 5 s, running main looper tasks each
            // time, until the check re-enables the button.
            for (int i = 0; i < 100 && !apply.isEnabled(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.close();
        }
        // Success shows both as the button label and as the status line with the check mark.
        assertEquals("تم التحقق من ProDVX", apply.getText().toString());
        assertTrue(find("ProDVX: ✓").isShown());
    }
}
