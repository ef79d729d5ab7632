/*
 * This adapts single-intercept evaluation: the SDK calls run with one result, which is displayed
 * if it passed, using the stored context and prompt choice.
 */
package com.miletro.android.qualtrics

import android.content.Context
import com.qualtrics.digital.IQualtricsCallback
import com.qualtrics.digital.TargetingResult

class QualtricsCallback(private val context: Context, private val bypassFeedbackPrompt: Boolean = false): IQualtricsCallback {

    override fun run(targetingResult: TargetingResult)
    {
        targetingResult.handle(context = context, bypassFeedbackPrompt = bypassFeedbackPrompt)
    }
}
