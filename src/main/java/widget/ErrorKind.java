/*
 * Error categories, each carrying a label string that is the lower-case form of its constant name;
 * for example, PLAYER_ERROR has the label player_error.
 */
package widget;

public enum ErrorKind {
    BUFFERING_TIMEOUT("buffering_timeout"),
    FIRST_FRAME_TIMEOUT("first_frame_timeout"),
    PLAYER_ERROR("player_error"),
    WIDGET_ERROR("widget_error"),
    WIDGET_TIMEOUT("widget_timeout"),
    IMAGE_DECODE("image_decode");

    public final String label;

    ErrorKind(String label) {
        this.label = label;
    }
}
