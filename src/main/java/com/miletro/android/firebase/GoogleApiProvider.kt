/*
 * Asks GoogleApiAvailability for a status code and reports whether Google Play services can be
 * used. Only ConnectionResult.SUCCESS counts, so any other status yields false, even one the user
 * could resolve.
 */
package com.miletro.android.firebase

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlin.jvm.JvmStatic

class GoogleApiProvider {
    companion object {
        /**
         * Checks whether Google Play Services are available on the device.
         */
        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            val errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            return errorCode == ConnectionResult.SUCCESS
        }
    }
}
