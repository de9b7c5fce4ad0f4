/*
 * Checks that MediaCache.isPlaylistCached accepts an item's file only when the file's SHA-256
 * equals the item's sha256: a same-length file with one changed byte is rejected, and the exact
 * bytes are accepted.
 */
package widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    @Test
    public void cachedFileCountsOnlyWhenItsSha256Matches() throws Exception {
        MediaCache cache = new MediaCache(RuntimeEnvironment.getApplication());
        // A first start has no manifest: the cache stays switched off until the start-up purge.
        assertTrue(cache.clearAll());
        byte[] bytes = "frame".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        // This builds lower-case hex, two digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        ScreenMedia item = new ScreenMedia("m1", "image", "https://displays.example/m1.png", 10L,
                sha.toString(), (long) bytes.length, null, null, null, null);
        List<ScreenMedia> items = Collections.singletonList(item);
        File file = cache.mediaFileFor(item);
        // "frxme" has the right length of five bytes, so only the hash check can reject it.
        Files.write(file.toPath(), "frxme".getBytes(StandardCharsets.UTF_8));
        assertFalse(cache.isPlaylistCached(items));
        Files.write(file.toPath(), bytes);
        assertTrue(cache.isPlaylistCached(items));
    }
}
