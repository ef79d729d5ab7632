/*
 * Reports an uncaught exception to Unity, then hands it on. It builds a JSON object of thread
 * name, thread id, message and stack trace, sends it to Unity, and then calls the wrapped handler
 * if one was given.
 */
package com.miletro.android

import android.util.Log
import com.unity3d.player.UnityPlayer
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONException
import org.json.JSONObject

private const val TAG: String = "PMExceptionHandler"

class PMUncaughtExceptionHandler(private val originalHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.d(TAG, "Uncaught exception" + e.toString())
        val message = CreateUnityMessage(t, e)
        // Sent before forwarding, because the wrapped handler may end the process.
        UnityPlayer.UnitySendMessage("CoreTechInternal", "NativeUncaughtExceptionCallback", message.toString())
        Log.d(TAG, "Forwarding to previous uncaught exception handler")
        this.originalHandler?.uncaughtException(t, e)
    }

    /**
     * If a put throws, the fields added so far are still returned.
     */
    private fun CreateUnityMessage(t: Thread, e: Throwable): JSONObject {
        val message = JSONObject()
        try {
            message.put("thread_name", t.name)
            message.put("thread_id", t.id)
            // A null message drops the "condition" key, since JSONObject.put removes a key on
            // null.
            message.put("condition", e.message)
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            message.put("stack_trace", sw.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return message
    }

}
