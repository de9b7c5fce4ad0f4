package t;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/** The colour-state-list cache: a per-thread TypedValue, the entries per key, and their lock. */
public final class m_2 {
    public static final ThreadLocal<TypedValue> a = new ThreadLocal<>();
    public static final WeakHashMap<k_2, SparseArray<j_2>> b = new WeakHashMap<>(0);
    public static final Object c = new Object();

    private m_2() {
    }
}
