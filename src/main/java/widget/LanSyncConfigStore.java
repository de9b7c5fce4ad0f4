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
        // Mode 0 is MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("lanleto_android_lan_sync", 0);
    }

    public final SyncConfig loadConfig(final List list) {
        final SharedPreferences prefs = this.prefs;
        final String string = prefs.getString("items", (String)null);
        // The stored "items" value must equal the current list joined with "|" via VALUE_A.
        // Any change in the content or order of the items returns null.
        final String join = CollectionsKt.joinToString(list, "|", "", "", -1, "...", TransformFunction.VALUE_A);
        SyncConfig syncConfig = null;
        if (!Intrinsics.areEqual((Object)string, (Object)join)) {
            return null;
        }
        final String string2 = prefs.getString("group", (String)null);
        if (string2 == null) {
            return null;
        }
        final String string3 = prefs.getString("role", (String)null);
        if (string3 == null) {
            return null;
        }
        final String string4 = prefs.getString("key", (String)null);
        if (string4 == null) {
            return null;
        }
        final String string5 = prefs.getString("digest", (String)null);
        if (string5 == null) {
            return null;
        }
        // The group must be 36 hex digits or hyphens, and the role must be "master" or "follower".
        // The key must be 64 lowercase hex characters, which sign() decodes into 32 bytes. The
        // digest must be 32 lowercase hex characters. Any mismatch returns null.
        Pattern compile = Pattern.compile("[0-9a-fA-F-]{36}");
        if (compile.matcher((CharSequence)string2).matches() && KioskSupport.setOfElements(new String[]{"master", "follower"}).contains(string3)) {
            compile = Pattern.compile("[0-9a-f]{64}");
            if (compile.matcher((CharSequence)string4).matches()) {
                compile = Pattern.compile("[0-9a-f]{32}");
                if (compile.matcher((CharSequence)string5).matches()) {
                    syncConfig = new SyncConfig(string2, string3, string4, string5);
                }
            }
        }
        return syncConfig;
    }
}
