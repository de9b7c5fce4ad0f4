/*
 * Checks that CrashDiagnostic.install wraps the default uncaught-exception handler. A simulated
 * crash must reach the handler set before install and leave a pending record. Two runs of
 * KioskSupport.reportRuntimeDiagnostics against StandInServer must then send that record once and
 * clear it.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import kiosk.KioskSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;
import widget.DeviceApiClient;

/** An uncaught crash is recorded, handed on to the previous handler, and reported once as android_previous_crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashDiagnosticTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void crashIsRecordedThenReportedOnce() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Acts as the previously set handler; it captures whatever install's handler forwards to
        // it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        IllegalStateException crash = new IllegalStateException("player broke");
        try {
            CrashDiagnostic.install(context);
            // Calls the handler install left as the default. It has to forward the crash to the
            // lambda above for the first assertion to pass.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            // Puts the original default back even if install or the call throws, so later tests
            // keep the real handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(crash, handedOn.get());
        assertTrue(CrashDiagnostic.pending(context).contains("IllegalStateException: player broke"));

        Path dir = folder.getRoot().toPath();
        StandInServer server = StandInServer.start(dir);
        try {
            // An empty pair file is written before register, as in the other tests that report to
            // the server.
            Files.writeString(dir.resolve("pair"), "");
            DeviceApiClient client = new DeviceApiClient(context);
            client.register();
            KioskSupport.reportRuntimeDiagnostics(context, client);
            // The second call must find nothing pending; the count below checks this.
            KioskSupport.reportRuntimeDiagnostics(context, client);
        } finally {
            server.close();
        }
        String warnings = Files.readString(dir.resolve("reports/warnings.jsonl"));
        // split with limit -1 gives one more piece than there are matches, so 2 pieces means
        // android_previous_crash occurs exactly once.
        assertEquals(2, warnings.split("android_previous_crash", -1).length);
        assertTrue(warnings.contains("player broke"));
        assertNull(CrashDiagnostic.pending(context));
    }
}
