/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

import java.util.Map;

/** Receives the outcome of a project initialisation, by id. */
public interface IQualtricsProjectInitializationCallback {
    void run(Map<String, InitializationResult> results);
}
