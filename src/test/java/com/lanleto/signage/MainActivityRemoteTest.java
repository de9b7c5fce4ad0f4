/*
 * Starts MainActivity with a launcher intent against StandInServer. Tests write files under the
 * temp folder for the player to fetch, then read what it sent back from the reports folder. Each
 * test writes a command, console, content or firmware file and calls until. until advances the
 * main looper while worker threads talk to the server, stopping when a report or an activity field
 * shows the expected effect. Tests that need playback clear pending UI callbacks, reset
 * licenseDenied and call cacheContent with the current epoch themselves.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import stubs.StandInServer;
import widget.LanSyncClient;
import widget.PlayerSync;

/**
 * The remote jobs and the LAN phase alignment of MainActivity, started as the launcher
 * starts it against the stand-in. The stand-in refuses the licence, so jobs behind the check are
 * driven from where the check hands content on (cacheContent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenamingOs.class)
public class MainActivityRemoteTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path dir;
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        dir = folder.getRoot().toPath();
        Files.createDirectories(dir.resolve("media"));
        // Each width is the first letter's char code, 97 and 98 px, with a height of 24 px.
        for (String name : new String[] {"a.png", "b.png"}) { // of two sizes, so two cached files
            ImageIO.write(new BufferedImage(name.charAt(0), 24, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("media/" + name).toFile());
        }
        server = StandInServer.start(dir);
    }

    @After
    public void tearDown() {
        // Skips the destroy when a test such as receivedSyncPhaseAlignsTheCurrentItem has already
        // destroyed the activity.
        if (controller != null && !activity.destroyed) controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private String report(String name) {
        try {
            Path path = dir.resolve("reports/" + name);
            // A missing or unreadable report reads as empty, so predicates can poll before the
            // server has written anything.
            return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Runs the main looper 100 ms a step while the workers talk to the stand-in (at most 60 s real). */
    private void until(String what, BooleanSupplier done) throws Exception {
        // The deadline is 60 s of real time in nanoseconds. The looper clock advances 100 ms per
        // pass anyway, so delayed tasks fire much faster than in real time.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    private void launchPaired() throws Exception {
        write("pair", "");
        launch();
        // Being both paired and licence-denied marks the point where startup has finished its
        // licence round trip.
        until("licence refusal", () -> activity.paired && activity.licenseDenied);
    }

    private int mediaFiles() {
        // list() returns null when the directory does not exist, which counts as zero files.
        String[] files = new File(activity.getFilesDir(), "lanleto-media").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void consolePopupOpensAndClosesLogOverlayAndUploadSendsLogInBatches() throws Exception {
        launchPaired();
        // 45 rows are logged so the upload spans several batches. The check below reads batch file
        // u1-2 and expects the last row there.
        for (int i = 0; i < 45; i++) PlayerSync.logger.appendLog(activity, "info", "row " + i);
        write("console.json", "{\"popup\":\"open\",\"upload_id\":\"u1\"}");
        until("overlay and upload", () -> activity.logOverlay != null && report("log-acks.jsonl").contains("u1"));
        assertTrue(activity.logOverlay.getText().toString().contains("row 44"));
        JSONObject last = new JSONObject(new String(Files.readAllBytes(dir.resolve("reports/logs/u1-2.json")), StandardCharsets.UTF_8));
        assertTrue(last.toString().contains("row 44"));
        write("console.json", "{\"popup\":\"close\"}");
        // The close popup must clear logOverlay back to null.
        until("overlay closed", () -> activity.logOverlay == null);
    }

    @Test
    public void queuedCommandsRunOnceAndTheirResultsAreRecorded() throws Exception {
        launchPaired();
        write("commands/c1", "clear_cache");
        write("commands/c2", "fly_away");
        // One result line for c1 and one for the unknown c2.
        until("two results", () -> report("command-results.jsonl").split("\n").length == 2);
        write("commands/c1", "clear_cache"); // the server hands c1 out again: the player does not run it twice
        // Splitting on "c1" gives three pieces once c1 appears twice in the sent log, which means
        // the server has handed it out a second time.
        until("c1 handed out again", () -> report("commands-sent.jsonl").split("\"c1\"").length == 3);
        // Runs the looper about 2 s more, so a second run of c1 would have time to add a result
        // line.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String[] lines = report("command-results.jsonl").trim().split("\n");
        assertEquals(2, lines.length);
        for (String line : lines) {
            JSONObject result = new JSONObject(line);
            // Only c1 is known. It must succeed with the message cache cleared, while c2 must fail
            // with a different message.
            boolean known = result.getString("command_id").equals("c1");
            assertEquals(known, result.getBoolean("success"));
            assertEquals(known, result.getString("message").equals("cache cleared"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotCommandUploadsPngOfTheWindow() throws Exception {
        launchPaired();
        write("commands/s1", "screenshot");
        until("screenshot result", () -> report("command-results.jsonl").contains("s1"));
        // The file holds only this result, so the whole trimmed text parses as one JSON object.
        assertTrue(new JSONObject(report("command-results.jsonl").trim()).getBoolean("success"));
        BufferedImage png = ImageIO.read(dir.resolve("reports/screenshots/s1.png").toFile());
        View window = activity.getWindow().getDecorView();
        assertEquals(window.getWidth(), png.getWidth());
        assertEquals(window.getHeight(), png.getHeight());
        // Masks off alpha so that only the RGB of the pixel is compared.
        assertEquals(0x0b0f1a, png.getRGB(4, 4) & 0xffffff); // the status screen's background
        assertTrue(activity.inFlightScreenshots.isEmpty());
    }

    @Test
    public void tenantSwitchPurgesCachedMedia() throws Exception {
        String playlist = "{\"playlist\":[{\"file\":\"a.png\",\"type\":\"image\",\"duration\":5},"
                + "{\"file\":\"b.png\",\"type\":\"image\",\"duration\":5}],\"company_id\":";
        write("content.json", playlist + "\"11111111-1111-4111-8111-111111111111\"}");
        launchPaired();
        // Drops every pending main-thread callback, so scheduled startup work does not act on the
        // state set up next.
        activity.ui.removeCallbacksAndMessages(null);
        activity.licenseDenied = false;
        // Passes the current contentAuthorizationEpoch and freshly fetched content, as the licence
        // check would.
        activity.cacheContent(activity.contentAuthorizationEpoch, activity.client.fetchContent());
        until("cached", () -> mediaFiles() == 2 && activity.cacheItems.size() == 2);
        // Adds a widget cache entry that the purge must also erase.
        activity.getSharedPreferences("lanleto_widget_cache", Context.MODE_PRIVATE).edit().putString("rss:{}", "old news").commit();
        write("content.json", playlist + "\"22222222-2222-4222-8222-222222222222\"}");
        // The content now carries a different company id, so the next fetch is a tenant switch.
        // The test waits for the media files, the cache items and the widget cache to be empty and
        // for the licence to be refused again.
        activity.fetchAfterTenantPurge();
        until("purged", () -> mediaFiles() == 0 && activity.cacheItems.isEmpty() && activity.licenseDenied);
        assertTrue(activity.store.getPlayableItems().isEmpty());
        assertTrue(activity.getSharedPreferences("lanleto_widget_cache", Context.MODE_PRIVATE).getAll().isEmpty());
        // The stored company id becomes the new tenant's.
        assertEquals("22222222-2222-4222-8222-222222222222", activity.getSharedPreferences("lanleto_player", Context.MODE_PRIVATE).getString("company_id", null));
    }

    @Test
    public void offeredUpdateCountsDownOnScreenAndReportsItsStatus() throws Exception {
        // The file is not a valid APK, so the update fails after downloading. The status log must
        // therefore show both downloading and failed.
        write("media/app.apk", "not an apk");
        write("firmware.json", "{\"release_id\":\"r1\",\"version\":\"2.0.35\",\"file\":\"app.apk\"}");
        launchPaired();
        write("commands/u1", "check_update");
        // The countdown appears on screen naming the offered version before the command is
        // answered.
        until("countdown", () -> activity.countdownText.isShown()
                && activity.countdownText.getText().toString().contains("2.0.35"));
        until("answered", () -> report("command-results.jsonl").contains("u1"));
        String status = report("firmware-status.jsonl");
        assertTrue(status, status.contains("\"downloading\"") && status.contains("\"failed\""));
        // After the failure the countdown is hidden again.
        assertEquals(View.GONE, activity.countdownText.getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "com.lanleto.signage") // its wall clock follows the looper's
    public void backgroundStayOfOverTenSecondsIsReported() throws Exception {
        launchPaired();
        controller.pause().stop();
        // Advances the looper clock 11 s while the activity is stopped, which is over the 10 s in
        // the test's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        controller.restart().resume();
        until("android_backgrounded", () -> report("warnings.jsonl").contains("android_backgrounded"));
        assertTrue(report("warnings.jsonl").contains("\"state\":\"stopped\""));
    }

    @Test
    public void proDvxDisplayIsCheckedAgainstTheStandInDeviceAndReported() throws Exception {
        ShadowBuild.setManufacturer("ProDVX");
        // The token is stored before launch, so startup checks it without going through the setup
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("lanleto_prodvx", Context.MODE_PRIVATE)
                .edit().putString("token", "standin-prodvx-token-0001").commit();
        launch();
        until("verified and reported", () -> activity.vendor.verified
                && report("heartbeats.jsonl").contains("\"provisioning_proofed\":true"));
        // The server does not accept this token. runVendorSetup repeats the check, which must
        // clear verified and report authorized false.
        activity.vendor.saveToken("wrong-token-wrong-token");
        MainActivity.runVendorSetup(activity);
        until("refused", () -> report("prodvx.jsonl").contains("\"authorized\":false") && !activity.vendor.verified);
    }

    @Test
    public void receivedSyncPhaseAlignsTheCurrentItem() throws Exception {
        // Points the LAN sync client at port 45488 on the loopback address.
        System.setProperty("lanleto.sync.host", "127.0.0.1");
        System.setProperty("lanleto.sync.port", "45488");
        // The sync key is 64 characters and the playlist digest 32, each built by repeating a
        // 16-character string.
        write("content.json", "{\"playlist\":[{\"file\":\"a.png\",\"type\":\"image\",\"duration\":5},"
                + "{\"file\":\"b.png\",\"type\":\"image\",\"duration\":5}],\"sync\":{"
                + "\"group_id\":\"5f0c2d1e-0000-4000-8000-000000000001\",\"role\":\"follower\","
                + "\"key\":\"" + "0123456789abcdef".repeat(4) + "\",\"playlist_digest\":\"" + "0123456789abcdef".repeat(2) + "\"}}");
        launchPaired();
        activity.ui.removeCallbacksAndMessages(null);
        activity.licenseDenied = false;
        activity.cacheContent(activity.contentAuthorizationEpoch, activity.client.fetchContent());
        until("first item playing", () -> activity.activeSync != null && activity.playbackOk && activity.index == 0);
        LanSyncClient sync = activity.activeSync;
        // The group's clock falls 2.5 s into the second item of the 10 s cycle.
        sync.listener.invoke(1_700_000_007_500L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.index);
        assertEquals(2_500L, activity.syncOffsetMs);
        assertTrue(activity.currentItem.url.endsWith("/b.png"));
        // Destroying the activity must stop the sync client and clear activeSync.
        controller.pause().stop().destroy();
        assertNull(activity.activeSync);
        assertFalse(sync.running);
    }
}
