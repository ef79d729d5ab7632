package com.miletro.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Task

object AppSetIdProvider {
    private const val TAG = "AppSetIdProvider"
    /**
     * Minimum Play Services version code, compared with the long version code of the installed
     * package.
     */
    private const val MIN_PLAY_SERVICES_VERSION = 9000

    // Check for supported devices: AppSet Id is only supported on Android devices with Google Play Services version at
    // least 9000.
    private fun isGooglePlaySupportingAppSetId(context: Context): Boolean {
        return try {
            val googlePlayServices: PackageInfo = context.packageManager.getPackageInfo(
                "com.google.android.gms",
                // Request to include nothing.
                /* flags= */ 0
            )
            // A version code of at least 9000 counts as supported.
            return PackageInfoCompat.getLongVersionCode(googlePlayServices) >= MIN_PLAY_SERVICES_VERSION
        } catch (e: PackageManager.NameNotFoundException) {
            // If package can not be found or accessed, treat this device as not supporting AppSet ID.
            Log.w(TAG, "This Google Play Services version doesn't support AppSetId: $e")
            false
        }
    }

    /**
     * Call this method to get AppSet Id.
     */
    @JvmStatic
    fun getAppSetId(appSetIdGetCallback: AppSetIdCallback, context: Context) {
        getAppSetId(context, getAppSetIdClient(context), appSetIdGetCallback);
    }

    /**
     * Takes the client as a parameter so another AppSetIdClient can be passed in; the public
     * overload builds one from the context.
     */
    fun getAppSetId(context: Context, client: AppSetIdClient, appSetIdGetCallback: AppSetIdCallback) {
        if (isGooglePlaySupportingAppSetId(context)) {
            // Retrieves AppSetId
            val appSetIdTask: Task<AppSetIdInfo> = client.appSetIdInfo
            // A failed task is reported as not supported, so exactly one callback method is called.
            appSetIdTask.addOnSuccessListener { info: AppSetIdInfo ->
                val id = info.id
                val scope = info.scope
                Log.w(TAG, "Info retrieved AppSetID: $id scope: $scope")
                appSetIdGetCallback.onAppSetIdRetrieved(id, scope)
            }.addOnFailureListener {
                appSetIdGetCallback.onAppSetIdNotSupported()
            }
        } else {
            appSetIdGetCallback.onAppSetIdNotSupported()
        }
    }

    private fun getAppSetIdClient(context: Context): AppSetIdClient {
        // Uses the application context so the client does not hold onto an Activity.
        return AppSet.getClient(context.applicationContext)
    }
}
