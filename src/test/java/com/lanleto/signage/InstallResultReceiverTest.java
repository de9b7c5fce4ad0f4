/*
 * Feeds InstallResultReceiver intents shaped like PackageInstaller callbacks and checks what it
 * stores in the update preferences. PlayerSync.reportPendingResult then has to send that record to
 * StandInServer and remove it. The result helper builds each intent from a session id, release r1,
 * an installer status and a message. The steps run in order: the record must exist before
 * reportPendingResult, and it must be gone afterwards.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;
import widget.DeviceApiClient;
import widget.PlayerSync;

/** The installer's answer for the committed session is recorded, then reported by PlayerSync.reportPendingResult. */
@RunWith(RobolectricTestRunner.class)
public class InstallResultReceiverTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static Intent result(int session, int status, String message) {
        return new Intent("com.lanleto.signage.INSTALL_RESULT")
                .putExtra("com.lanleto.signage.UPDATE_SESSION_ID", session)
                .putExtra("com.lanleto.signage.UPDATE_RELEASE_ID", "r1")
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    @Test
    public void failureIsRecordedThenReported() throws Exception {
        SystemClock.sleep(1000);
        SharedPreferences prefs = context.getSharedPreferences("lanleto_update", Context.MODE_PRIVATE);
        // As InstallRecorder leaves it for session 7.
        prefs.edit().putString("pending_release_id", "r1").putString("pending_version", "2.0.35")
                .putLong("pending_version_code", 37L).putInt("pending_session_id", 7)
                .putLong("pending_elapsed", SystemClock.elapsedRealtime()).commit();
        InstallResultReceiver receiver = new InstallResultReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION carries the confirmation intent in EXTRA_INTENT. The receiver
        // starts it, as the next line checks.
        receiver.onReceive(context, result(7, PackageInstaller.STATUS_PENDING_USER_ACTION, null).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Session 6 does not match the stored pending_session_id of 7, so nothing is recorded.
        receiver.onReceive(context, result(6, PackageInstaller.STATUS_FAILURE, "old session"));
        assertNull(prefs.getString("result_status", null));
        receiver.onReceive(context, result(7, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_CONFLICT"));
        // STATUS_FAILURE_CONFLICT for the matching session 7 is stored as the status failed.
        assertEquals("failed", prefs.getString("result_status", null));

        Path dir = folder.getRoot().toPath();
        StandInServer server = StandInServer.start(dir);
        try {
            Files.writeString(dir.resolve("pair"), "");
            DeviceApiClient client = new DeviceApiClient(context);
            client.register();
            PlayerSync.reportPendingResult(context, prefs, client);
        } finally {
            server.close();
        }
        String reported = Files.readString(dir.resolve("reports/firmware-status.jsonl"));
        // Passing the body as the assertion message shows what was reported if the check fails.
        assertTrue(reported, reported.contains("\"failed\"") && reported.contains("INSTALL_FAILED_CONFLICT") && reported.contains("r1"));
        // After reporting, neither the pending release nor the stored result remains.
        assertFalse(prefs.contains("pending_release_id") || prefs.contains("result_status"));
    }
}
