package com.miletro.android.facebooklogin.user

import android.text.TextUtils
import androidx.core.os.bundleOf
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.miletro.android.facebooklogin.accessToken.AccessTokenService
import com.miletro.android.madkit.Log

/**
 * Builds "me" Graph requests, always using the current access token from the service.
 */
class UserDetailsRequester(private val accessTokenService: AccessTokenService) {

    /**
     * Requests a new user graph JSON from facebook for the current access token.
     *
     * @param fields The field names requested.
     * @param callback The callback invoked by the graph.
     *
     */
    fun makeUserGraphRequest(fields: Array<out String>?, callback: GraphRequestCallback?) {
        Log.d("$LOG_TAG: "
                + "makeUserGraphRequest with fields $fields")

        // The request is built with whatever token the service holds at call time, so a later
        // token change does not affect it.
        makeUserGraphRequest(accessTokenService.getCurrentAccessToken(), fields, callback)
    }

    companion object {
        private const val LOG_TAG = "FacebookLogin"

        /**
         * Requests the given user fields for the given access token.
         */
        fun makeUserGraphRequest(accessToken: AccessToken?, fields: Array<out String>?, callback: GraphRequest.GraphJSONObjectCallback?) {
            val request = GraphRequest.newMeRequest(accessToken, callback)
            // With null fields no parameters are set and the Graph API falls back to its default
            // fields. For example, ["id", "name"] is sent as "id,name".
            if (fields != null) {
                request.parameters = bundleOf(
                        "fields" to TextUtils.join(",", fields)
                )
            }
            request.executeAsync()
        }
    }
}
