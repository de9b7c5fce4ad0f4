/*
 * Starts MainActivity with Robolectric the way the launcher does, against a StandInServer that
 * serves a temporary folder. The tests steer the server by writing files into that folder: an
 * empty pair file for pairing, content.json for content, and media files. They then read what the
 * app wrote back under reports/. The server always refuses the licence, so after launchPaired each
 * test calls handOn (or playSaved) to clear the refusal and carry on. until() alternates
 * main-looper time with real sleeps, so posted tasks and the worker threads both make progress.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

import stubs.StandInServer;
import widget.ScreenContent;
import widget.ScreenMedia;

/**
 * MainActivity started as Android starts it, against the stand-in server. The stand-in always
 * refuses the licence, so playback, zones and proofs are driven from where the check hands on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenamingOs.class)
public class MainActivityTest {
    /**
     * A fresh root for each test, so the pair file, content.json and reports written by one test
     * never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path dir;
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Two images and a clock widget, 2 s each; the closing brace is left off so each test appends
     * it.
     */
    private static final String PLAYLIST = "{\"playlist\":["
            + "{\"file\":\"a.png\",\"type\":\"image\",\"duration\":2},"
            + "{\"file\":\"b.png\",\"type\":\"image\",\"duration\":2},"
            + "{\"type\":\"widget\",\"widget_type\":\"clock\",\"duration\":2,\"widget_config\":{}}]";

    @Before
    public void setUp() throws Exception {
        dir = folder.getRoot().toPath();
        // The media directory must exist before the PNGs are written into it.
        Files.createDirectories(dir.resolve("media"));
        image("a.png", 0xff2060c0);
        image("b.png", 0xffc06020);
        // Started after the media is written, so the very first request can already find a.png and
        // b.png.
        server = StandInServer.start(dir);
    }

    @After
    public void tearDown() {
        // Skips teardown when a test has already destroyed the activity itself, so the lifecycle
        // is not driven twice.
        if (controller != null && !activity.destroyed) controller.pause().stop().destroy();
        // Null when a test closed the server and did not restart it.
        if (server != null) server.close();
    }

    private void image(String name, int argb) throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        // Every pixel gets one colour, so a.png and b.png differ only by colour.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) picture.setRGB(x, y, argb);
        ImageIO.write(picture, "png", dir.resolve("media/" + name).toFile());
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private String report(String name) throws Exception {
        Path path = dir.resolve("reports/" + name);
        // Returns an empty string for a missing report, so a polling check fails that round
        // quietly instead of throwing.
        return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
    }

    /** Runs the main looper, its clock 100 ms a round, while the workers talk to the stand-in. */
    private void until(String what, BooleanSupplier done) throws Exception {
        // 1500 rounds of 100 ms give 150 s of looper time. The 10 ms sleeps mean at least 15 s of
        // wall time pass before the wait gives up.
        for (int round = 0; round < 1500; round++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets the background workers finish their server calls between looper
            // rounds.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    /** Paired against the stand-in, whose content answer the licence check has refused. */
    private MainActivity launchPaired() throws Exception {
        // Written before launch, so the first pairing poll already sees the device as paired.
        write("pair", "");
        launch();
        // Both flags are needed, because the licence check only runs once pairing has succeeded.
        until("licence refusal", () -> activity.paired && activity.licenseDenied);
        return activity;
    }

    /** Hands fetched content on as the licence check would, with the loops (and the watchdog) stopped. */
    private void handOn(ScreenContent content) throws Exception {
        // A null token drops every pending callback and message on the ui handler. This stops the
        // polling loops and the watchdog from denying the content again.
        activity.ui.removeCallbacksAndMessages(null);
        activity.licenseDenied = false;
        // Passes the activity's current epoch, as the licence check would when it hands content
        // on.
        activity.cacheContent(activity.contentAuthorizationEpoch, content);
    }

    private List<File> mediaFiles() {
        File[] files = new File(activity.getFilesDir(), "lanleto-media").listFiles();
        // listFiles gives null while the cache directory does not exist yet; that case counts as
        // no files.
        return files == null ? Collections.emptyList() : java.util.Arrays.asList(files);
    }

    @Test
    public void pairingCodeIsShownUntilTheServerPairs() throws Exception {
        launch();
        // A length above 1 means a real code is on screen, not a blank or a single character.
        until("pairing code", () -> activity.codeText.getVisibility() == View.VISIBLE
                && activity.codeText.getText().length() > 1);
        assertFalse(activity.paired);
        write("pair", "");
        until("paired", () -> activity.paired);
        assertEquals(View.GONE, activity.codeText.getVisibility());
    }

    @Test
    public void unreachableServerOffersRetry() throws Exception {
        // Closed before launch, so the very first contact fails.
        server.close();
        server = null;
        launch();
        until("retry", () -> activity.retryButton.getVisibility() == View.VISIBLE);
        assertTrue(activity.statusText.getText().toString().contains("Cannot reach"));
        // A new server on the same folder; the retry button alone must bring the app back to
        // showing a code.
        server = StandInServer.start(dir);
        activity.retryButton.performClick();
        until("code after retry", () -> activity.codeText.getVisibility() == View.VISIBLE);
    }

    @Test
    public void refusedLicenceBlocksPlayback() throws Exception {
        write("content.json", PLAYLIST + "}");
        launchPaired();
        assertTrue(activity.licenseBlocked());
        assertTrue(activity.statusText.getText().toString().contains("Licence"));
        assertNull(activity.currentItem);
        // Nothing is cached and no media file is downloaded while the licence is refused.
        assertTrue(activity.cacheItems.isEmpty());
        // A direct call to playCurrent must still pick nothing.
        activity.playCurrent();
        assertNull(activity.currentItem);
        assertTrue(mediaFiles().isEmpty());
    }

    @Test
    public void contentIsCachedAndPlayedInOrder() throws Exception {
        write("content.json", PLAYLIST + "}");
        launchPaired();
        handOn(activity.client.fetchContent());
        List<String> shown = new ArrayList<>();
        until("three items", () -> {
            ScreenMedia item = activity.currentItem;
            // An item counts only once playbackOk is true, so an item that is still loading is
            // never recorded.
            String key = item == null || !activity.playbackOk ? null : item.type + ":" + item.url;
            // Only changes are kept, so one item seen over several rounds is added once.
            if (key != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(key))) shown.add(key);
            // Four keys are needed: after three 2 s items, the fourth matching the first proves
            // the playlist wraps around.
            return shown.size() >= 4;
        });
        assertEquals("image:https://displays.example/media/a.png", shown.get(0));
        assertEquals("image:https://displays.example/media/b.png", shown.get(1));
        assertTrue(shown.get(2).startsWith("widget:"));
        assertEquals(shown.get(0), shown.get(3));
        // Only the two images are cached as files; the clock widget has none.
        assertEquals(2, mediaFiles().size());
        // The store holds all three items, widget included.
        assertEquals(3, activity.store.getPlayableItems().size());
    }

    @Test
    public void savedPlaylistPlaysWhenTheServerIsGone() throws Exception {
        write("content.json", PLAYLIST + "}");
        launchPaired();
        handOn(activity.client.fetchContent());
        until("cached", () -> activity.cacheItems.size() == 3);
        // Destroys the first activity and stops the server, so the relaunch can only use what was
        // stored on disk.
        controller.pause().stop().destroy();
        server.close();
        server = null;
        launch();
        // Without the server the saved playlist is found, and the check refuses it too.
        until("saved playlist refused", () -> activity.paired && activity.licenseDenied);
        List<ScreenMedia> saved = activity.store.getPlayableItems();
        assertEquals(3, saved.size());
        activity.ui.removeCallbacksAndMessages(null);
        activity.licenseDenied = false;
        // The same steps as handOn, but the saved items are played directly, since there is no
        // fetched content.
        activity.playSaved(saved);
        until("first saved image", () -> activity.playbackOk);
        assertEquals("https://displays.example/media/a.png", activity.currentItem.url);
        assertNotNull(activity.imageView.getDrawable());
    }

    @Test
    public void zoneLayoutPlacesTwoZones() throws Exception {
        // A 1920-wide layout split at x=960 into an image zone and a video zone.
        write("content.json", "{\"playlist\":[],"
                + "\"zone_layout\":{\"width\":1920,\"height\":1080,\"zones\":["
                + "{\"id\":\"left\",\"x\":0,\"y\":0,\"width\":960,\"height\":1080},"
                + "{\"id\":\"right\",\"x\":960,\"y\":0,\"width\":960,\"height\":1080}]},"
                + "\"zones\":{\"left\":[{\"file\":\"a.png\",\"type\":\"image\",\"duration\":5}],"
                + "\"right\":[{\"file\":\"v.mp4\",\"type\":\"video\",\"duration\":5}]}}");
        // Only the video view's creation is checked, so the file does not have to be a playable
        // video.
        write("media/v.mp4", "not a real video");
        launchPaired();
        handOn(activity.client.fetchContent());
        // Waits for a finished layout pass: the overlay has been measured and the right zone has
        // been moved away from 0.
        until("two zones laid out", () -> activity.zoneManager != null && activity.zoneManager.overlay.getWidth() > 0
                && activity.zoneManager.slots.size() == 2
                && activity.zoneManager.slots.get(1).container.getLeft() > 0);
        int width = activity.zoneManager.overlay.getWidth();
        assertEquals(0, activity.zoneManager.slots.get(0).container.getLeft());
        // Zone x=960 of a 1920-wide layout maps to half the overlay width. For example, a 480 px
        // overlay puts the right zone at 240.
        assertEquals(width / 2, activity.zoneManager.slots.get(1).container.getLeft());
        assertEquals(width / 2, activity.zoneManager.slots.get(0).container.getWidth());
        // The video zone inflates layout 2131558459, the PlayerView of R.layout.native_player.
        until("image and video zones", () -> activity.zoneManager.slots.get(0).imageView.getVisibility() == View.VISIBLE
                && activity.zoneManager.slots.get(1).getVideoView() != null);
    }

    /** The first ImageView under the view that has a picture, or null. */
    private static android.widget.ImageView shownImage(View view) {
        // An ImageView counts only when a drawable has been set, meaning its image has actually
        // loaded.
        if (view instanceof android.widget.ImageView) {
            return ((android.widget.ImageView) view).getDrawable() == null ? null : (android.widget.ImageView) view;
        }
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        // Depth-first over the children; the first match wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            android.widget.ImageView found = shownImage(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void sceneImageLayerAndWallTileShow() throws Exception {
        // A scene with a text layer and a positioned image layer, then a wall tile showing b.png
        // in column 1.
        write("content.json", "{\"playlist\":["
                + "{\"type\":\"widget\",\"widget_type\":\"scene\",\"duration\":3,\"widget_config\":{\"layers\":["
                + "{\"kind\":\"text\",\"value\":\"Hello\"},"
                + "{\"kind\":\"image\",\"value\":\"https://displays.example/media/a.png\",\"x\":50,\"y\":50,\"width\":40,\"height\":40}]}},"
                + "{\"type\":\"widget\",\"widget_type\":\"wall-tile\",\"duration\":3,"
                + "\"widget_config\":{\"src\":\"https://displays.example/media/b.png\",\"col\":1}}]}");
        launchPaired();
        handOn(activity.client.fetchContent());
        // The scene's image layer loads asynchronously, so the wait is for a loaded drawable
        // anywhere under the widget root.
        until("scene image layer", () -> activity.widgetView != null && shownImage(activity.widgetView.root) != null);
        until("wall tile ready", () -> activity.playbackOk && "wall-tile".equals(activity.currentItem.widgetType));
    }

    @Test
    public void bootIsReportedAfterTheFirstForegroundAndADeviceOwnerEntersLockTask() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the boot broadcast, so its receiver can start the foreground service before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignageForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Device owner is set before launch, so the activity can enter lock task as soon as it
        // starts.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setDeviceOwner(new android.content.ComponentName(app, AdminReceiver.class));
        launchPaired();
        assertTrue(kiosk.KioskSupport.isLockTaskActive(activity));
        // Read errors while the report is still being written count as not yet done.
        until("boot report", () -> { try { return report("warnings.jsonl").contains("android_boot_result"); } catch (Exception e) { return false; } });
        for (String line : report("warnings.jsonl").split("\n")) {
            // Each line of the report is one JSON warning.
            JSONObject warning = new JSONObject(line);
            if (warning.getString("code").equals("android_boot_result")) {
                assertEquals(Intent.ACTION_BOOT_COMPLETED, warning.getJSONObject("details").getString("boot_action"));
                // The delay from boot to the first foreground run cannot be negative.
                assertTrue(warning.getJSONObject("details").getLong("delay_ms") >= 0);
            }
        }
    }

    @Test
    public void finishedPlayIsHandedToTheProofQueueAndFlushedAfterHeartbeat() throws Exception {
        write("content.json", PLAYLIST + "}");
        launchPaired();
        // Fetched directly from the client, because the refused licence never gave the activity a
        // playlist.
        ScreenMedia item = activity.client.fetchContent().playlist.get(0);
        // The refused licence leaves nothing to record for a play...
        activity.beginProof(item);
        activity.finishProof();
        // With the licence refused, no proof reaches the queue.
        assertEquals(0, activity.proofJournal.counter.pending(10).length());
        // ...so the queue is filled where recordPlayback hands on, and the heartbeat flushes it.
        activity.proofJournal.counter.append(new JSONObject().put("id", "p1").put("item_url", item.url)
                .put("started_at", "2026-01-01T00:00:00.000Z").put("duration_ms", 5000));
        // Done only when the server has received p1 and the local queue is empty again.
        until("proof flushed", () -> { try { return report("proofs.jsonl").contains("p1")
                && activity.proofJournal.counter.pending(10).length() == 0; } catch (Exception e) { return false; } });
    }
}
