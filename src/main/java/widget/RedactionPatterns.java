/*
 * Shared regexes for names of 1 to 64 characters that start with a letter: identifiers may
 * continue with letters, digits, _ and $, and constant names only with upper-case letters, digits
 * and _.
 */
package widget;

public abstract class RedactionPatterns {
    public static final kotlin.text.Regex IDENTIFIER = new kotlin.text.Regex("[A-Za-z][A-Za-z0-9_$]{0,63}");
    public static final kotlin.text.Regex CONSTANT_NAME = new kotlin.text.Regex("[A-Z][A-Z0-9_]{0,63}");
}
