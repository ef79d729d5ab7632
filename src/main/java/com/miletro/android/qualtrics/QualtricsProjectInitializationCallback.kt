/*
 * Qualtrics.init calls this after project initialization results arrive.
 */
package com.miletro.android.qualtrics

interface QualtricsProjectInitializationCallback {
    fun onCompleted();
}
