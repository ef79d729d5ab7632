/*
 * Fetches, caches and reports the FCM push token, and forwards incoming push data. Constructing
 * the provider reads the stored id in the background; an id that is empty, or was saved under a
 * different versionCode, triggers a request to FirebaseProvider. The token from that request goes
 * through registerNewToken, which stores the token with the current versionCode and reports it to
 * NotificationsApi.onRegistered. postPushNotification turns the message map into WorkManager Data
 * and passes it on only when a minimal key check succeeds.
 */
package com.miletro.android

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.work.Data
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.firebase.FirebaseProvider

internal class GooglePlayProvider(private val context: Context) {
    private val firebaseProvider: FirebaseProvider = FirebaseProvider(context)

    init {
        // The callback receives "" both when nothing is stored and when the stored versionCode
        // differs from the running one, so an app update always leads to a fresh Firebase request.
        getRegistrationId(context) { registrationId ->
            if (registrationId.isEmpty()) {
                Log.d(TAG, "No registration id - requesting from Firebase Instance Id")
                registerForPushToken()
            } else {
                Log.d(TAG, "Using persisted registration id")
                NotificationsApi.onRegistered(PushNotificationsProvider.FCM, registrationId)
            }
        }
    }

    private fun registerForPushToken() {
        // The listener is installed before getPushToken is called so the response has a receiver;
        // an empty value counts as failure, and its error is logged with nothing stored.
        firebaseProvider.setOnPushTokenReceivedListener { response ->
            Log.d(TAG, "Firebase registration id retrieval complete")
            val result = response.value
            if (result.isEmpty()) {
                Log.w(TAG, response.error)
                return@setOnPushTokenReceivedListener
            }

            registerNewToken(context, result)
        }

        firebaseProvider.getPushToken()
    }

    companion object {
        private const val TAG = "GooglePlayProvider"

        private const val PROPERTY_REG_ID = "registration_id"
        private const val PROPERTY_APP_VERSION = "appVersion"

        fun isAvailable(context: Context): Boolean {
            return FirebaseProvider.isAvailable(context)
        }

        /**
         * A token equal to the stored one is still stored again and reported again, which also
         * rewrites the saved versionCode.
         */
        fun registerNewToken(context: Context, token: String?) {
            if (token.isNullOrEmpty()) {
                Log.w(TAG, "Received push token is empty")
                return
            }

            getRegistrationId(context) { currentToken ->
                if (token.contentEquals(currentToken)) {
                    Log.i(TAG, "Received push token is the same as previous token=$token")
                }

                storeRegistrationId(context, token)
                NotificationsApi.onRegistered(PushNotificationsProvider.FCM, token)
            }
        }

        /**
         * The first lambda reads the id and the version, using Int.MIN_VALUE when no version was
         * saved; the second lambda decides the result. Example: an id saved under versionCode 5
         * while the app now reports 6 gives "".
         */
        private fun getRegistrationId(context: Context, callback: (String) -> Unit) {
            launchAsync({
                val prefs = getPreferences(context)
                val registrationId = prefs.getString(
                    PROPERTY_REG_ID, ""
                ) ?: ""
                val registeredVersion =
                    prefs.getInt(PROPERTY_APP_VERSION, Int.MIN_VALUE)
                Pair(registrationId, registeredVersion)
            }, {
                if (it.first.isNullOrEmpty()) {
                    callback("")
                } else {
                    val registrationId =
                        if (it.second != getAppVersion(context)) {
                            ""
                        } else {
                            it.first
                        }

                    callback(registrationId)
                }
            })
        }

        internal fun getPreferences(context: Context): SharedPreferences {
            // The registration ID is kept in a private preferences file named after this class.
            return context.getSharedPreferences(GooglePlayProvider::class.java.name, Context.MODE_PRIVATE)
        }

        /**
         * API 33 and later use the PackageInfoFlags overload of getPackageInfo; older levels use
         * the int-flags form. A NameNotFoundException yields -1.
         */
        internal fun getAppVersion(context: Context): Int {
            return try {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val packageInfoFlags = PackageManager.PackageInfoFlags.of(0L)
                    context.packageManager
                        .getPackageInfo(context.packageName, packageInfoFlags)
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }

                packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Could not get package name", e)
                -1
            }
        }

        /**
         * Stores the registration ID and the app versionCode in the application's
         * shared preferences.

         * @param context application's context.
         * *
         * @param regId registration ID
         */
        internal fun storeRegistrationId(context: Context, regId: String?) {
            // The version is read on the calling thread before the asynchronous write; apply()
            // then commits the two values together in one edit.
            val appVersion = getAppVersion(context)
            launchAsync {
                val prefs = getPreferences(context)
                val editor = prefs.edit()
                editor.putString(PROPERTY_REG_ID, regId)
                editor.putInt(PROPERTY_APP_VERSION, appVersion)
                editor.apply()
            }
        }

        fun postPushNotification(context: Context, message: RemoteMessage) {
            val data = toData(message.data)
            val itbl = data.getString(Constants.ITERABLE_KEY)
            // && binds tighter than ||, so the method returns when the map is empty, or when both
            // the request-uid key and the Iterable key are absent; either key alone is enough to
            // continue.
            val actionData = data.keyValueMap

            // Do the minimal check here which later makes us to think
            // that is a proper push notification
            if (actionData.isEmpty() || data.getString(Constants.JSON_APP_REQUEST_UID_KEY) == null && itbl == null) {
                return
            }

            NotificationsApi.postPushNotification(context.applicationContext, data)
        }

        /**
         * Every entry is copied as a String; Data.Builder.build() throws if the payload exceeds
         * WorkManager's Data size limit.
         */
        private fun toData(map: MutableMap<String, String>): Data {
            val builder = Data.Builder()

            for (entry in map) {
                builder.putString(entry.key, entry.value)
            }

            return builder.build()
        }
    }
}
