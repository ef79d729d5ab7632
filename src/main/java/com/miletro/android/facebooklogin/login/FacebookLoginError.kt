package com.miletro.android.facebooklogin.login

///  Similar to FacebookRequestError but includes the used FacebookLoginException
data class FacebookLoginError(
        private val errorCode: Int = FacebookErrorCode.INVALID_ERROR_CODE,
        private val subErrorCode: Int = FacebookErrorCode.INVALID_ERROR_CODE,
        private val errorType: String? = null,
        private val category: String? = null,
        private val errorMessage: String? = null,
        private val errorRecoveryMessage: String? = null,
        private val errorUserMessage: String? = null,
        private val errorUserTitle: String? = null,
        private val exception: FacebookLoginException? = null
)
