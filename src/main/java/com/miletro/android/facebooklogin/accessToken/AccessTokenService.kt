/*
 * Wraps the Facebook SDK's static AccessToken calls and, as an AccessTokenTracker, forwards token
 * changes to native code. The getter, the activity check and the async refresh delegate straight
 * to AccessToken. The tracker callback serializes the old and new tokens to JSON with the shared
 * Gson instance and hands both to NativeCallback.onAccessTokenChanged.
 */
package com.miletro.android.facebooklogin.accessToken

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.miletro.android.facebooklogin.NativeCallback
import com.miletro.android.madkit.Log

class AccessTokenService(
        private val nativeCallback: NativeCallback,
        private val gson: Gson = GsonBuilder().create()) : AccessTokenTracker() {

    companion object {
        private const val LOG_TAG = "AccessTokenService"
    }

    fun getCurrentAccessToken(): AccessToken? {
        return AccessToken.getCurrentAccessToken()
    }

    fun isCurrentAccessTokenActive(): Boolean {
        return AccessToken.isCurrentAccessTokenActive()
    }

    fun refreshCurrentAccessTokenAsync(callback: AccessToken.AccessTokenRefreshCallback?) {
        AccessToken.refreshCurrentAccessTokenAsync(callback)
    }

    override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
        Log.d("$LOG_TAG - onCurrentAccessTokenChanged")
        // Changes where either side is null, such as a first login or a logout, are only logged
        // and never forwarded to native code.
        if (oldAccessToken != null && currentAccessToken != null) {
            Log.d("""$LOG_TAG - Old token: $oldAccessToken
            |Current token: $currentAccessToken""".trimMargin())

            val oldAccessTokenJson = oldAccessToken.toJson()
            val currentAccessTokenJson = currentAccessToken.toJson()
            nativeCallback.onAccessTokenChanged(oldAccessTokenJson, currentAccessTokenJson)
        }
    }

    private fun AccessToken.toJson(): String {
        return gson.toJson(this)
    }

}
