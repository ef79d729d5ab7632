/*
 * Error type label marking errors created by the plugin itself.
 */
package com.miletro.android.facebooklogin.login

object FacebookErrorType {
    const val ERROR_TYPE_NATIVE_PLUGIN = "NativePluginException"
}
