/*
 * Fetches the Firebase Analytics app instance id asynchronously and reports it to a listener as an
 * id and an error text. The task's completion callback sends success and failure to separate
 * handlers, and each handler calls the listener once.
 */
package com.miletro.android.firebase

import com.google.firebase.analytics.FirebaseAnalytics
import com.miletro.android.firebase.utils.Logger

class FirebaseAnalyticsProvider(private val firebaseAnalytics: FirebaseAnalytics) : AnalyticsProvider {
    override fun getAppInstanceId(listener: OnAppInstanceIdReceivedListener) {
        Logger.d(TAG, "getAppInstanceId called")
        firebaseAnalytics.appInstanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onGetAppInstanceIdSuccess(listener, task.result)
            }
            else {
                onGetAppInstanceIdError(listener, task.exception)
            }
        }
    }

    /**
     * A null result becomes an empty string before it is wrapped in FirebaseResponse with the
     * empty-id message. The listener receives the response's value and error as they are even when
     * isValid is false; that case is only logged.
     */
    private fun onGetAppInstanceIdSuccess(listener: OnAppInstanceIdReceivedListener, result:String?) {
        val instanceId: String = result ?: EMPTY_STRING
        val response = FirebaseResponse(instanceId, EMPTY_INSTANCE_ID_ERROR)

        if (!response.isValid) {
            Logger.w(TAG, "Got wrong response ${response.error}")
        }

        Logger.d(TAG, "getAppInstanceId succeed instanceId: $instanceId")
        listener.onAppInstanceIdReceived(response.value, response.error)
    }
    private fun onGetAppInstanceIdError(listener: OnAppInstanceIdReceivedListener, exception: Exception?) {
        Logger.w(TAG, "getAppInstanceId failed $exception")
        // On failure the listener always gets an empty id, plus the exception's text, never "".
        listener.onAppInstanceIdReceived(EMPTY_STRING, exception.getText())
    }

    override fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        //TODO not implemented now
    }

    companion object {
        private val TAG = this.javaClass.simpleName
        private const val EMPTY_STRING = ""
        private const val EMPTY_INSTANCE_ID_ERROR = "Received instanceId is empty"
    }
}
