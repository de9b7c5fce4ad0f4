/*
 * Caps a media transfer at a total budget of 900000 ms (15 minutes) from startedAt.
 * remainingTimeoutMs shrinks each per-request timeout to whatever budget is left and throws once
 * the budget is spent.
 */
package widget;

import java.net.SocketTimeoutException;

public final class TransferBudget {
    private static final long MEDIA_TRANSFER_TIMEOUT_MS = 900000L;

    public final long startedAt;

    public TransferBudget(long startedAt) {
        this.startedAt = startedAt;
    }

    public final int remainingTimeoutMs(int timeoutMs, long now) throws SocketTimeoutException {
        long elapsed = now - startedAt;
        // A negative start, a clock that has gone backwards or a spent budget all throw. This
        // check runs before timeoutMs is validated, so an exhausted budget is reported as a
        // timeout even when timeoutMs is invalid.
        if (startedAt < 0L || now < startedAt || elapsed >= MEDIA_TRANSFER_TIMEOUT_MS) {
            throw new SocketTimeoutException("Media transfer exceeded total time budget");
        }
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // For example, startedAt 0, now 899000 and timeoutMs 30000 give elapsed 899000, so the
        // result is min(30000, 1000) = 1000. The cast is safe because the result never exceeds
        // timeoutMs.
        return (int) Math.min(timeoutMs, MEDIA_TRANSFER_TIMEOUT_MS - elapsed);
    }
}
