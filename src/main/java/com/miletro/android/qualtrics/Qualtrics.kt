/*
 * This class wraps the Qualtrics SDK singleton. init starts project setup and tells the caller
 * when it finishes. The displayIntercept overloads evaluate one intercept or the whole project and
 * pass the results to callbacks that display them. The embedded-data methods write typed values
 * into the SDK's properties.
 */
package com.miletro.android.qualtrics

import android.content.Context
import com.qualtrics.digital.Qualtrics as QualtricsSdk

class Qualtrics {
    fun init(context: Context, brandId: String, projectId: String, qualtricsProjectInitializationCallback: QualtricsProjectInitializationCallback, extRefId: String? = null)
    {
        // Each per-key result is only logged, and onCompleted fires once after the whole map
        // whether or not any result passed.
        QualtricsSdk.instance().initializeProject(brandId, projectId, extRefId, context) { results ->
            results.forEach { (key, value) ->
                Log.d("Qualtrics.Init result: key= $key, passed= ${value.passed()}, message= ${value.message ?: "no message"}");
            }
            qualtricsProjectInitializationCallback.onCompleted();
        }
    }

    fun displayIntercept(context: Context, interceptId: String, bypassFeedbackPrompt: Boolean = false)
    {
        // If this single intercept passes, QualtricsCallback displays it.
        QualtricsSdk.instance().evaluateIntercept(interceptId, QualtricsCallback(context, bypassFeedbackPrompt))
    }

    fun displayIntercept(context: Context, bypassFeedbackPrompt: Boolean = false)
    {
        // Every intercept in the project is evaluated, but at most one gets displayed.
        QualtricsSdk.instance().evaluateProject(QualtricsProjectEvaluationCallback(context, bypassFeedbackPrompt))
    }

    fun setEmbeddedDataFields(fields: Map<String, Any>) {
        fields.forEach { field ->
            val fieldName: String = field.key;
            val fieldValue = field.value
            // Only String and Double values reach the SDK. An Int such as 5 is not a Double, so it
            // is logged as unsupported and skipped.
            if (fieldValue is String) {
                setEmbeddedStringField(fieldName, fieldValue)
            } else if (fieldValue is Double) {
                setEmbeddedNumberField(fieldName, fieldValue)
            } else {
                Log.w("Qualtrics.SetEmbeddedDataFields: value type for '" + fieldName + "' key is not supported.")
            }
        }
    }

    fun setEmbeddedDateTime(fieldName: String) {
        Log.d("Qualtrics.setEmbeddedDateTime: Current DateTime for '" + fieldName + "' key has been set.")
        // The value stored is the current date and time, not a supplied one.
        QualtricsSdk.instance().properties.setDateTime(fieldName)
    }

    private fun setEmbeddedStringField(key: String, value: String) {
        Log.d("Qualtrics.setEmbeddedStringField: String value '" + value + "' for '" + key + "' key has been set.")
        QualtricsSdk.instance().properties.setString(key, value)
    }

    private fun setEmbeddedNumberField(key: String, value: Double) {
        Log.d("Qualtrics.setEmbeddedNumberField: Double value '" + value + "' for '" + key + "' key has been set.")
        QualtricsSdk.instance().properties.setNumber(key, value)
    }

    fun setLogLevel(value: Int){
        // This uses the same index mapping as Log.setLevel(Int), so values outside 0..5 throw.
        val level = Log.Level.entries[value]
        Log.setLevel(level)
    }
}
