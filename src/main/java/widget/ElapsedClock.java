/*
 * At construction, records the process CPU time and the milliseconds since boot (including deep
 * sleep), and keeps the given Context.
 */
package widget;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

public final class ElapsedClock {

    public final Context context;

    public long cpuTime;

    public long realtime;

    public ElapsedClock(Context context) {
        this.context = context;
        cpuTime = Process.getElapsedCpuTime();
        realtime = SystemClock.elapsedRealtime();
    }
}
