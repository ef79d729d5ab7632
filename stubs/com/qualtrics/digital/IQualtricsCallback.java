/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

/** Receives the targeting result of one intercept evaluation. */
public interface IQualtricsCallback {
    void run(TargetingResult targetingResult);
}
