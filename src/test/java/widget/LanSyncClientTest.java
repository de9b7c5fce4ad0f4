/*
 * Runs real LanSyncClient instances over UDP on loopback inside one JVM, each tied to its own
 * Robolectric MainActivity. The main looper is never run, so a phase a client accepts stays queued
 * there as a SyncPhaseRunnable, and phases() reads that queue by reflection. A follower must end
 * up holding a phase its master also queued. It must log a refusal and queue nothing when a master
 * has the wrong key or another group.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.lanleto.signage.MainActivity;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Clients of one machine talk over loopback; a received phase shows as a SyncPhaseRunnable posted to its activity. */
@RunWith(RobolectricTestRunner.class)
public class LanSyncClientTest {
    private static final String GROUP = "123e4567-e89b-12d3-a456-426614174000";
    private static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    private final List<LanSyncClient> clients = new ArrayList<>();

    @Before
    public void loopback() throws Exception {
        // Port 0 asks the system for a free UDP port. The socket closes again before the clients
        // start, so they can bind that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("lanleto.sync.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("lanleto.sync.host", "127.0.0.1");
    }

    @After
    public void stopClients() {
        // Every client is stopped, including those of a failed test, so their sockets do not
        // outlive the test.
        for (LanSyncClient client : clients) {
            client.stop();
        }
    }

    @Test
    public void followerReceivesTheMastersPhase() throws Exception {
        MainActivity follower = start(GROUP, "follower", KEY);
        MainActivity master = start(GROUP, "master", KEY);
        // This polls up to 100 times at 50 ms, about 5 s, until a phase the master queued for its
        // own activity also appears on the follower.
        for (int i = 0; i < 100; i++) {
            List<Long> sent = phases(master);
            for (long phase : phases(follower)) {
                if (sent.contains(phase)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the follower got none of the master's phases");
    }

    @Test
    public void refusesAWrongKeyAndIgnoresAnotherGroup() throws Exception {
        MainActivity follower = start(GROUP, "follower", KEY);
        // This master has the same key but a group id with every '1' turned into '2'.
        start(GROUP.replace('1', '2'), "master", KEY);
        // This master has the right group, but its key has every '0' replaced by 'f'.
        start(GROUP, "master", KEY.replace('0', 'f'));
        // Waits up to about 5 s for the follower's log to show a refusal.
        for (int i = 0; i < 100 && !PlayerSync.logger.readLog(follower).toString().contains("lan sync: refused"); i++) {
            Thread.sleep(50);
        }
        assertTrue(PlayerSync.logger.readLog(follower).toString().contains("lan sync: refused"));
        // No phase from either master may reach the follower's queue.
        assertEquals(0, phases(follower).size());
    }

    private MainActivity start(String group, String role, String key) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Only group, role and key vary between clients; the playlist digest and the other
        // arguments are the same for all.
        LanSyncClient client = new LanSyncClient(new SyncConfig(group, role, key, "0123456789abcdef0123456789abcdef"), 50L,
                new ErrorForwarder(activity, 1, "sig"), new MessageFormatter(2, activity));
        clients.add(client);
        client.start();
        return activity;
    }

    /** Phases queued on the (paused) main looper for this activity. */
    private static List<Long> phases(MainActivity activity) throws Exception {
        List<Long> phases = new ArrayList<>();
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // mMessages is the queue's head, and each Message links to the next, so walking next
        // visits every queued message in order.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        // MessageQueue itself locks on the queue when it enqueues, so this keeps the clients'
        // threads from changing the list during the walk.
        synchronized (queue) {
            for (Message message = (Message) head.get(queue); message != null; message = (Message) next.get(message)) {
                // All clients share the one main looper, so only callbacks for this activity are
                // counted.
                if (message.getCallback() instanceof SyncPhaseRunnable && ((SyncPhaseRunnable) message.getCallback()).activity == activity) {
                    phases.add(((SyncPhaseRunnable) message.getCallback()).phaseTime);
                }
            }
        }
        return phases;
    }
}
