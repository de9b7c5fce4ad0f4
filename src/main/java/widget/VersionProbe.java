/*
 * Blocking check that posts an ImageLoadTask to the activity's UI handler and waits up to three
 * seconds for it to count down the latch. It returns the task's loaded flag, or false on timeout.
 */
package widget;

import com.lanleto.signage.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VersionProbe extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final MainActivity activity;

    public VersionProbe(MainActivity activity) {
        super(2);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object versionArg, Object versionCodeArg) {
        try {
            String version = (String) versionArg;
            int versionCode = ((Number) versionCodeArg).intValue();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(version, "version");
            // The posted task shares the latch, the timedOut flag and the loaded flag; timedOut is
            // set to true here once the wait gives up.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicBoolean timedOut = new AtomicBoolean(false);
            kotlin.jvm.internal.Ref.BooleanRef loaded = new kotlin.jvm.internal.Ref.BooleanRef();
            activity.ui.post(new ImageLoadTask(timedOut, loaded, activity, version, versionCode, latch));
            // On timeout the result is false whatever loaded holds, so a stalled UI thread delays
            // the caller by at most three seconds.
            if (!latch.await(3, TimeUnit.SECONDS)) {
                timedOut.set(true);
                return false;
            }
            boolean ok = loaded.element;
            return ok;
        } catch (Throwable thrown) {
            // Interruption and any other throwable propagate unchanged instead of being wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
