/*
 * Requests runtime permissions one at a time for a Unity game and reports to the Unity object
 * AndroidPermissions through OnPermissionPopupComplete. A request either shows the system popup,
 * recording in a private preferences file that the permission was asked for, or opens the app
 * details settings screen when no popup is expected. The popup result arrives in
 * onRequestPermissionsResult. For the settings path, a canceled return sets a flag, and the next
 * focus gain sends SHOW_SETTINGS_REQUEST. The message carries the permission name, not whether it
 * was granted.
 */
package com.miletro.application

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.unity3d.player.UnityPlayer

class PermissionsActivitySubscriber : UnityPlayerActivitySubscriber {

    private val logger = Logger()

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        info: Map<String, String>?
    ) {
        logger.d(TAG, "onRequestPermissionsResult")

        when (requestCode) {
            REQUEST_PERMISSION_STATE -> {
                // Empty arrays, as when the request is interrupted, send nothing to Unity; only
                // the first entry is read, matching the single-permission request.
                if (grantResults.isNotEmpty() && permissions.isNotEmpty()) {
                    val result = if (grantResults[0] == PackageManager.PERMISSION_GRANTED) "granted" else "NOT GRANTED"
                    val permission = permissions[0]

                    logger.d(TAG, "onRequestPermissionsResult $permission $result")
                    UnityPlayer.UnitySendMessage("AndroidPermissions", "OnPermissionPopupComplete", permission)
                }
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, info: Map<String, String>?) {
        when (requestCode) {
            // Only a canceled return sets the flag; RESULT_OK just logs and sends nothing.
            SHOW_SETTINGS_REQUEST -> when (resultCode) {
                Activity.RESULT_OK-> {
                    logger.d(TAG, "$TAG.onActivityResult SHOW_SETTINGS_REQUEST:RESULT_OK")
                }
                Activity.RESULT_CANCELED-> {
                    logger.d(TAG, "$TAG.onActivityResult SHOW_SETTINGS_REQUEST:RESULT_CANCELED")

                    // Unity is notified once the window regains focus
                    settingsScreenSeen = true
                }
            }
        }
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean, info: Map<String, String>?) {
        logger.d(TAG, "onWindowFocusChanged Enter")
        // Both checks are needed: focus can change for other reasons, and a flag set while
        // unfocused waits for the next focus gain.
        if(settingsScreenSeen && hasFocus) {
            logger.d(TAG, "onWindowFocusChanged Sending message to Unity - AndroidPermissions.OnPermissionPopupComplete(SHOW_SETTINGS_REQUEST)")
            UnityPlayer.UnitySendMessage("AndroidPermissions", "OnPermissionPopupComplete", "SHOW_SETTINGS_REQUEST")
            // Cleared so a later focus change does not send the message again.
            settingsScreenSeen = false
        }
        logger.d(TAG, "onWindowFocusChanged Exit")
    }

    fun toggleVerbose(value: String) {
        // "true" --> true
        // "false" --> false
        val isVerboseEnabled = value.toBoolean()

        logger.setDebugMessagesEnabled(isVerboseEnabled)
    }

    fun launchPermissionsSettings(activity: Activity) {
        logger.d(TAG, "launchPermissionsSettings OPEN")
        val intent = Intent()
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        intent.addCategory("android.intent.category.DEFAULT")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The request code sends the return to the SHOW_SETTINGS_REQUEST branch of
        // onActivityResult.
        activity.startActivityForResult(intent, SHOW_SETTINGS_REQUEST)
        logger.d(TAG, "launchPermissionsSettings CLOSE")
    }

    fun requestUserPermissionFor(activity: Activity, permission: String) {
        // Permissions are requested one at a time
        logger.d(TAG, "requestUserPermissionFor $permission")
        // A granted permission returns here with no message to Unity.
        if (hasPermissionFor(activity, permission)) {
            return
        }

        // After a permanent denial no rationale is due, and the app settings screen is opened
        // instead of the system popup.
        val willShowPopup = willPermissionRequestShowPopup(activity, permission)
        if (willShowPopup) {
            logger.d(TAG, "requestUserPermissionFor show permission popup")
            // Recorded before the request, so later checks know the permission was asked for at
            // least once.
            requestedPermissions(activity).edit().putBoolean(permission, true).apply()
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION_STATE)
        } else if (!willShowPopup) {
            // Let the user change the permission in the app settings
            logger.d(TAG, "requestUserPermissionFor show app settings activity")
            launchPermissionsSettings(activity)
        }
    }

    fun hasPermissionFor(activity: Activity, permission: String): Boolean {
        val result = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        logger.d(TAG, "hasPermissionFor $permission $result")
        return result
    }

    /**
     * On the first request there is no rationale and no record, so the result is true. After one
     * denial the rationale is due, so it is true. Once the permission is recorded and no rationale
     * is due, it is false and the settings screen opens.
     */
    fun willPermissionRequestShowPopup(activity: Activity, permission: String) : Boolean {
        // The popup appears when a rationale is due, and on the first request, when none is due
        // yet.
        val result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ||
                !requestedPermissions(activity).getBoolean(permission, false)
        logger.d(TAG, "willPermissionRequestShowPopup $result")
        return result
    }

    /**
     * The permissions requested through the popup before, kept across launches.
     */
    private fun requestedPermissions(activity: Activity) =
        activity.getSharedPreferences(TAG, Activity.MODE_PRIVATE)

    /**
     * Set only by a canceled return from the settings screen and cleared once the message is sent
     * on focus gain.
     */
    private var settingsScreenSeen: Boolean = false

    companion object {
        private const val TAG = "com.miletro.application.Permissions"

        /**
         * Distinct request codes keep the popup result apart from the settings screen return.
         */
        private const val REQUEST_PERMISSION_STATE = 1
        private const val SHOW_SETTINGS_REQUEST = 2
    }
}
