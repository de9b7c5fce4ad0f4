/*
 * Three constants, LOCAL, REMOTE and SKIP, with ordinals 0, 1 and 2.
 */
package widget;

public enum PlaylistSource {
    LOCAL,
    REMOTE,
    SKIP
}
