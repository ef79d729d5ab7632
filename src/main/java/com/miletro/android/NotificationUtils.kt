/*
 * Turns incoming push extras into WorkManager Data and then turns that Data into a Notification.
 * buildNotificationDataFromReceivedPush renames either Iterable-style or beacon-style payload keys
 * into the KEY_* entries. It returns null for silent pushes. buildNotification reads those KEY_*
 * entries and resolves icon, large icon and sound resources from the profile name. It can download
 * a big picture, and it attaches a PendingIntent whose extra is the JSON from
 * buildNotificationJson. notificationData produces the same Data shape from a NotificationData
 * value. The only shared state is the one mapper instance used for Iterable user data.
 */
package com.miletro.android

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Data

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import com.miletro.android.compat.CompatBundle

import java.io.IOException
import java.io.InputStream
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

object NotificationUtils {
    /**
     * One mapper instance reused by every Iterable user-data build. It is called like a function
     * with a source string, a target JSONObject and an optional flag.
     */
    private val iterableJsonMapper = IterableJsonMapper()

    /**
     * Puts title, text, profile, channel and id under fixed keys, then adds each userData pair as
     * its own string entry. A userData key equal to one of the fixed keys overwrites it, because
     * it is put later.
     */
    fun notificationData(
        channelId: String?,
        data: NotificationData
    ): Data {
        val builder = Data.Builder()
            .putString(Constants.KEY_TITLE, data.title)
            .putString(Constants.KEY_TEXT, data.text)
            .putString(Constants.KEY_NOTIFICATION_PROFILE, data.profile)
            .putString(Constants.KEY_CHANNEL_ID, channelId)
            .putInt(Constants.KEY_ID, data.id)
        data.userData?.forEach { (key: String, value: String?) ->
            builder.putString(
                key,
                value
            )
        }
        return builder.build()
    }

