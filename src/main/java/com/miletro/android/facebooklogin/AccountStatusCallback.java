/*
 * Handles only user Graph request results, passing the result and error strings unchanged to
 * onRequestStatusResponse; login results are ignored.
 */
package com.miletro.android.facebooklogin;

class AccountStatusCallback extends ResultManager {
    AccountStatusCallback(NativeCallback nativeCallback) {
        super(nativeCallback);
    }

    @Override
    void onUserResult(String userDetailsResponse, String error) {
        nativeCallback.onRequestStatusResponse(userDetailsResponse, error);
    }

    @Override
    void onLoginResult(String loginResult) {
        // Nothing to do for a login result
    }
}
