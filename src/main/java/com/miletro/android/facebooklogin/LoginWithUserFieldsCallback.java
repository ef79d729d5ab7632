/*
 * Chains a successful login into a user Graph request and reports that request's result and error
 * through onLoginResponse.
 */
package com.miletro.android.facebooklogin;

class LoginWithUserFieldsCallback extends ResultManager {

    /**
     * Read only when login succeeds, so setUserFields must be called before then.
     */
    private String[] userFields;

    LoginWithUserFieldsCallback(NativeCallback nativeCallback) {
        super(nativeCallback);
    }

    @Override
    void onLoginResult(String result) {
        FacebookLogin.makeUserGraphRequest(userFields, this);
    }

    @Override
    void onUserResult(String userDetailsResponse, String error) {
        nativeCallback.onLoginResponse(userDetailsResponse, error);
    }

    void setUserFields(String[] userFields) {
        this.userFields = userFields;
    }
}
