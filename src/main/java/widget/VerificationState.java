/*
 * Three constants with no fields or behaviour, declared VERIFIED, WAITING, UNCONFIRMED.
 */
package widget;

public enum VerificationState { VERIFIED, WAITING, UNCONFIRMED }
