/*
 * Reads and deletes the Firebase Installations id asynchronously and reports each outcome to a
 * listener. Both operations attach a completion listener to the returned task and branch on
 * isSuccessful, so each call gets one listener callback. For reads the listener receives an id and
 * an error text; for deletion it receives only an error text, which is empty on success.
 */
package com.miletro.android.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.miletro.android.firebase.utils.Logger

class FirebaseInstallationsProvider(private val firebaseInstallations: FirebaseInstallations): InstallationsProvider {

    override fun getInstanceId(listener: OnInstanceIdReceivedListener) {
        firebaseInstallations.id.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onGetInstanceIdSuccess(listener, task)
            }
            else{
                onGetInstanceIdError(listener, task.exception)
            }
        }
    }

    /**
     * As with the analytics id, a null result is treated as empty, and the FirebaseResponse value
     * and error are passed on even when the response is invalid, with only a warning logged.
     */
    private fun onGetInstanceIdSuccess(listener: OnInstanceIdReceivedListener, task: Task<String>) {
        val instanceId: String = task.result ?: EMPTY_STRING
        val response = FirebaseResponse(instanceId, EMPTY_INSTANCE_ID_ERROR)

        if (!response.isValid) {
            Logger.w(TAG, "Got wrong response ${response.error}")
        }

        Logger.d(TAG, "getInstanceId succeed instanceId: ${response.value}")
        listener.onInstanceIdReceived(response.value, response.error)
    }

    private fun onGetInstanceIdError(listener: OnInstanceIdReceivedListener, exception: Exception?) {
        Logger.w(TAG, "getInstanceId failed with exception: $exception")
        // On failure the id is always empty and the error is the exception's text, never "".
        listener.onInstanceIdReceived(EMPTY_STRING, exception.getText())
    }

    /**
     * Deletion is asynchronous: the listener is called only once the task completes, and on
     * success it receives an empty string.
     */
    override fun deleteInstanceId(listener: OnInstanceIdDeletedListener) {
        Logger.d(TAG, "deleteInstanceId called")
        firebaseInstallations.delete().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onDeleteInstanceIdSuccess(listener)
            }
            else {
                onDeleteInstanceIdError(listener, task.exception)
            }
        }
    }

    private fun onDeleteInstanceIdSuccess(listener: OnInstanceIdDeletedListener) {
        Logger.d(TAG, "deleteInstanceId succeeded")
        listener.onInstanceIdDeleted(EMPTY_STRING)
    }

    private fun onDeleteInstanceIdError(listener: OnInstanceIdDeletedListener, exception: Exception?) {
        Logger.w(TAG, "deleteInstanceId failed + $exception")
        // The error text is never "", so a failure cannot look like success.
        listener.onInstanceIdDeleted(exception.getText())
    }

    private companion object {
        private val TAG = this.javaClass.simpleName
        private const val EMPTY_STRING = ""
        private const val EMPTY_INSTANCE_ID_ERROR = "Received instanceId is empty"
    }
}
