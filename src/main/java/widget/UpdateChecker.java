/*
 * Background update routine that first reports the result of any earlier install. Then, no more
 * than once per six hours unless forced, it asks the server for a firmware update. If one exists,
 * it shows a ten-second countdown through onCountdown, then downloads and verifies the APK,
 * reports progress and requests installation. It passes an InstallRecorder that saves the pending
 * record. After a failure it hides the countdown, clears the pending keys unless install was
 * requested, logs, and may report failed; PlayerSync.installing is cleared in the finally block on
 * every exit.
 */
package widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class UpdateChecker implements Runnable {
    public final Context context;
    public final SharedPreferences prefs;
    public final DeviceApiClient client;
    public final boolean force;
    public final long now;
    public final kotlin.jvm.functions.Function2 onCountdown;

    public UpdateChecker(Context context, SharedPreferences prefs, DeviceApiClient client, boolean force, long now, VersionProbe onCountdown) {
        this.context = context;
        this.prefs = prefs;
        this.client = client;
        this.force = force;
        this.now = now;
        this.onCountdown = onCountdown;
    }

    @Override
    public final void run() {
        Context context = this.context;
        SharedPreferences sharedPreferences = this.prefs;
        DeviceApiClient deviceApiClient = this.client;
        boolean force = this.force;
        long now = this.now;
        kotlin.jvm.functions.Function2 onCountdown = this.onCountdown;
        PlayerSync logger = PlayerSync.logger;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(deviceApiClient, "$client");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onCountdown, "$onCountdown");
        // Passed to the CompletionAction given to installApk; the catch block reads it to decide
        // whether to keep the pending record and whether to report failure.
        kotlin.jvm.internal.Ref.BooleanRef installRequested = new kotlin.jvm.internal.Ref.BooleanRef();
        FirmwareUpdate firmwareUpdate = null;
        try {
            try {
                kotlin.jvm.internal.Intrinsics.checkNotNull(context);
                kotlin.jvm.internal.Intrinsics.checkNotNull(sharedPreferences);
                PlayerSync.reportPendingResult(context, sharedPreferences, deviceApiClient);
                // An unresolved pending or result record ends the run, so no new update starts
                // while an earlier one is outstanding.
                if (sharedPreferences.contains("pending_release_id") || sharedPreferences.contains("result_release_id")) {
                    return;
                }
                long lastCheck = sharedPreferences.getLong("last_check", 0L);
                // 강제가 아니면 6시간 안에 다시 확인하지 않음
                if (!force && now >= lastCheck && now - lastCheck < 21600000L) {
                    return;
                }
                try {
                    firmwareUpdate = deviceApiClient.checkFirmwareUpdate();
                } catch (Exception checkError) {
                    logger.appendLog(context, "warn", "update check " + kiosk.KioskSupport.describeError(checkError));
                    // A failed server check leaves last_check unchanged, so the next run asks
                    // again instead of waiting six hours.
                    return;
                }
                if (firmwareUpdate == null) {
                    // With no update available, last_check is stored so calls within the next six
                    // hours skip the server.
                    sharedPreferences.edit().putLong("last_check", now).apply();
                    return;
                }
                logger.appendLog(context, "info", "update " + firmwareUpdate.version + " available");
                // onCountdown gets the version and the seconds left, 10 down to 1, one second
                // apart, and returns whether the notice is visible.
                for (int i = 10; i > 0; i--) {
                    boolean shown;
                    try {
                        shown = (Boolean) onCountdown.invoke(firmwareUpdate.version, i);
                    } catch (Exception noticeError) {
                        logger.appendLog(context, "warn", "update notice " + kiosk.KioskSupport.describeError(noticeError));
                        shown = false;
                    }
                    // 카운트다운이 보이지 않으면 업데이트를 미룸
                    if (!shown) {
                        try {
                            // Passing 0 seconds hides the notice; its own errors are ignored
                            // because the run is ending anyway.
                            onCountdown.invoke(firmwareUpdate.version, 0);
                        } catch (Exception ignored) {
                        }
                        logger.appendLog(context, "info", "update deferred: countdown not visible");
                        return;
                    }
                    // An interruption here throws InterruptedException, which the outer catch
                    // treats as a failed update.
                    Thread.sleep(1000L);
                }
                // The final 0 call clears the notice; if it returns false the run stops quietly
                // without recording last_check.
                if (!(Boolean) onCountdown.invoke(firmwareUpdate.version, 0)) {
                    return;
                }
                // Uses the wall clock at this point, not the now value captured when the task was
                // built.
                sharedPreferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
                deviceApiClient.reportFirmwareStatus(firmwareUpdate, "downloading", 0, null);
                File file = PlayerSync.downloadApk(context, firmwareUpdate);
                // The returned version code is stored later by InstallRecorder; a failed download
                // or verification throws into the outer catch.
                long versionCode = PlayerSync.verifyApk(context, file);
                try {
                    deviceApiClient.reportFirmwareStatus(firmwareUpdate, "downloading", 100, null);
                } catch (Exception statusError) {
                    logger.appendLog(context, "warn", "update status " + kiosk.KioskSupport.describeError(statusError));
                }
                String releaseId = firmwareUpdate.releaseId;
                PlayerSync.installApk(context, file, releaseId, new InstallRecorder(sharedPreferences, firmwareUpdate, versionCode, context, deviceApiClient), new CompletionAction(1, installRequested));
                logger.appendLog(context, "info", "update install requested");
                return;
            } catch (Exception failure) {
                if (firmwareUpdate != null) {
                    try {
                        onCountdown.invoke(firmwareUpdate.version, 0);
                    } catch (Exception ignored) {
                    }
                }
                // Only cleared when install was not requested, so a record InstallRecorder already
                // wrote survives an error after the hand-off. commit is synchronous.
                if (!installRequested.element) {
                    sharedPreferences.edit()
                            .remove("pending_release_id")
                            .remove("pending_version")
                            .remove("pending_version_code")
                            .remove("pending_session_id")
                            .remove("pending_since")
                            .remove("pending_elapsed")
                            .remove("pending_boot_count")
                            .commit();
                }
                kotlin.jvm.internal.Intrinsics.checkNotNull(context);
                logger.appendLog(context, "error", "update failed: " + kiosk.KioskSupport.describeError(failure));
                // The server hears failed only when an update was found and install was not
                // requested, using the exception message or update failed.
                if (!installRequested.element && firmwareUpdate != null) {
                    try {
                        String message = failure.getMessage();
                        if (message == null) {
                            message = "update failed";
                        }
                        deviceApiClient.reportFirmwareStatus(firmwareUpdate, "failed", 0, message);
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            PlayerSync.installing = false;
        }
    }
}
