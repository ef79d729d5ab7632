/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

/** Outcome of evaluating an intercept. */
public enum TargetingResultStatus {
    PASSED,
    FAILED,
    ERROR
}
