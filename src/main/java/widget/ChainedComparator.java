/*
 * Adds a tie-breaker to another comparator for JSON objects. The wrapped comparator decides first,
 * and a second key is read only when it returns 0. Modes 0 and 2 break ties by the "id" strings.
 * Mode 1 and every other mode break ties by "priority", passing o2's value before o's, which
 * reverses compareNullable's order.
 */
package widget;

import java.util.Comparator;

import org.json.JSONObject;

import kiosk.KioskSupport;

public final class ChainedComparator implements Comparator {
    public final int mode;
    public final Comparator fallback;

    public ChainedComparator(final Comparator comparator, final int mode) {
        this.mode = mode;
        this.fallback = comparator;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        try {
            switch (mode) {
                case 0: {
                    final int compare = fallback.compare(o, o2);
                    return compare == 0
                            ? KioskSupport.compareNullable(((JSONObject) o).getString("id"), ((JSONObject) o2).getString("id"))
                            : compare;
                }
                case 1: {
                    final int compare = fallback.compare(o, o2);
                    return compare == 0
                            ? KioskSupport.compareNullable(Double.valueOf(((JSONObject) o2).optDouble("priority")),
                            Double.valueOf(((JSONObject) o).optDouble("priority"))) : compare;
                }
                case 2: {
                    final int compare = fallback.compare(o, o2);
                    return compare == 0
                            ? KioskSupport.compareNullable(((JSONObject) o).getString("id"), ((JSONObject) o2).getString("id"))
                            : compare;
                }
                default: {
                    final int compare = fallback.compare(o, o2);
                    return compare == 0
                            ? KioskSupport.compareNullable(Double.valueOf(((JSONObject) o2).getDouble("priority")),
                            Double.valueOf(((JSONObject) o).getDouble("priority"))) : compare;
                }
            }
        } catch (Throwable thrown) {
            // JSONException is a checked exception. Rethrowing it through the generic helper lets
            // it leave compare(), which declares no exceptions.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
