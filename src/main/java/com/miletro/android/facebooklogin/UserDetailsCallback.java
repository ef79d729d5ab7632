/*
 * Forwards user Graph request results and errors unchanged to onUserDetailsResponse, and ignores
 * login results.
 */
package com.miletro.android.facebooklogin;

class UserDetailsCallback extends ResultManager {
    UserDetailsCallback(NativeCallback nativeCallback) {
        super(nativeCallback);
    }

    @Override
    void onUserResult(String userDetailsResponse, String error) {
        nativeCallback.onUserDetailsResponse(userDetailsResponse, error);
    }

    @Override
    void onLoginResult(String loginResult) {
        // Nothing to do for a login result
    }
}
