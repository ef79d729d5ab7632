/*
 * Checks the age plug-in end to end under Robolectric. askUserAge sets the installer package,
 * calls StoreAgePlugin as the game would, and waits for the JSON sent to Unity, which shows up as
 * a UnityPlayer log line. The installer decides the outcome: the Play Store installer gives a
 * verified result with a lower bound of 18, no installer gives a non-retryable generic error, and
 * the Amazon store installer gives a row read from a content provider. GoogleAgeRequester is also
 * called directly on a worker thread to check how status codes map to error codes and
 * retryability.
 */
package com.miletro.gta.age_gate

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.miletro.gta.age_gate.google.GoogleAgeRequester
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StoreAgePluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Unity messages are logged as this prefix followed by the JSON, so removing the prefix leaves
     * parseable JSON.
     */
    private val prefix = "UnitySendMessage StoreAgeBridge.OnAgeRequestCompleted: "

    /** Asks through the plug-in, as the game does, and returns the JSON sent to Unity. */
    private fun askUserAge(installer: String?, resultId: Int): JSONObject {
        // A null installer leaves the install source unset.
        installer?.let { shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, it, it) }
        ShadowLog.clear()
        StoreAgePlugin.askUserAge(activity, resultId)
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper each
        // time. It returns at the first UnityPlayer line, because the answer need not arrive on
        // the calling thread.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag("UnityPlayer").firstOrNull()?.let { return JSONObject(it.msg.removePrefix(prefix)) }
            Thread.sleep(50)
        }
        throw AssertionError("nothing was sent to Unity")
    }

    @Test
    fun googleInstaller_sendsTheAgeSignalsOfGooglesFakeManager() {
        val json = askUserAge("com.android.vending", 1)

        assertEquals("Verified", json.getString("Status"))
        assertEquals("GooglePlayStore", json.getString("VerificationMethod"))
        assertEquals(18, json.getInt("AgeLower"))
        // An adult result has a lower bound of 18 and no AgeUpper key at all.
        assertFalse(json.has("AgeUpper"))
        assertEquals(0, json.getInt("ErrorCode"))
        // RawResponse is itself a JSON string, holding the store's response.
        assertEquals(0, JSONObject(json.getString("RawResponse")).getInt("userStatus"))
    }

    @Test
    fun unknownInstaller_sendsNotRetryableError() {
        val json = askUserAge(null, 1)

        assertEquals("GenericError", json.getString("Status"))
        assertEquals(-9, json.getInt("ErrorCode"))
        assertEquals(-1, json.getInt("AgeLower"))
        assertFalse(json.getBoolean("Retryable"))
    }

    @Test
    fun googleErrors_keepTheStatusCode_andOnlySomeAreRetryable() {
        // getAgeInfo blocks, so it must run off the main thread, as StoreAgePlugin runs it.
        val results = arrayOfNulls<AgeResult>(3)
        // getAgeInfo is called three times, in order, on one worker thread, and join() waits for
        // all three before the results are read. The ids give three different outcomes,
        // destructured in that same order.
        Thread { listOf(3, 5, 6).forEachIndexed { i, id -> results[i] = GoogleAgeRequester().getAgeInfo(activity, id) } }
            .apply { start(); join() }
        val (unknownUser, retryable, final) = results.map { it!! }

        assertEquals(-1, unknownUser.ErrorCode)
        // Even an error result keeps the store's userStatus in RawResponse.
        assertEquals(4, JSONObject(unknownUser.RawResponse).getInt("userStatus"))
        assertEquals(-7, retryable.ErrorCode)
        assertTrue(retryable.Retryable)
        // -100 is the final case: it is not retryable and maps to GenericError.
        assertEquals(-100, final.ErrorCode)
        assertFalse(final.Retryable)
        assertEquals(AgeSignalStatus.GenericError, final.Status)
    }

    /**
     * Answers any query with one SUCCESS row for a supervised user aged 13 to 17, with no approval
     * date.
     */
    class AmazonTestStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("responseStatus", "userStatus", "ageLower", "ageUpper", "userId", "mostRecentApprovalDate"))
                .apply { addRow(arrayOf("SUCCESS", "SUPERVISED", 13, 17, "u1", null)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun amazonInstaller_mapsTheStoreRow_andAnAbsentStoreGivesMinus100() {
        // Before the provider is registered, the Amazon path finds no store and sends ErrorCode
        // -100.
        assertEquals(-100, askUserAge("com.amazon.venezia", 0).getInt("ErrorCode"))

        // The provider is registered under the authority the Amazon requester queries, so the next
        // request reads its row.
        Robolectric.setupContentProvider(AmazonTestStore::class.java, "amzn_test_appstore")
        val json = askUserAge("com.amazon.venezia", 2)

        // SUPERVISED becomes Supervised, and the row's bounds are passed through unchanged.
        assertEquals("Supervised", json.getString("Status"))
        assertEquals("AmazonStore", json.getString("VerificationMethod"))
        assertEquals(13, json.getInt("AgeLower"))
        assertEquals(17, json.getInt("AgeUpper"))
    }
}
