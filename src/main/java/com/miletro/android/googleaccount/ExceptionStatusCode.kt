package com.miletro.android.googleaccount

/**
 * This class lists the different error code reason.
 */
enum class ExceptionStatusCode(val value: Int) {
    /** To define the case to retrieve a credential intentionally canceled by the user.  */
    USER_CANCELED(16),
    /** To define the case to failed to sign-out user.  */
    SIGN_OUT_FAILED(-2),
    /** Unknown status code.  */
    UNKNOWN(-100),
    /** To define the case where the credential is unexpected type.  */
    UNEXPECTED_CREDENTIAL(-10)
}
