/*
 * Callback run with an install session id. It persists the pending update record in one
 * synchronous commit: release id, version, version code, session id, elapsed realtime and boot
 * count. It then tells the server the release is installing. A failed commit throws and skips the
 * status report, while a failed report is only logged.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

public final class InstallRecorder extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final SharedPreferences prefs;
    public final FirmwareUpdate release;
    public final long versionCode;
    public final Context context;
    public final DeviceApiClient client;

    public InstallRecorder(SharedPreferences preferences, FirmwareUpdate release, long versionCode, Context context, DeviceApiClient client) {
        super(1);
        this.prefs = preferences;
        this.release = release;
        this.versionCode = versionCode;
        this.context = context;
        this.client = client;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument arrives as a Number; intValue truncates anything wider than int.
        int sessionId = ((Number) obj).intValue();
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("pending_release_id", this.release.releaseId).putString("pending_version", this.release.version).putLong("pending_version_code", this.versionCode).putInt("pending_session_id", sessionId).putLong("pending_elapsed", SystemClock.elapsedRealtime());
        Context context = this.context;
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "$app");
        // boot_count reads as -1 when the setting is absent. commit blocks and returns false on
        // failure, so the record is known to be on disk before the server is told installing.
        if (!editor.putInt("pending_boot_count", Settings.Global.getInt(context.getContentResolver(), "boot_count", -1)).commit()) {
            throw new IllegalStateException("Cannot persist pending APK update");
        }
        try {
            // Progress 0 with no message. An exception here is logged as a warning and leaves the
            // stored record in place.
            this.client.reportFirmwareStatus(this.release, "installing", 0, null);
        } catch (Exception e) {
            PlayerSync.logger.appendLog(this.context, "warn", "update status " + kiosk.KioskSupport.describeError(e));
        }
        return kotlin.Unit.INSTANCE;
    }
}
