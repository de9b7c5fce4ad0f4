package p;

/** A listener of a resolvable future (g_2.listeners); the compare-and-set members compare it by identity only. */
public final class c_2 {
}
