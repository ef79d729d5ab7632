/*
 * Receives either an App Set ID with its scope or a not-supported notice.
 */
package com.miletro.android

interface AppSetIdCallback {
    fun onAppSetIdRetrieved(appSetId: String, scope: Int)
    fun onAppSetIdNotSupported()
}