    fun buildNotification(
        context: Context,
        id: Int,
        notificationData: Data
    ): Notification {
        val title = notificationData.getString(Constants.KEY_TITLE)
        val text = notificationData.getString(Constants.KEY_TEXT)
        val notificationProfile = notificationData.getString(Constants.KEY_NOTIFICATION_PROFILE)
        // A missing channel id falls back to an empty string, so the builder below always gets a
        // non-null channel.
        val channelId = notificationData.getString(Constants.KEY_CHANNEL_ID) ?: ""

        val res = context.resources
        val iconId = getNotificationIcon(context, notificationProfile)
        var largeIconId = 0
        var soundId = 0

        // Large icon and sound are only looked up for a non-empty profile. For example, profile
        // "promo" looks for "promo_large" in mipmap then drawable, and for "promo" in raw.
        if (!notificationProfile.isNullOrEmpty()) {
            largeIconId = getResourceIdentifier(context, "${notificationProfile}_large")
            soundId = res.getIdentifier(notificationProfile, "raw", context.packageName)
        }

        val mainIntent = Intent(context, getMainActivityClass(context))
        val handlerIntent = Intent(context, NotificationHandlerActivity::class.java)
            .apply { putExtra(Constants.KEY_NOTIFICATION, buildNotificationJson(id, notificationData)) }

        // The activity stack opens the main activity with NotificationHandlerActivity on top,
        // which receives the JSON extra. The notification id is used as the request code so that
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another notification's
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivities(
            context,
            id,
            arrayOf(mainIntent, handlerIntent),
            getNotificationIntentFlags()
        )

        // BigTextStyle is the default style. A successfully decoded big picture below replaces it.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(iconId)
            .setContentTitle(title)
            .setDefaults(getDefaultNotificationOptions(soundId))
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))

        // The decoded resource is scaled to the platform large-icon size. getDimension returns
        // pixels, which toInt truncates.
        if (largeIconId != 0) {
            val largeIconBitmap = BitmapFactoryInstrumentation.decodeResource(res, largeIconId)
            val largeIconHeight = res.getDimension(android.R.dimen.notification_large_icon_height).toInt()
            val largeIconWidth = res.getDimension(android.R.dimen.notification_large_icon_width).toInt()
            builder.setLargeIcon(Bitmap.createScaledBitmap(largeIconBitmap, largeIconWidth, largeIconHeight, false))
        }

        if (soundId != 0) {
            // The URI names the raw resource by profile name, matching the resource that
            // getIdentifier found above.
            val soundUri = Uri.parse("android.resource://${context.packageName}/raw/${notificationProfile}")
            builder.setSound(soundUri)
        }

        // The image is fetched on the calling thread. If the decode yields null or an IOException
        // is thrown, BigTextStyle stays in place and only a stack trace is printed.
        if (notificationData.getString(Constants.KEY_BIG_PICTURE_URL) != null) {
            val imageUrl = notificationData.getString(Constants.KEY_BIG_PICTURE_URL)
            imageUrl?.let {
                try {
                    // URL.content is cast to InputStream. use closes the stream even if decoding
                    // throws.
                    val bmp = (URL(it).content as InputStream).use { `in` ->
                        BitmapFactoryInstrumentation.decodeStream(`in`)
                    }
                    if (bmp != null) {
                        builder.setStyle(NotificationCompat.BigPictureStyle()
                            .bigPicture(bmp)
                            .setBigContentTitle(title)
                            .setSummaryText(text))
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        return builder.build()
    }

    /**
     * Loads the launcher activity class by name through reflection. Returns null when there is no
     * launch intent, no component, or the class cannot be loaded.
     */
    fun getMainActivityClass(context: Context): Class<*>? {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return try {
            launchIntent?.component?.className?.let { Class.forName(it) }
        } catch (e: Exception) {
            Log.e("TAG", "Unable to find Main Activity Class")
            null
        }
    }

    /**
     * Fallback order is "<profile>_android5plus", then "<profile>", then "app_icon". The result is
     * 0 only when none of them exists.
     */
    private fun getNotificationIcon(context: Context, notificationProfile: String?): Int {
        var iconId = 0

        if (!notificationProfile.isNullOrEmpty()) {
            iconId = getResourceIdentifier(context, "${notificationProfile}_android5plus")
            if (isInvalidResId(iconId)) {
                iconId = getResourceIdentifier(context, notificationProfile)
            }
        }

        if (isInvalidResId(iconId)) {
            iconId = getResourceIdentifier(context, "app_icon")
        }

        return iconId
    }

    /**
     * When both resource types define the name, mipmap is chosen over drawable.
     */
    private fun getResourceIdentifier(context: Context, name: String): Int {
        val mipmapId = context.resources.getIdentifier(name, "mipmap", context.packageName)
        return if (isInvalidResId(mipmapId)) {
            context.resources.getIdentifier(name, "drawable", context.packageName)
        } else {
            mipmapId
        }
    }

    private fun isInvalidResId(resId: Int): Boolean {
        return resId == 0
    }

    /**
     * Builds the extra passed to NotificationHandlerActivity. Returns null if building the JSON
     * throws a JSONException.
     */
    fun buildNotificationJson(id: Int, userData: Data): String? {
        return try {
            val notificationJson = JSONObject().apply {
                put(Constants.JSON_ID_KEY, id)
                put(Constants.JSON_NOTIFICATION_PROFILE_KEY, userData.getString(Constants.KEY_NOTIFICATION_PROFILE))
                put(Constants.JSON_CHANNELID_KEY, userData.getString(Constants.KEY_CHANNEL_ID))
                put(Constants.JSON_USER_DATA_KEY, buildUserDataJson(userData))
            }
            JSONObjectInstrumentation.toString(notificationJson)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    private fun buildUserDataJson(userData: Data): JSONObject {
        // Takes the Iterable path whenever ITERABLE_KEY holds a value of any type.
        val result = if (userData.hasKeyWithValueOfType(Constants.ITERABLE_KEY, Any::class.java)) {
            Log.d(NotificationsApi.TAG, "building userData for ITERABLE")
            buildIterableUserData(userData)
        } else {
            Log.d(NotificationsApi.TAG, "building userData for BEACON")
            buildBeaconUserData(userData)
        }
        Log.d(NotificationsApi.TAG, "built UserDataJson - userDataJson: $result")
        return result
    }

    private fun buildIterableUserData(userData: Data): JSONObject {
        val result = JSONObject()
        val iterableString = userData.getString(Constants.ITERABLE_KEY)
        val customData = userData.getString(Constants.ITERABLE_CUSTOM_DATA)
        // The Iterable payload is mapped into result first, then the custom data is mapped with
        // the flag set to false, both into the same object.
        iterableJsonMapper(iterableString, result)
        iterableJsonMapper(customData, result, false)
        Log.d(NotificationsApi.TAG, "buildIterableUserData - userData: $userData")
        Log.d(NotificationsApi.TAG, "buildIterableUserData - result: $result")
        return result
    }

    /**
     * Copies every entry except title, text, profile and null values. Channel id, id and
     * big-picture URL therefore do end up in userData.
     */
    private fun buildBeaconUserData(userData: Data): JSONObject {
        val result = JSONObject()
        userData.keyValueMap.entries.forEach { entry ->
            if (isValidDataEntry(entry)) {
                try {
                    result.put(entry.key, entry.value)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        return result
    }

    private fun isValidDataEntry(entry: Map.Entry<String, Any?>): Boolean {
        return entry.key != Constants.KEY_TITLE &&
                entry.key != Constants.KEY_TEXT &&
                entry.key != Constants.KEY_NOTIFICATION_PROFILE &&
                entry.value != null
    }

    fun buildPersistentNotificationJson(triggerInSeconds: Int, bundleData: CompatBundle): String? {
        return try {
            val notificationJson = JSONObject().apply {
                put(Constants.JSON_TITLE_KEY, bundleData.getString(Constants.KEY_TITLE))
                put(Constants.JSON_TEXT_KEY, bundleData.getString(Constants.KEY_TEXT))
                // The trigger time is absolute epoch milliseconds. Multiplying by 1000L keeps the
                // math in Long, so 3600 s becomes now + 3,600,000 ms without Int overflow.
                put(Constants.JSON_TRIGGER_TIME_KEY, System.currentTimeMillis() + triggerInSeconds * 1000L)
                put(Constants.JSON_NOTIFICATION_PROFILE_KEY, bundleData.getString(Constants.KEY_NOTIFICATION_PROFILE))
                put(Constants.JSON_CHANNELID_KEY, bundleData.getString(Constants.KEY_CHANNEL_ID))
                put(Constants.JSON_USER_DATA_KEY, bundleData.toJson())
            }
            JSONObjectInstrumentation.toString(notificationJson)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Routes on a string value under ITERABLE_KEY. Both branches return null when title or text is
     * missing.
     */
    fun buildNotificationDataFromReceivedPush(receivedExtras: Data, channelId: String): Data? {
        return if (receivedExtras.getString(Constants.ITERABLE_KEY) != null) {
            Log.d(NotificationsApi.TAG, "building notification data for ITERABLE")
            buildIterableNotification(receivedExtras, channelId)
        } else {
            Log.d(NotificationsApi.TAG, "building notification data for BEACON")
            buildBeaconNotification(receivedExtras, channelId)
        }
    }

    private fun buildBeaconNotification(receivedExtras: Data, channelId: String): Data? {
        val title = receivedExtras.getString(Constants.JSON_TITLE_KEY)
        val text = receivedExtras.getString(Constants.JSON_TEXT_KEY)

        if (title == null || text == null) {
            Log.d(NotificationsApi.TAG, "Silent push detected - aborting notification building")
            return null
        }

        // Copies into a mutable map so the JSON_* keys can be renamed to KEY_* without changing
        // the received Data.
        val extras = HashMap<String, Any?>(receivedExtras.keyValueMap)

        // The profile is read here because its JSON key is removed below.
        val notificationProfile = if (extras.containsKey(Constants.JSON_NOTIFICATION_PROFILE_KEY)) {
            extras[Constants.JSON_NOTIFICATION_PROFILE_KEY] as String?
        } else {
            null
        }

        val imageUrl = if (extras.containsKey(Constants.JSON_BIGPIC_URL)) {
            extras[Constants.JSON_BIGPIC_URL] as String?
        } else {
            null
        }

        // The big-picture key stays under its JSON name and is also copied under
        // KEY_BIG_PICTURE_URL.
        extras.remove(Constants.JSON_TITLE_KEY)
        extras.remove(Constants.JSON_TEXT_KEY)
        extras.remove(Constants.JSON_NOTIFICATION_PROFILE_KEY)

        extras[Constants.KEY_TITLE] = title
        extras[Constants.KEY_TEXT] = text
        extras[Constants.KEY_CHANNEL_ID] = channelId

        notificationProfile?.let { extras[Constants.KEY_NOTIFICATION_PROFILE] = it }
        imageUrl?.let { extras[Constants.KEY_BIG_PICTURE_URL] = it }

        return Data.Builder().putAll(extras).build()
    }

    private fun buildIterableNotification(receivedExtras: Data, channelId: String): Data? {
        val title = receivedExtras.getString(Constants.JSON_TITLE_KEY)
        // The body is read from ITERABLE_BODY_KEY, but the removals below target JSON_TEXT_KEY.
        // The body entry therefore stays in the copied extras.
        val text = receivedExtras.getString(Constants.ITERABLE_BODY_KEY)

        if (title == null || text == null) {
            Log.d(NotificationsApi.TAG, "Silent push detected - aborting notification building")
            return null
        }

        val extras = HashMap<String, Any?>(receivedExtras.keyValueMap)

        val notificationProfile = if (extras.containsKey(Constants.JSON_NOTIFICATION_PROFILE_KEY)) {
            extras[Constants.JSON_NOTIFICATION_PROFILE_KEY] as String?
        } else {
            null
        }

        extras.remove(Constants.JSON_TITLE_KEY)
        extras.remove(Constants.JSON_TEXT_KEY)
        extras.remove(Constants.JSON_NOTIFICATION_PROFILE_KEY)

        extras[Constants.KEY_TITLE] = title
        extras[Constants.KEY_TEXT] = text
        extras[Constants.KEY_CHANNEL_ID] = channelId

        notificationProfile?.let { extras[Constants.KEY_NOTIFICATION_PROFILE] = it }

        // The image URL comes from the attachment field inside the Iterable JSON string, not from
        // a top-level extra.
        val imageUrl = parseMediaUrl(receivedExtras.getString(Constants.ITERABLE_KEY))
        imageUrl?.let { extras[Constants.KEY_BIG_PICTURE_URL] = it }

        return Data.Builder().putAll(extras).build()
    }

    /**
     * Returns null for a null or unparsable string (optJson logs the failure) or for a payload
     * without the attachment key. A JSONException from reading the key is logged and also yields
     * null.
     */
    private fun parseMediaUrl(iterableString: String?): String? {
        return try {
            val payloadJson = iterableString?.optJson()

            if (payloadJson == null) {
                Log.e(NotificationsApi.TAG, "Invalid json data in iterableString")
                return null
            }

            if (!payloadJson.has(Constants.ITERABLE_ATTACHMENT_URL_KEY)) {
                Log.d(NotificationsApi.TAG, "attachment-url not found in iterableString")
                return null
            }

            payloadJson.getString(Constants.ITERABLE_ATTACHMENT_URL_KEY)
        } catch (e: JSONException) {
            Log.e(NotificationsApi.TAG, "Exception while parsing iterableString", e)
            null
        }
    }

    /**
     * A custom sound replaces DEFAULT_SOUND, so only lights and vibration stay default. With no
     * sound resource, all defaults apply.
     */
    private fun getDefaultNotificationOptions(soundId: Int): Int {
        return if (soundId == 0) {
            Notification.DEFAULT_ALL
        } else {
            Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code. FLAG_IMMUTABLE keeps other apps from altering the intent.
     */
    private fun getNotificationIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
