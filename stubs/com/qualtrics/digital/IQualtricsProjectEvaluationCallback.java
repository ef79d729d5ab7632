/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

import java.util.Map;

/** Receives the targeting results of a whole project, by intercept id. */
public interface IQualtricsProjectEvaluationCallback {
    void run(Map<String, TargetingResult> targetingResults);
}
