/*
 * Orders JSON signage items by a single key chosen by mode. Modes 0 and 2 rank by "kind", and mode
 * 1 and every other mode compare "priority". Every mode passes o2's value before o's, which
 * reverses compareNullable's order. Missing keys behave differently: optString gives "" and
 * optDouble gives NaN, while getDouble in the default mode throws.
 */
package widget;

import java.util.Comparator;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import kiosk.KioskSupport;

public final class SignageItemComparator implements Comparator {
    public final int mode;

    public SignageItemComparator(final int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        try {
            switch (mode) {
                case 0: {
                    // Kinds rank emergency > holiday > other; higher rank sorts first.
                    final String otherKind = ((JSONObject) o2).optString("kind");
                    final boolean otherEmergency = Intrinsics.areEqual(otherKind, "emergency");
                    Integer rank = 0;
                    final Integer holidayRank = 1;
                    final Integer emergencyRank = 2;
                    // Example: o2 of kind "holiday" and o of kind "emergency" end as
                    // compareNullable(1, 2). A missing kind reads as "" and ranks 0.
                    final Integer otherRank = otherEmergency ? emergencyRank : Intrinsics.areEqual(otherKind, "holiday") ? holidayRank : rank;
                    final String kind = ((JSONObject) o).optString("kind");
                    if (Intrinsics.areEqual(kind, "emergency")) {
                        rank = emergencyRank;
                    } else if (Intrinsics.areEqual(kind, "holiday")) {
                        rank = holidayRank;
                    }
                    return KioskSupport.compareNullable(otherRank, rank);
                }
                case 1:
                    // A missing priority compares as NaN here rather than throwing.
                    return KioskSupport.compareNullable(((JSONObject) o2).optDouble("priority"), ((JSONObject) o).optDouble("priority"));
                case 2: {
                    // Same ranking as mode 0, built with a primitive int for o's rank.
                    final String otherKind = ((JSONObject) o2).optString("kind");
                    final boolean otherEmergency = Intrinsics.areEqual(otherKind, "emergency");
                    int rank = 0;
                    final Integer otherRank = otherEmergency ? 2 : Intrinsics.areEqual(otherKind, "holiday") ? 1 : 0;
                    final String kind = ((JSONObject) o).optString("kind");
                    if (Intrinsics.areEqual(kind, "emergency")) {
                        rank = 2;
                    } else if (Intrinsics.areEqual(kind, "holiday")) {
                        rank = 1;
                    }
                    return KioskSupport.compareNullable(otherRank, rank);
                }
                default:
                    // getDouble throws JSONException when "priority" is missing or not numeric,
                    // unlike mode 1.
                    return KioskSupport.compareNullable(((JSONObject) o2).getDouble("priority"), ((JSONObject) o).getDouble("priority"));
            }
        } catch (Throwable thrown) {
            // The checked JSONException is rethrown unchanged, so it leaves compare() even though
            // compare() declares no exceptions.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
