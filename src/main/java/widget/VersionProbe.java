package widget;

import com.lanleto.signage.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a loader on the UI handler and waits for its answer; must not be called on the thread
 * behind activity.ui, or the posted task cannot run before the wait ends.
 */
public final class VersionProbe extends x0.h_2 implements w0.p_2 {
    public final MainActivity activity;

    public VersionProbe(MainActivity activity) {
        super(2);
        this.activity = activity;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        try {
            String version = (String) obj;
            int versionCode = ((Number) obj2).intValue();
            x0.g_2.e("version", version);
            CountDownLatch latch = new CountDownLatch(1);
            AtomicBoolean timedOut = new AtomicBoolean(false);
            x0.j_2 loaded = new x0.j_2();
            activity.ui.post(new ImageLoadTask(timedOut, loaded, activity, version, versionCode, latch));
            // Waits at most 3 seconds; on timeout the shared flag tells the late task nobody is
            // waiting, and the probe returns false.
            if (!latch.await(3, TimeUnit.SECONDS)) {
                timedOut.set(true);
                return false;
            }
            boolean ok = loaded.a;
            return ok;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
