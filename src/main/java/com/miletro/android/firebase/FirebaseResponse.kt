/*
 * Pairs a value with an error that is kept only when the value is blank. For example, "" keeps
 * errorMessage, while "abc" gives "".
 */
package com.miletro.android.firebase

class FirebaseResponse(val value: String, errorMessage: String) {

    val error: String = if (isValid) EMPTY_STRING else errorMessage

    val isValid: Boolean
        get() = value.isNotBlank()

    companion object {
        private const val EMPTY_STRING = ""
    }
}
