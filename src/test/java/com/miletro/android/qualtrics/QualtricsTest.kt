/*
 * Runs the Qualtrics wrapper under Robolectric and checks it through the lines it logs under the
 * QualtricsAndroidLib tag and the activities it starts. The first test initialises a project and
 * then asks for intercepts, which must be refused with a logged error. The second feeds targeting
 * results straight to the evaluation callbacks. The third checks which embedded-data value types
 * are accepted and that the log level filters messages. Each test reads the shared ShadowLog, so
 * clearing it between phases keeps earlier lines out of the next assertion.
 */
package com.miletro.android.qualtrics

import android.os.Looper
import com.qualtrics.digital.TargetingResult
import com.qualtrics.digital.TargetingResultStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class QualtricsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only messages under the library's tag are collected, in order. Lines under other tags, such
     * as "Qualtrics" below, do not count toward the asserted sizes.
     */
    private fun logged() = ShadowLog.getLogsForTag("QualtricsAndroidLib").map { it.msg }

    @Test
    fun initCompletesAndInterceptsReportWhyNothingIsShown() {
        val qualtrics = Qualtrics()
        var completed = 0
        qualtrics.init(context, "brand", "SV_project", object : QualtricsProjectInitializationCallback {
            override fun onCompleted() { completed++ }
        })
        // The completion count is checked only after the work queued on the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, completed)
        // The init result is logged once with passed= false. Only its prefix is fixed by the test.
        assertTrue(logged().single().startsWith("Qualtrics.Init result: key= SV_project, passed= false, message= "))

        ShadowLog.clear()
        qualtrics.displayIntercept(context, "SI_intercept")
        // Two requests are made but one line is expected: the one naming SI_intercept starts with
        // "Error: ", and the call without an intercept id adds no line of its own.
        qualtrics.displayIntercept(context, bypassFeedbackPrompt = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, logged().size)
        assertTrue(logged()[0], logged()[0].startsWith("Error: ") && logged()[0].contains("SI_intercept"))
        // Neither request may start an activity.
        assertEquals(null, shadowOf(context).nextStartedActivity)
    }

    @Test
    fun aPassedResultOpensItsSurveyAndTheProjectStopsAtTheFirstShown() {
        // The survey URL ends in the result's own id, so the started intent's data shows which
        // result was opened.
        fun result(id: String, status: TargetingResultStatus) = TargetingResult(id, status, "https://survey.invalid/$id", null)
        // The results are handled in insertion order. The failed one only logs its status,
        // SI_first opens its URL, and SI_second is never reached.
        QualtricsProjectEvaluationCallback(context, bypassFeedbackPrompt = true).run(linkedMapOf(
                "SI_failed" to result("SI_failed", TargetingResultStatus.FAILED),
                "SI_first" to result("SI_first", TargetingResultStatus.PASSED),
                "SI_second" to result("SI_second", TargetingResultStatus.PASSED)))
        assertEquals("https://survey.invalid/SI_first", shadowOf(context).nextStartedActivity.dataString)
        // A second started activity would mean SI_second was opened as well.
        assertNull(shadowOf(context).nextStartedActivity)
        assertEquals(listOf("Status: FAILED"), logged())

        // Without the bypass the SDK shows the intercept's own prompt, whose definition only the survey server has.
        QualtricsCallback(context).run(result("SI_first", TargetingResultStatus.PASSED))
        // Nothing is started. The refusal is logged under the shorter "Qualtrics" tag, which
        // logged() does not read.
        assertNull(shadowOf(context).nextStartedActivity)
        assertTrue(ShadowLog.getLogsForTag("Qualtrics").single().msg.startsWith("Intercept SI_first not displayed"))
    }

    @Test
    fun embeddedDataTakesStringsAndDoublesOnly() {
        val qualtrics = Qualtrics()
        // "Ann" is a String and 2.5 a Double, but 3 is an Int. Only level is therefore reported as
        // unsupported, since Int is not treated as a number field.
        qualtrics.setEmbeddedDataFields(mapOf("name" to "Ann", "score" to 2.5, "level" to 3))
        qualtrics.setEmbeddedDateTime("seen")
        assertEquals(listOf(
                "Qualtrics.setEmbeddedStringField: String value 'Ann' for 'name' key has been set.",
                "Qualtrics.setEmbeddedNumberField: Double value '2.5' for 'score' key has been set.",
                "Qualtrics.SetEmbeddedDataFields: value type for 'level' key is not supported.",
                "Qualtrics.setEmbeddedDateTime: Current DateTime for 'seen' key has been set."), logged())

        // setLogLevel takes the ordinal of Log.Level. At WARN the success line for name is no
        // longer logged, and only the unsupported-type line remains.
        qualtrics.setLogLevel(Log.Level.WARN.ordinal)
        ShadowLog.clear()
        qualtrics.setEmbeddedDataFields(mapOf("name" to "Ann", "level" to 3))
        assertEquals(listOf("Qualtrics.SetEmbeddedDataFields: value type for 'level' key is not supported."), logged())
        qualtrics.setLogLevel(Log.Level.DEBUG.ordinal)
    }
}
