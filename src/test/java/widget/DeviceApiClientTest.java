/*
 * Exercises DeviceApiClient against StandInServer, which reads its answers from files in a
 * temporary folder on each request. Each test therefore shapes the server by writing those files
 * before calling the client. The tests cover how the content answer maps into ScreenContent and
 * ScreenMedia, how an HTTP error becomes a DeviceApiException, and how the signed offline program
 * is stored and loaded only while its signature verifies.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** DeviceApiClient over HTTPS against the stand-in server, as the player calls it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceApiClientTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private Path dir;
    private StandInServer server;
    private DeviceApiClient client;

    @Before
    public void start() throws Exception {
        dir = temp.getRoot().toPath();
        // The server binds the fixed ports 443 and 3535 and waits while an earlier server still
        // holds them, so stop() has to close each one.
        server = StandInServer.start(dir);
        client = new DeviceApiClient(context);
    }

    @After
    public void stop() {
        // The server is null here if start() threw during setup.
        if (server != null) server.close();
    }

    private void pairedDevice() throws Exception {
        // An empty pair file makes the server treat every device as paired, so register() comes
        // back paired at once.
        Files.writeString(dir.resolve("pair"), "");
        assertTrue(client.register().paired);
    }

    @Test
    public void contentAnswerBecomesScreenContent() throws Exception {
        pairedDevice();
        byte[] png = "not really a png".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(dir.resolve("media"));
        Files.write(dir.resolve("media/a.png"), png);
        // The server replaces each item's "file" with a url, sha256 and size_bytes taken from
        // media/. That is why the expected ScreenMedia below carries the SHA-256 and length
        // computed from the same bytes.
        Files.writeString(dir.resolve("content.json"), "{\"orientation\":\"portrait\",\"content_rotation\":90,"
                + "\"display_brightness\":70,\"snapshot_version\":\"0123456789abcdef01234567\","
                + "\"playlist\":[{\"file\":\"a.png\",\"type\":\"image\",\"duration\":5,\"media_id\":\"m1\"},"
                + "{\"type\":\"widget\",\"widget_type\":\"clock\",\"widget_config\":{\"timezone\":\"UTC\"},\"video_duration_limit\":900}],"
                + "\"zone_layout\":{\"width\":1920,\"height\":1080,\"zones\":[]},\"zones\":{\"z1\":[{\"file\":\"a.png\",\"type\":\"image\"}]},"
                + "\"sync\":{\"group_id\":\"g1\",\"role\":\"master\",\"key\":\"k\",\"playlist_digest\":\"d\"}}");
        ScreenContent content = client.fetchContent();
        assertTrue(content.paired);
        // The answer has no company_id, so the server's default id is filled in.
        assertEquals("00000000-0000-4000-8000-000000000001", content.companyId);
        // For a paired device the server always answers licensed=false with a null expiry.
        assertFalse(content.licensed);
        assertNull(content.licenseExpiresAt);
        // server_time is the server's clock at the moment it answers, so it lies within a minute
        // of the test's clock.
        assertTrue(Math.abs(content.serverTimeMs - System.currentTimeMillis()) < 60_000L);
        assertEquals("portrait", content.orientation);
        assertEquals(90, content.contentRotation);
        assertEquals(Integer.valueOf(70), content.displayBrightness);
        assertEquals("0123456789abcdef01234567", content.snapshotVersion);
        assertEquals(1920, content.zoneLayout.getInt("width"));
        assertEquals(new SyncConfig("g1", "master", "k", "d"), content.sync);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        // The url is the server's media prefix plus the file name, and 5 comes from the item's
        // "duration".
        ScreenMedia image = new ScreenMedia("m1", "image", "https://displays.example/media/a.png", 5, sha,
                (long) png.length, null, null, null, null);
        assertEquals(image, content.playlist.get(0));
        ScreenMedia widget = content.playlist.get(1);
        assertEquals("clock", widget.widgetType);
        // The widget item names no duration, yet the test expects seconds to be 10 and no video
        // duration limit, even though 900 was sent.
        assertEquals(10, widget.seconds);
        assertNull(widget.videoDurationLimitSeconds);
        // Only the z1 key survives, and its item carries the same byte size as the playlist image.
        assertEquals(Collections.singletonList("z1"), Arrays.asList(content.zones.keySet().toArray()));
        assertEquals(Long.valueOf(png.length), content.zones.get("z1").get(0).sizeBytes);
    }

    @Test
    public void httpFailureThrowsDeviceApiException() throws Exception {
        pairedDevice();
        // A fail file of "503 maintenance" makes every device route answer with status 503 and
        // body "maintenance".
        Files.writeString(dir.resolve("fail"), "503 maintenance");
        try {
            client.fetchContent();
            fail("no exception");
        } catch (DeviceApiException e) {
            assertEquals(503, e.statusCode);
            assertEquals("maintenance", e.body);
        }
    }

    @Test
    public void offlineProgramLoadsOnlyWhileItsSignatureVerifies() throws Exception {
        pairedDevice();
        // The server copies this playlist into the offline program's legacy_playlist, which is
        // read back below.
        Files.writeString(dir.resolve("content.json"), "{\"playlist\":[{\"type\":\"widget\",\"widget_type\":\"clock\"}]}");
        client.fetchContent();
        client.fetchOfflineProgram();
        long now = System.currentTimeMillis();
        JSONObject program = client.loadOfflineProgram(now);
        assertNotNull(program);
        assertEquals("clock", DeviceApiClient.parsePlaylist(program.getJSONArray("legacy_playlist")).get(0).widgetType);
        // With no offline.json the server sets expires_at 24 hours after generation, so now is
        // inside that window and 25 hours later is past it.
        assertFalse(client.isOfflineProgramExpired(now));
        assertTrue(client.isOfflineProgramExpired(now + 25 * 3_600_000L));

        // The program is kept in the app's files directory as the whole signed envelope, so its
        // payload can be edited in place.
        File stored = new File(context.getFilesDir(), "lanleto-offline-program.json");
        JSONObject envelope = new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        // The server signs payload_json with HMAC-SHA256 keyed by the device secret. Changing one
        // word without re-signing must make loadOfflineProgram return null.
        envelope.put("payload_json", envelope.getString("payload_json").replace("clock", "clocc"));
        Files.writeString(stored.toPath(), envelope.toString());
        assertNull(client.loadOfflineProgram(now));
    }
}
