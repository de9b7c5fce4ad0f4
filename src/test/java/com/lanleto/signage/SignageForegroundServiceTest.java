/*
 * Checks under Robolectric that creating SignageForegroundService puts it in the foreground on the
 * signage_runtime channel with an ongoing notification and a held wake lock, that after a minute
 * of main-looper time it starts MainActivity, and that destroying it releases the lock.
 */
package com.lanleto.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service runs in the foreground with its notification and wake lock, and its watchdog relaunches the player. */
@RunWith(RobolectricTestRunner.class)
public class SignageForegroundServiceTest {
    @Test
    public void runsInTheForegroundAndRelaunchesThePlayer() {
        // create() runs only onCreate, so the notification and wake lock asserted below must
        // already exist after that one step, without any start command.
        ServiceController<SignageForegroundService> controller = Robolectric.buildService(SignageForegroundService.class).create();
        SignageForegroundService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("signage_runtime", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = service.getWakeLock();
        assertTrue(lock.isHeld());
        // Checked before the looper moves, so the activity found later can only come from the
        // delayed watchdog and not from creation.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No task runs MainActivity: the watchdog's minute passes and it starts the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The lock was fetched before destroy(), so isHeld() is asked of the same object that
        // destruction has to release.
        controller.destroy();
        assertFalse(lock.isHeld());
    }
}
