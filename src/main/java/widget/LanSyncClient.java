package widget;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.CharsKt;
import kotlin.text.Charsets;

import kotlin.jvm.functions.Function1;

import kotlin.collections.ArraysKt;

/**
 * The nodeId is a new random UUID for each instance, so it changes every time a client is built.
 */
public final class LanSyncClient {
    public final SyncConfig config;
    public final long intervalMs;
    public final Function1 listener;
    public final Function1 errorHandler;
    public final String nodeId;
    public volatile boolean running;
    public Thread worker;
    public volatile DatagramSocket socket;

    public LanSyncClient(final SyncConfig config, final long intervalMs, final ErrorForwarder listener, final MessageFormatter errorHandler) {
        this.config = config;
        this.intervalMs = intervalMs;
        this.listener = listener;
        this.errorHandler = errorHandler;
        this.nodeId = UUID.randomUUID().toString();
    }

    /**
     * Runs the group's loop on a worker thread. Every intervalMs a master sends
     * "groupId|playlistDigest|nodeId|phase|signature" over UDP, where phase is its clock in ms and
     * signature is sign() of the first four parts, and hands the same phase to its own listener. A
     * follower listens on the port and hands the phase of a message of its group, digest and key to
     * listener. Messages go to the local network's broadcast address and port 45454 unless the system
     * properties lanleto.sync.host / lanleto.sync.port name others (127.0.0.1 in tests).
     */
    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.worker = new Thread(this::loop, "lan-sync");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void stop() {
        this.running = false;
        final DatagramSocket socket = this.socket;
        if (socket != null) {
            socket.close();
        }
        if (this.worker != null) {
            this.worker.interrupt();
        }
    }

    private void loop() {
        final boolean master = "master".equals(this.config.role);
        final int port = Integer.getInteger("lanleto.sync.port", 45454);
        try (DatagramSocket socket = master ? new DatagramSocket() : new DatagramSocket(null)) {
            this.socket = socket;
            if (!this.running) {
                return;
            }
            final byte[] buffer = new byte[512];
            if (master) {
                socket.setBroadcast(true);
            } else {
                // A restarted follower binds the port while the old socket may still be closing.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
            }
            final InetAddress target = InetAddress.getByName(System.getProperty("lanleto.sync.host", "255.255.255.255"));
            while (this.running) {
                try {
                    if (master) {
                        Thread.sleep(this.intervalMs);
                        final long phase = System.currentTimeMillis();
                        final String body = this.config.groupId + "|" + this.config.playlistDigest + "|" + this.nodeId + "|" + phase;
                        final byte[] data = (body + "|" + this.sign(body)).getBytes(Charsets.UTF_8);
                        socket.send(new DatagramPacket(data, data.length, target, port));
                        this.listener.invoke(phase);
                        continue;
                    }
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    final String[] parts = new String(packet.getData(), 0, packet.getLength(), Charsets.UTF_8).split("\\|");
                    // Messages of other groups share the port and are dropped.
                    if (parts.length != 5 || !this.config.groupId.equals(parts[0])) {
                        continue;
                    }
                    final String body = parts[0] + "|" + parts[1] + "|" + parts[2] + "|" + parts[3];
                    if (!this.config.playlistDigest.equals(parts[1]) || !this.sign(body).equals(parts[4])) {
                        this.errorHandler.invoke("lan sync: refused a message of another playlist or key from " + packet.getAddress());
                        continue;
                    }
                    this.listener.invoke(Long.parseLong(parts[3]));
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    if (this.running) {
                        this.errorHandler.invoke("lan sync: " + e);
                    }
                }
            }
        } catch (IOException e) {
            if (this.running) {
                this.errorHandler.invoke("lan sync: " + e);
            }
        }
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
        final ArrayList list2 = new ArrayList<>(list.size());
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
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", TransformFunction.HEX_BYTE);
    }
}
