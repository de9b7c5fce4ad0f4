package widget;

import java.io.IOException;
import java.net.DatagramSocket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.CharsKt;
import kotlin.text.Charsets;

import callbacks.ErrorCallback;

import collectionutil.ArrayJoin;
import collectionutil.CollectionSizes;

/**
 * The nodeId is a new random UUID for each instance, so it changes every time a client is built.
 */
public final class LanSyncClient {
    public final SyncConfig config;
    public final long intervalMs;
    public final ErrorCallback listener;
    public final ErrorCallback errorHandler;
    public final String nodeId;
    public volatile boolean running;
    public Thread worker;
    public volatile DatagramSocket socket;

    public LanSyncClient(final SyncConfig config, final long intervalMs, final SyncEventHandler listener, final MessageFormatter errorHandler) {
        this.config = config;
        this.intervalMs = intervalMs;
        this.listener = listener;
        this.errorHandler = errorHandler;
        final String string = UUID.randomUUID().toString();
        this.nodeId = string;
    }

    /**
     * Returns the HMAC-SHA256 of the UTF-8 bytes of s, keyed by config.key decoded from hex and
     * joined with HEX_BYTE.
     */
    public final String sign(final String s) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        final Mac instance = Mac.getInstance("HmacSHA256");
        // The key is a hex string; split it into two-character chunks and decode each into a byte.
        final String key = this.config.key;
        final int length = key.length();
        final int pairCount = length / 2;
        final int remainder = length % 2;
        int index = 0;
        // An odd-length key leaves a one-character last chunk. For example, "abc" splits into "ab"
        // and "c", giving bytes 0xab and 0x0c.
        final int extra = remainder == 0 ? 0 : 1;
        final ArrayList list = new ArrayList<>(pairCount + extra);
        int end;
        for (int start = 0; start >= 0 && start < length; start = end) {
            end = start + 2;
            final CharSequence subSequence = key.subSequence(start, end >= 0 && end <= length ? end : length);
            list.add(subSequence.toString());
        }
        final ArrayList list2 = new ArrayList<>(CollectionSizes.sizeOf(list));
        for (String chunk : (ArrayList<String>) list) {
            CharsKt.checkRadix(16);
            // A non-hex character throws NumberFormatException. The byte cast keeps the low 8
            // bits, so "ff" (255) is stored as -1.
            list2.add(Byte.valueOf((byte) Integer.parseInt(chunk, 16)));
        }
        final byte[] array = new byte[list2.size()];
        final Iterator iterator = list2.iterator();
        while (iterator.hasNext()) {
            array[index] = ((Number) iterator.next()).byteValue();
            index++;
        }
        // An empty key gives an empty array, which SecretKeySpec rejects with
        // IllegalArgumentException.
        instance.init(new SecretKeySpec(array, "HmacSHA256"));
        final byte[] bytes = s.getBytes(Charsets.UTF_8);
        final byte[] digest = instance.doFinal(bytes);
        return ArrayJoin.join(digest, TransformFunction.HEX_BYTE);
    }
}
