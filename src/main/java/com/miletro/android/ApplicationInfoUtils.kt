/*
 * Reads process-level details of the running app: the Binder calling UID, the app's data
 * directory, and how many running processes share that UID.
 */
package com.miletro.android

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Binder
import android.util.Log

object ApplicationInfoUtils {
    /**
     * Returns the Android application UID of the caller.
     */
    @JvmStatic
    fun GetAppUID(): Int {
        // Outside a Binder transaction this returns the current process's own UID.
        return Binder.getCallingUid()
    }

    @JvmStatic
    fun getAppDataPath(activity:Activity): String {
        // Stays empty when the package info, its applicationInfo or dataDir is missing, or when
        // any Throwable is thrown.
        var dataDir = ""
        try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val applicationInfo = packageInfo?.applicationInfo
            val appDataDir: String? = applicationInfo?.dataDir
            if (appDataDir == null) {
                Log.e(
                    "ApplicationInfoUtils",
                    "ApplicationInfo or PackageInfo is null for package: ${activity.packageName}"
                )
            } else {
                dataDir = appDataDir
            }
        }catch (t: Throwable){
            t.printStackTrace()
        }
        return dataDir
    }

    @JvmStatic
    fun getNumberOfProcessesWithSameUID(activity: Activity): Int {
        // A null process list gives 0. Otherwise the matching processes are counted, so a main
        // process and a service process under one UID give 2.
        val processes = (activity.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses ?: return 0
        val uid = GetAppUID()
        return processes.count { it.uid == uid }
    }
}
