/*
 * Three constants with no fields or methods, in ordinal order WAIT, SUCCESS, FAILURE.
 */
package widget;

public enum LoadOutcome {
    WAIT,
    SUCCESS,
    FAILURE,
}
