/*
 * Runs a content query through AsyncQueryHandler and passes the attribution id column of the first
 * row to a callback that it holds only weakly. When the callback is still alive, it gets the id,
 * or null when the cursor is missing, has no rows, or reading it throws. When the callback is
 * gone, the cursor is closed and nothing is reported.
 */
package com.miletro.application

import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.database.Cursor
import android.util.Log
import java.lang.ref.WeakReference

class FBAppAttributionAsyncHandler(
    completionHandler: GetFBAttributionIdCompletionHandler,
    contentResolver: ContentResolver?
) : AsyncQueryHandler(contentResolver) {
    private val completionHandler =
        WeakReference(completionHandler)

    override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
        // No callback left means nothing to report; the cursor is still closed.
        val strongReference = completionHandler.get() ?: run { cursor?.close(); return }
        try {
            // moveToFirst returns false on an empty cursor, which takes the null branch.
            if (cursor != null && cursor.moveToFirst()) {
                strongReference.handle(
                    cursor.getString(cursor.getColumnIndex(FBKeys.ATTRIBUTION_ID_COLUMN_NAME))
                )
            } else {
                strongReference.handle(null)
            }
        } catch (ex: Exception) {
            // android.util.Log is called directly, so this error is written whatever the Logger
            // setting.
            Log.e(TAG, "Unexpected exception in get FB Attribution Id QueryComplete: $ex")
            strongReference.handle(null)
        } finally {
            // Runs on every path once a callback is left.
            cursor?.close()
        }
    }

    companion object {
        private val TAG = FBAppAttributionAsyncHandler::class.java.name
    }
}
