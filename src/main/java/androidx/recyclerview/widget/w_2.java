package androidx.recyclerview.widget;

/**
 * Playback state of one zone run (ZonePlaybackState): a is ready, b failed, c counts the state
 * changes so a timer armed at one value ignores later ones, d is a retry armed.
 */
public final class w_2 {
    public boolean a;
    public boolean b;
    public int c;
    public boolean d;
}
