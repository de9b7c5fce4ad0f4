/*
 * Reads the LAN sync settings from the private "lanleto_android_lan_sync" preferences. It builds a
 * SyncConfig only when the stored item list matches and all four fields are present and well
 * formed. Any failed check returns null.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import kiosk.KioskSupport;

import kotlin.collections.CollectionsKt;

/*
 * Loads the stored LAN sync configuration when it was saved for the same items.
 */
public final class LanSyncConfigStore {
    public final SharedPreferences prefs;

    public LanSyncConfigStore(final Context context) {
        this.prefs = context.getSharedPreferences("lanleto_android_lan_sync", Context.MODE_PRIVATE);
    }

    public final SyncConfig loadConfig(final List list) {
        final SharedPreferences prefs = this.prefs;
        final String storedItems = prefs.getString("items", null);
        // The current items, joined with "|" through LAN_ITEM_KEY, must equal the stored "items"
        // string exactly. Any change in content, order or count makes the saved settings unusable.
        final String join = CollectionsKt.joinToString(list, "|", "", "", -1, "...", TransformFunction.LAN_ITEM_KEY);
        SyncConfig syncConfig = null;
        if (!Intrinsics.areEqual(storedItems, join)) {
            return null;
        }
        final String group = prefs.getString("group", null);
        if (group == null) {
            return null;
        }
        final String role = prefs.getString("role", null);
        if (role == null) {
            return null;
        }
        final String key = prefs.getString("key", null);
        if (key == null) {
            return null;
        }
        final String digest = prefs.getString("digest", null);
        if (digest == null) {
            return null;
        }
        // The group must be 36 hex digits or hyphens, and the role must be "master" or "follower".
        // The key must be 64 and the digest 32 lowercase hex characters, so uppercase hex is
        // accepted only in the group.
        Pattern compile = Pattern.compile("[0-9a-fA-F-]{36}");
        if (compile.matcher(group).matches() && KioskSupport.setOfElements(new String[]{"master", "follower"}).contains(role)) {
            compile = Pattern.compile("[0-9a-f]{64}");
            if (compile.matcher(key).matches()) {
                compile = Pattern.compile("[0-9a-f]{32}");
                if (compile.matcher(digest).matches()) {
                    syncConfig = new SyncConfig(group, role, key, digest);
                }
            }
        }
        return syncConfig;
    }
}
