/*
 * Outcome of a publish step: success, or which of the size, hash or rename checks failed.
 */
package widget;

public enum PublishResult {
    PUBLISHED,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    RENAME_FAILED
}
