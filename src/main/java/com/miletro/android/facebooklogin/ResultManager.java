/*
 * Base for the plugin's callbacks, receiving both Facebook login outcomes and Graph API user
 * requests as JSON strings. A login success goes to the subclass hook onLoginResult. Cancel and
 * error always go straight to nativeCallback.onLoginResponse with an empty result and an error
 * payload. A finished Graph request produces either an error payload or the user JSON with the
 * current access token added, then calls onUserResult. Each subclass thereby picks which native
 * method receives which outcome.
 */
package com.miletro.android.facebooklogin;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miletro.android.madkit.Log;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ResultManager implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback {

    /**
     * Marks an absent result or an absent error in the two-string native callbacks.
     */
    static final String EMPTY_STRING = "";

    final NativeCallback nativeCallback;

    private final Gson gson;

    ResultManager(NativeCallback nativeCallback) {
        this(nativeCallback, new GsonBuilder().create());
    }

    ResultManager(NativeCallback nativeCallback, Gson gson) {
        this.nativeCallback = nativeCallback;
        this.gson = gson;
    }

    abstract void onLoginResult(String result);
    abstract void onUserResult(String userDetailsResponse, String error);

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.INSTANCE.d("Login: Completed");

        // The whole LoginResult is serialized by Gson before being handed to the subclass.
        String result = gson.toJson(loginResult);
        onLoginResult(result);
    }

    @Override
    public void onCancel() {
        Log.INSTANCE.d("Login: Cancelled");
        // A cancel is reported as code 0 with the plugin error type and the cancel message.
        FacebookLoginError error = new FacebookLoginError(FacebookLoginError.ERROR_CODE_USER_CANCELLED, FacebookLoginError.ERROR_TYPE_NATIVE_PLUGIN, FacebookLoginError.ERROR_USER_CANCELLED_MESSAGE);
        this.nativeCallback.onLoginResponse(EMPTY_STRING, gson.toJson(error));
    }

    @Override
    public void onError(FacebookException exception) {
        Log.INSTANCE.d("Login: Error");
        FacebookLoginError error = new FacebookLoginError(exception);
        String errorJson = gson.toJson(error);
        Log.INSTANCE.i(errorJson);
        nativeCallback.onLoginResponse(EMPTY_STRING, errorJson);
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        Log.INSTANCE.d("GetUserDetails: Completed");
        // Exactly one of result and error ends up non-empty, depending on whether the response
        // carries an error.
        String error = EMPTY_STRING;
        String result = EMPTY_STRING;
        FacebookRequestError requestError = response.getError();

        if (requestError != null) {
            FacebookLoginError loginError = new FacebookLoginError(requestError);
            error = gson.toJson(loginError);
            Log.INSTANCE.w(error);
        } else {
            try {
                // With no current token, Gson yields "null", which does not parse as a JSON
                // object. The catch branch then runs, and the user JSON is sent without an
                // accessToken entry.
                String accessToken = gson.toJson(AccessToken.getCurrentAccessToken());
                object.put("accessToken", new JSONObject(accessToken));
            } catch (JSONException e) {
                // The failure is only printed; the user data is still returned below.
                e.printStackTrace();
            }
            result = object.toString();

        }

        onUserResult(result, error);
    }
}
