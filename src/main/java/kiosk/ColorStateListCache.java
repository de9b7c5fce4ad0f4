package kiosk;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/** The colour-state-list cache: a per-thread TypedValue, the entries per key, and their lock. */
public final class ColorStateListCache {
    public static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    public static final WeakHashMap<ColorStateListKey, SparseArray<ColorStateListEntry>> ENTRIES = new WeakHashMap<>(0);
    public static final Object LOCK = new Object();

    private ColorStateListCache() {
    }
}
