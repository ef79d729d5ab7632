/*
 * Bridges static calls from a Unity player to the Intercom Android SDK through one singleton of
 * JVM-static entry points. Nearly every entry point passes its SDK call through
 * executeIfInitialised, which drops the call when Injector.isNotInitialised() reports true. Calls
 * that show or hide SDK interface elements are also posted to the UI thread of
 * UnityPlayer.currentActivity. The shared debug flag controls local log output, and
 * setDebugLogging also uses it to choose the SDK log level. initialise must run before the other
 * calls, or they are dropped and report this only through debug logging.
 */
package com.miletro.intercom

import android.annotation.SuppressLint
import android.app.Application
import android.os.Looper
import android.util.Log
import com.unity3d.player.UnityPlayer
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.Intercom as IntercomSdk

object Intercom {

    private const val TAG = "PM_Intercom_Ext"

    /**
     * Shared logging switch. logDebug reads it, and registerIdentifiedUser and updateUser read it
     * to decide whether to dump attribute maps; it is internal, so code elsewhere in the module
     * can change it.
     */
    @JvmField internal var debug = false

    /**
     * Display in app messages if any.
     */
    @JvmStatic
    fun showInAppMessages() {
        logDebug("Showing Intercom In App Messages")
        // The initialisation check runs on the calling thread, and only the visibility change is
        // posted to the UI thread, so the two happen at different moments.
        executeIfInitialised("Unable to show in-app messages. Intercom isn't initialised."){
            runOnUiThread {
                IntercomSdk.client().setInAppMessageVisibility(IntercomSdk.VISIBLE)
            }
        }
    }

    /**
     * Hide in app messages.
     */
    @JvmStatic
    fun hideInAppMessages() {
        logDebug("Hiding Intercom In App Messages")
        executeIfInitialised("Unable to hide in-app messages. Intercom isn't initialised."){
            runOnUiThread {
                IntercomSdk.client().setInAppMessageVisibility(IntercomSdk.GONE)
            }
        }
    }

    /**
     * Show floating Intercom launcher button.
     */
    @JvmStatic
    fun showLauncher() {
        logDebug("Showing Intercom Launcher.")
        executeIfInitialised("Unable to show launcher. Intercom isn't initialised."){
            runOnUiThread {
                IntercomSdk.client().setLauncherVisibility(IntercomSdk.VISIBLE)
            }
        }
    }

    /**
     * Hide floating Intercom launcher button.
     */
    @JvmStatic
    fun hideLauncher() {
        logDebug("Hiding Intercom Launcher.")
        executeIfInitialised("Unable to hide launcher. Intercom isn't initialised."){
            runOnUiThread {
                IntercomSdk.client().setLauncherVisibility(IntercomSdk.GONE)
            }
        }
    }

    /**
     * Toggles debug and verbose logging.
     */
    @JvmStatic
    fun setDebugLogging(enabled: Boolean) {
        // The flag is stored before the guard, so local logging switches even when the SDK isn't
        // initialised; only the SDK log level waits for initialisation.
        debug = enabled
        executeIfInitialised("Unable to turn on/off logging. Intercom isn't initialised."){
            if (debug) {
                IntercomSdk.setLogLevel(IntercomSdk.LogLevel.VERBOSE)
                logDebug("Debug logging enabled for PM Intercom Android Library.")
            } else {
                IntercomSdk.setLogLevel(IntercomSdk.LogLevel.DISABLED)
            }
        }
    }

    /**
     * Register Intercom for later initialisation.
     */
    @JvmStatic
    fun registerForLaterInitialisation(){
        // Looper.prepare throws if the thread already has a Looper, so it is called only on a
        // thread that has none, giving the work done during registration a Looper on the calling
        // thread.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        val application = UnityPlayer.currentActivity.application
        // Activity.getApplication is declared to return Application, so this test fails only when
        // it returns null.
        if (application is Application) {
            IntercomSdk.registerForLaterInitialisation(application)
            logDebug("Intercom is registered for later initialisation.")
        } else{
            logDebug("application is not type of Android Application class in registerForLaterInitialisation.")
        }
    }

    /**
     * Initialise Intercom.
     */
    @JvmStatic
    fun initialise(key: String?, id: String?) {
        // Same Looper preparation as in registerForLaterInitialisation, because Unity may call in
        // from a thread without one.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        val application = UnityPlayer.currentActivity.application
        if (application is Application) {
            IntercomSdk.initialize(application, key, id)
            IntercomSdk.client().handlePushMessage()
            logDebug("Intercom is initialised.")
        } else{
            logDebug("application is not type of Android Application class in initialise.")
        }
    }

    /**
     * Set secure mode with given hash for the registered user.
     */
    @JvmStatic
    fun setSecureMode(secureHash: String?){
        // Both null and "" are rejected, and the error is logged even with debug off because
        // logError ignores the flag.
        if(!secureHash.isNullOrEmpty()) {
            logDebug("Setting secure mode.")
            executeIfInitialised("Unable to set secure mode. Intercom isn't initialised."){
                IntercomSdk.client().setUserHash(secureHash)
            }
        } else{
            logError("Secure hash cannot be empty!")
        }
    }

