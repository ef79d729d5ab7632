/*
 * A whole-project evaluation walks the results in the map's iteration order and displays at most
 * one.
 */
package com.miletro.android.qualtrics

import android.content.Context
import com.qualtrics.digital.IQualtricsProjectEvaluationCallback
import com.qualtrics.digital.TargetingResult

class QualtricsProjectEvaluationCallback(private val context: Context, private val bypassFeedbackPrompt: Boolean = false): IQualtricsProjectEvaluationCallback {
    override fun run(targetingResults: Map<String, TargetingResult>) {
        // Stop at the first result that gets displayed
        for (targetingResult in targetingResults.values) {
            // handle returns true only after displaying, so any later passing results are never
            // shown.
            if (targetingResult.handle(context = context, bypassFeedbackPrompt = bypassFeedbackPrompt))
                return
        }
    }
}
