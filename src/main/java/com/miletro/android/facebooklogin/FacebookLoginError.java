/*
 * Carries error details that Gson turns into JSON for the native side. It is built from
 * plugin-defined codes, a FacebookException, or a Graph FacebookRequestError. The constructor used
 * decides which fields are filled; codes that are not set stay at -1 and strings that are not set
 * stay null.
 */
package com.miletro.android.facebooklogin;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;

class FacebookLoginError {

    static final String ERROR_TYPE_NATIVE_PLUGIN = "NativePluginException";

    static final int ERROR_CODE_USER_NOT_SIGNED_IN = 9999;

    /**
     * Default for both codes, marking a code that was never set, as with the FacebookException
     * constructor.
     */
    private static final int INVALID_ERROR_CODE = -1;

    /**
     * Used by ResultManager.onCancel together with ERROR_TYPE_NATIVE_PLUGIN and the cancel
     * message.
     */
    static final int ERROR_CODE_USER_CANCELLED = 0;

    static final String ERROR_USER_NOT_SIGNED_IN_MESSAGE = "User has not logged in";

    static final String ERROR_USER_CANCELLED_MESSAGE = "User has cancelled";

    private int errorCode = INVALID_ERROR_CODE;

    private int subErrorCode = INVALID_ERROR_CODE;

    private String errorType;

    private String errorMessage;

    /**
     * Wrapped form of the Facebook exception, so Gson serializes a few plain fields instead of the
     * exception object.
     */
    private FacebookLoginException exception;

    private String category;

    private String errorRecoveryMessage;

    private String errorUserTitle;

    private String errorUserMessage;

    FacebookLoginError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    /**
     * Sets only the exception; both codes stay -1 and every message field stays null.
     */
    FacebookLoginError(FacebookException exception) {
        this.exception = new FacebookLoginException(exception);
    }

    FacebookLoginError(FacebookRequestError requestError) {
        errorCode = requestError.getErrorCode();
        subErrorCode = requestError.getSubErrorCode();
        errorType = requestError.getErrorType();

        FacebookRequestError.Category requestCategory = requestError.getCategory();
        // The category is stored by enum name; a missing category leaves the field null.
        if (requestCategory != null) {
            category = requestCategory.name();
        }
        errorMessage = requestError.getErrorMessage();

        FacebookException requestException = requestError.getException();
        // An exception is wrapped only when the request error carries one.
        if (requestException != null) {
            exception = new FacebookLoginException(requestException);
        }

        errorRecoveryMessage = requestError.getErrorRecoveryMessage();
        errorUserTitle = requestError.getErrorUserTitle();
        errorUserMessage = requestError.getErrorUserMessage();
    }
}
