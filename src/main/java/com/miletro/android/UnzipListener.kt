/*
 * Callback contract for reporting unzip progress, completion, or a failure with a message.
 */
package com.miletro.android

internal interface UnzipListener {
    fun onProgressUpdated(progress: Float)
    fun onComplete()
    fun onFailure(errorMessage: String)
}
