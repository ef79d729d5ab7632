/*
 * Sends the serialized login result to onLoginResponse with an empty error string, and ignores
 * user Graph request results.
 */
package com.miletro.android.facebooklogin;

class LoginCallback extends ResultManager {

    LoginCallback(NativeCallback nativeCallback) {
        super(nativeCallback);
    }

    @Override
    void onLoginResult(String result) {
        nativeCallback.onLoginResponse(result, EMPTY_STRING);
    }

    @Override
    void onUserResult(String userDetailsResponse, String error) {
        // Nothing to do for a user result
    }
}
