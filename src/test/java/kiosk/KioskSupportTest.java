/*
 * Unit tests for two static helpers of KioskSupport. publishVerified moves a downloaded part file
 * to its final name and reports the first failed check as a PublishResult. The rename is passed in
 * as a callback, so the test can count renames or veto one. trustedWallTime turns a server time
 * anchor into a current wall time and returns 0 when it will not vouch for one.
 */
package kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import widget.PublishResult;

public class KioskSupportTest {
    // SHA-256 of "hello".
    private static final String HELLO_SHA = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A downloaded part file is published only when its size and hash match and the rename is allowed. */
    @Test
    public void publishVerifiedChecksSizeHashAndRename() throws Exception {
        File source = folder.newFile("media.part");
        File target = new File(folder.getRoot(), "media.bin");
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the lambdas count their calls. It is still 0 after both
        // mismatch cases, which shows that size and hash are checked before any rename is tried.
        int[] renames = {0};

        // "hello" is 5 bytes, so an expected size of 6 gives SIZE_MISMATCH.
        assertEquals(PublishResult.SIZE_MISMATCH, KioskSupport.publishVerified(source, target, 6, HELLO_SHA, (a, b) -> { renames[0]++; return a.renameTo(b); }));
        // The size of 5 is right here, but the altered digest gives HASH_MISMATCH.
        assertEquals(PublishResult.HASH_MISMATCH, KioskSupport.publishVerified(source, target, 5, HELLO_SHA.replace('2', '3'), (a, b) -> { renames[0]++; return a.renameTo(b); }));
        // The hex comparison is case sensitive: the upper-case form of the correct digest does not
        // match.
        assertFalse(KioskSupport.matchesSha256(source, HELLO_SHA.toUpperCase()));
        assertEquals(0, renames[0]);
        // A vetoed rename (the purge gate) leaves the part file unpublished.
        assertEquals(PublishResult.RENAME_FAILED, KioskSupport.publishVerified(source, target, 5, HELLO_SHA, (a, b) -> false));
        assertFalse(target.exists());
        // With a real rename the part file is gone and the target holds exactly the original
        // bytes.
        assertEquals(PublishResult.PUBLISHED, KioskSupport.publishVerified(source, target, 5, HELLO_SHA, (a, b) -> a.renameTo(b)));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        assertFalse(source.exists());
    }

    /** Trusted time follows the server anchor only within the same boot and without an elapsed-clock restart. */
    @Test
    public void trustedWallTimeRejectsOtherBootsAndRestartedClocks() {
        // The expected value is 1_000_000 + (65_000 − 5_000): the anchor plus the elapsed time
        // since the anchor was taken, with equal boot values 3 and 3.
        assertEquals(1_060_000L, KioskSupport.trustedWallTime(1_000_000L, 5_000L, 3, 3, 65_000L, false));
        // A boot value of 4 against the anchor's 3 gives 0, even with the last flag true.
        assertEquals(0L, KioskSupport.trustedWallTime(1_000_000L, 5_000L, 3, 4, 65_000L, true));
        // An elapsed time of 4_000, below the anchor's 5_000, gives 0.
        assertEquals(0L, KioskSupport.trustedWallTime(1_000_000L, 5_000L, 3, 3, 4_000L, true));
        // An anchor boot value of -1 gives 0 when the last flag is false, but a positive time when
        // it is true.
        assertEquals(0L, KioskSupport.trustedWallTime(1_000_000L, 5_000L, -1, 3, 65_000L, false));
        assertTrue(KioskSupport.trustedWallTime(1_000_000L, 5_000L, -1, 3, 65_000L, true) > 0L);
    }
}
