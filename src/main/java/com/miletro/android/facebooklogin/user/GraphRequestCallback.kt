/*
 * Handles the completion of a Facebook graph JSON request and reduces it to two strings for
 * subclasses. Without a graph error, the user JSON gains an accessToken object, which is the
 * current token serialized by Gson, and becomes the result with an empty error. With an error, it
 * is converted to a login error, serialized by Gson and passed as the error with an empty result.
 * Subclasses implement only onUserResult, which onCompleted calls once per completion.
 */
package com.miletro.android.facebooklogin.user

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.miletro.android.facebooklogin.accessToken.AccessTokenService
import com.miletro.android.facebooklogin.login.FacebookLoginError
import com.miletro.android.facebooklogin.login.toLoginError
import com.miletro.android.madkit.Log
import org.json.JSONException
import org.json.JSONObject

abstract class GraphRequestCallback constructor(
        private val accessTokenService: AccessTokenService,
        private val gson: Gson = GsonBuilder().create()) : GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(userJson: JSONObject?, response: GraphResponse?) {
        Log.d("GraphRequestCallback - GetUserDetails completed")

        val (resultJson, errorJson) = if (response?.error == null) {
            val enrichedUserJson = userJson.withAccessToken()
            Log.i("$LOG_TAG - User details received")
            Pair(enrichedUserJson.toString(), "")
        } else {
            // The !! cannot throw here, because this branch runs only when response?.error is
            // non-null.
            val errorJson = response.error!!.toLoginError().toJson()
            Log.w("$LOG_TAG - $errorJson")
            Pair("", errorJson)
        }

        onUserResult(resultJson, errorJson)
    }

    private fun JSONObject?.withAccessToken(): JSONObject {
        val json = this ?: JSONObject()
        try {
            val profileAccessToken = accessTokenService.getCurrentAccessToken()
            json.put("accessToken", JSONObject(gson.toJson(profileAccessToken)))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    private fun FacebookLoginError.toJson(): String = gson.toJson(this)

    abstract fun onUserResult(resultJson: String, errorJson: String)

    private companion object {
        private const val LOG_TAG = "GraphRequestCallback"
    }
}
