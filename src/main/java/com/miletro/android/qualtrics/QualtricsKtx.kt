/*
 * A passing targeting result is displayed and reports true, and a failing one is logged and
 * reports false.
 */
package com.miletro.android.qualtrics

import android.content.Context
import com.qualtrics.digital.TargetingResult
import com.qualtrics.digital.Qualtrics as QualtricsSdk

fun TargetingResult.handle(context: Context, bypassFeedbackPrompt: Boolean): Boolean {
    if (this.passed()) {
        val qualtricsSdk = QualtricsSdk.instance();
        // true opens the survey URL directly, and false shows the intercept by its ID.
        when (bypassFeedbackPrompt) {
            true -> qualtricsSdk.displayTarget(context, this.getSurveyUrl());
            false -> qualtricsSdk.displayIntercept(context, this.interceptID);
        }
        return true;
    }

    // If error is null, the let block is skipped and the Elvis branch logs the status instead.
    this.error?.let { Log.d("Error: ${this.error.message}") }
        ?: Log.d("Status: ${this.targetingResultStatus}");

    return false;
}
