/*
 * Four independent mutable flags with no behaviour; each starts false.
 */
package widget;

public final class CacheFlags {
    public boolean cached;
    public boolean stale;
    public boolean pinned;
    public boolean ready;
}
