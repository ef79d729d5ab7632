/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

/** The outcome of evaluating one intercept: its status, survey URL when it passed, or the error. */
public class TargetingResult {
    private final String interceptID;
    private final TargetingResultStatus targetingResultStatus;
    private final String surveyUrl;
    private final Exception error;

    public TargetingResult(String interceptID, TargetingResultStatus status, String surveyUrl, Exception error) {
        this.interceptID = interceptID;
        this.targetingResultStatus = status;
        this.surveyUrl = surveyUrl;
        this.error = error;
    }

    public boolean passed() {
        return targetingResultStatus == TargetingResultStatus.PASSED;
    }

    public String getInterceptID() {
        return interceptID;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public Exception getError() {
        return error;
    }

    public TargetingResultStatus getTargetingResultStatus() {
        return targetingResultStatus;
    }
}