    /**
     * Resets all cached data and marks the current user of the app as logged out.
     */
    @JvmStatic
    fun logout(){
        logDebug("Resetting all cached Intercom data and logging out!")
        executeIfInitialised("Unable to logout. Intercom isn't initialised."){
            IntercomSdk.client().logout()
        }
    }

    /**
     * Register an unidentified user.
     */
    @JvmStatic
    fun registerUnidentifiedUser(){
        logDebug("Register an user as an unidentified.")
        executeIfInitialised("Unable to register an user. Intercom isn't initialised."){
            IntercomSdk.client().registerUnidentifiedUser()
        }
    }

    /**
     * Call this method to register a user. At least one of userId or email must be non-empty.
     * Custom user attributes are passed as a map.
     */
    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun registerIdentifiedUser(
        userId: String?,
        email: String?,
        attributes: Map<String, Any>?
    ) {
        // For example, userId = null and email = "" is rejected here, while userId = "42" and
        // email = null builds a registration with only the user id.
        if(userId.isNullOrEmpty() && email.isNullOrEmpty()){
            logError("Both userId and email cannot be empty! User will not be registered!")
            return
        }

        val registration = Registration.create()

        if (!userId.isNullOrEmpty()) {
            registration.withUserId(userId)
            logDebug("Register an user with a user id: %s", userId)
        }

        if (!email.isNullOrEmpty()) {
            registration.withEmail(email)
            logDebug("Register an user with an email: %s", email)
        }

        // A null map adds no attributes, and the map is converted whether or not debug is on; the
        // attributes are logged before the initialisation check, so they appear even when the
        // registration is then dropped.
        attributes?.let {
            if (debug) {
                logDebug("Regiter an user with attributes: ")
                logUserAttrs(it)
            }
            registration.withUserAttributes(buildUserAttrs(it))
        }

        executeIfInitialised("Unable to register an identified user. Intercom isn't initialised."){
            IntercomSdk.client().registerIdentifiedUser(registration)
        }
    }

    /**
     * Update custom attributes of an existing user.
     */
    @JvmStatic
    fun updateUser(attributes: Map<String, *>) {
        // Unlike registerIdentifiedUser, the attributes are logged only after the SDK accepted the
        // call, so a declined update logs just the declined message.
        executeIfInitialised("Unable to updated an user. Intercom isn't initialised."){
            IntercomSdk.client().updateUser(buildUserAttrs(attributes))

            if (debug) {
                logDebug("Updating an user with attributes: ")
                logUserAttrs(attributes)
            }
        }
    }

    /**
     * This method shows the user a list of all their conversations.
     */
    @Suppress("DEPRECATION")
    @Deprecated("displayConversationList is deprecated. Please use presentMessenger.")
    @JvmStatic
    fun displayConversationsList() {
        logDebug("displayConversationList is deprecated. Please use presentMessenger.")
        executeIfInitialised("Unable to displayConversationsList. Intercom isn't initialised."){
            runOnUiThread {
                IntercomSdk.client().displayConversationsList()
            }
        }
    }

    /**
     * Present the messenger user interface.
     */
    @JvmStatic
    fun presentMessenger(){
        logDebug("Present Messenger called.")
        executeIfInitialised("Unable to present messenger. Intercom isn't initialised."){
            runOnUiThread {
                IntercomSdk.client().displayMessenger()
            }
        }
    }

    /**
     * Display the message composer and optionally prefill the text input field
     */
    @JvmStatic
    fun displayMessageComposer(message: String?){
        logDebug("Displaying the message composer view.")
        executeIfInitialised("Unable to display message composer. Intercom isn't initialised."){
            runOnUiThread {
                if(message == null) {
                    IntercomSdk.client().displayMessageComposer()
                } else{
                    IntercomSdk.client().displayMessageComposer(message)
                }
            }
        }
    }

    /**
     * Returns the number of unread conversations, or 0 if Intercom isn't initialised.
     */
    @JvmStatic
    fun getUnreadConversationCount(): Int {
        // Stays 0 when the guard declines. The block runs synchronously, so the captured variable
        // is already written when it is returned: with 3 unread conversations the method returns
        // 3, and before initialisation it returns 0.
        var unreadConversationCount = 0
        executeIfInitialised("Unable to get unread conversations count. Intercom isn't initialised."){
            unreadConversationCount = IntercomSdk.client().getUnreadConversationCount()
            logDebug("GetUnreadConversationCount [%d]", unreadConversationCount)
        }
        return unreadConversationCount
    }

