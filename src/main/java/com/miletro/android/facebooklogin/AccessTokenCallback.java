/*
 * Tracks Facebook access token changes and token refresh outcomes, and reports them to the native
 * side as JSON. A token change is forwarded as a serialized old/new pair. A successful refresh
 * starts a user Graph request, whose answer reaches the native side through the
 * AccountStatusCallback. A failed refresh goes straight to onRequestStatusResponse with an error
 * payload.
 */
package com.miletro.android.facebooklogin;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookException;
import com.google.gson.Gson;
import com.miletro.android.madkit.Log;

class AccessTokenCallback extends AccessTokenTracker implements AccessToken.AccessTokenRefreshCallback {

    /**
     * Sent as the result part when a refresh fails, so the native side receives no user data
     * alongside the error.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Fields requested from the Graph API after a successful token refresh.
     */
    private static final String[] DEFAULT_USER_DETAILS_FIELDS = {"picture", "name",
            "first_name", "last_name", "id"};

    NativeCallback nativeCallback;

    Gson gson;

    private final AccountStatusCallback accountStatusCallback;

    AccessTokenCallback(NativeCallback nativeCallback, AccountStatusCallback accountStatusCallback) {
        this(nativeCallback, accountStatusCallback, new Gson());
    }

    /**
     * Lets a caller supply its own Gson instance; the two-argument constructor uses a default one.
     */
    AccessTokenCallback(NativeCallback nativeCallback, AccountStatusCallback accountStatusCallback, Gson gson) {
        this.nativeCallback = nativeCallback;
        this.accountStatusCallback = accountStatusCallback;
        this.gson = gson;
    }

    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        Log.INSTANCE.d("onCurrentAccessTokenChanged");
        // Changes where either token is null, such as a first login or a logout, are not
        // forwarded.
        if (oldAccessToken != null && currentAccessToken != null) {
            nativeCallback.onAccessTokenChanged(gson.toJson(oldAccessToken), gson.toJson(currentAccessToken));
        }
    }

    @Override
    public void OnTokenRefreshed(AccessToken accessToken) {
        Log.INSTANCE.d("OnTokenRefreshed");
        // The refreshed token itself is not sent here; the Graph request's callback reports the
        // outcome.
        FacebookLogin.makeUserGraphRequest(DEFAULT_USER_DETAILS_FIELDS, accountStatusCallback);
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException exception) {
        Log.INSTANCE.d("OnTokenRefreshFailed");
        FacebookLoginError error = new FacebookLoginError(exception);
        nativeCallback.onRequestStatusResponse(EMPTY_STRING, gson.toJson(error));
    }
}
