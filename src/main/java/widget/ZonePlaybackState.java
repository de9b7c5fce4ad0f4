package widget;

/**
 * Playback state of one zone run: whether its item is ready or failed, a count of the state
 * changes so that a timer armed at one value ignores later ones, and whether a retry is armed.
 */
public final class ZonePlaybackState {
    public boolean ready;
    public boolean failed;
    public int changes;
    public boolean retryArmed;
}