    /**
     * Log an event with no metadata.
     */
    @JvmStatic
    fun logEvent(name: String?){
        if(!name.isNullOrEmpty()) {
            executeIfInitialised("Unable to log an event. Intercom isn't initialised."){
                IntercomSdk.client().logEvent(name)
                logDebug("Logging event [%s]", name)
            }
        } else{
            logError("Event name cannot be empty.")
        }
    }

    /**
     * Log an event with metadata.
     */
    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun logEvent(name: String?, metadata: Map<String, *>) {
        if(!name.isNullOrEmpty()) {
            executeIfInitialised("Unable to log an event. Intercom isn't initialised."){
                IntercomSdk.client().logEvent(name, metadata)
                logDebug("Logging event [%s] with metadata:", name)
                // Null keys and values become "" only for the log line; the metadata map is handed
                // to the SDK unchanged, and with debug off the loop still runs but each logDebug
                // returns at once.
                for ((entryKey, entryValue) in metadata) {
                    val key = entryKey ?: ""
                    val value = entryValue ?: ""
                    logDebug("%s : %s", key, value)
                }
            }
        } else{
            logError("Event name cannot be empty.")
        }
    }

    /**
     * Update bottom padding
     */
    @Suppress("DEPRECATION")
    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun setBottomPadding(bottomPadding: Int) {
        // Logged before the guard, so the message appears even when the padding is not applied.
        logDebug("Updated bottom padding to %d. ", bottomPadding)
        executeIfInitialised("Unable to set bottom padding. Intercom isn't initialised."){
            IntercomSdk.client().setBottomPadding(bottomPadding)
        }
    }

    /**
     * Unlike the display calls above, this one and the article, carousel and padding calls run on
     * the calling thread without being posted to the UI thread.
     */
    @JvmStatic
    fun hideIntercom(){
        logDebug("Hiding Intercom")
        executeIfInitialised("Unable to hide intercom. Intercom isn't initialised."){
            IntercomSdk.client().hideIntercom()
        }
    }

    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun displayArticle(id: String) {
        logDebug("Displaying article: %s", id)
        executeIfInitialised("Unable to display article. Intercom isn't initialised."){
            IntercomSdk.client().displayArticle(id)
        }
    }

    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun displayCarousel(id: String) {
        logDebug("Displaying Carousel: %s", id)
        executeIfInitialised("Unable to display carousel. Intercom isn't initialised."){
            IntercomSdk.client().displayCarousel(id)
        }
    }

    /**
     * The listener goes straight to the SDK and no reference is kept here, so this object offers
     * no way to remove it.
     */
    @JvmStatic
    fun addUnreadConversationCountListener(listener: UnreadConversationCountListener) {
        logDebug("On set unreadConversationCountListener")
        executeIfInitialised("Unable to set unreadConversationCountListener. Intercom isn't initialised."){
            IntercomSdk.client().addUnreadConversationCountListener(listener)
        }
    }

    /**
     * Null keys and values print as "" so the format call never receives null from the map.
     */
    private fun logUserAttrs(attributes: Map<String, *>) {
        for ((entryKey, entryValue) in attributes) {
            val key = entryKey ?: ""
            val value = entryValue ?: ""
            logDebug("%s : %s", key, value)
        }
    }

    /**
     * The whole map becomes custom attributes; no standard user fields are set through this
     * builder.
     */
    private fun buildUserAttrs(attributes: Map<String, *>): UserAttributes {
        val builder = UserAttributes.Builder()
        builder.withCustomAttributes(attributes)
        return builder.build()
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and otherwise
     * posts it, so callers must not rely on it having finished when this returns.
     */
    internal fun runOnUiThread(runnable: Runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable)
    }

    /**
     * Returns before formatting when debug is off, so disabled logging skips the format cost.
     * String.format uses the default locale, so %d may render locale-specific digits. For example,
     * ("GetUnreadConversationCount [%d]", 3) logs "<<<<<<<< GetUnreadConversationCount [3]
     * >>>>>>>>".
     */
    internal fun logDebug(formatString: String, vararg arguments: Any?) {
        if (!debug) return

        var message = String.format(formatString, *arguments)
        message = adornLogMessage(message)
        Log.d(TAG, message)
    }

    /**
     * Always logs, whatever the debug flag, so invalid-argument errors stay visible in release
     * use.
     */
    @SuppressLint("DefaultLocale")
    private fun logError(formatString: String, vararg arguments: Any?) {
        var message = String.format(formatString, *arguments)
        message = adornLogMessage(message)
        Log.e(TAG, message)
    }

    private fun adornLogMessage(message: String): String{
        return "<<<<<<<< $message >>>>>>>>"
    }

    /**
     * Runs the block synchronously on the caller's thread; the declined message goes through
     * logDebug, so a dropped call is silent unless debug is on.
     */
    private fun executeIfInitialised(declinedMessage: String, codeBlock: () -> Unit){
        if(Injector.isNotInitialised()) {
            logDebug(declinedMessage)
            return
        }

        codeBlock()
    }
}
