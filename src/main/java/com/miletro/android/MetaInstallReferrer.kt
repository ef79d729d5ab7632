/*
 * Finds an installed install-referrer content provider, queries it for the row keyed by the given
 * app ID, and turns three columns of that row into a MetaInstallAttributes. getInstallAttributes
 * checks its inputs, builds the URI with getMetaProviderUri, queries with a fixed projection, and
 * then reads the first row through three per-column helpers. Any failure returns null: bad
 * parameters, no provider installed, no row, or an exception. The cursor is closed in finally on
 * every path. A column missing from the result does not fail the lookup; it becomes an empty
 * string or zero.
 */
package com.miletro.android

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Log

object MetaInstallReferrer {
        private const val TAG = "MetaInstallReferrer"

        private const val COLUMN_INSTALL_REFERRER = "install_referrer"
        private const val COLUMN_TIMESTAMP = "actual_timestamp"
        private const val COLUMN_IS_CT = "is_ct"


        /**
         * Retrieves install attributes for a Meta APP ID from Meta's InstallReferrerProvider
         *
         * @param context Application Context.
         * @param fbAppId Meta APP ID.
         * @return MetaInstallAttributes Model containing fields that are valid if the attribution was found, otherwise null.
         */
        @JvmStatic
        fun getInstallAttributes(context: Context?, fbAppId: String?): MetaInstallAttributes? {
            // Declared outside try so that the finally block can close it whichever branch
            // returns.
            var cursor: Cursor? = null
            try {
                // An empty app ID is rejected too, because it would leave the URI with no path
                // segment after the authority.
                if (context == null || fbAppId == null || fbAppId.isEmpty()) {
                    Log.w(
                        TAG, "Invalid params. Context is null ${
                            if (context == null) {
                                "true"
                            } else {
                                "false"
                            }
                        }. fbAppId is : $fbAppId "
                    )
                    return null
                }
                // Null means neither provider is installed; this return is silent, with no log
                // entry.
                val providerUri = getMetaProviderUri(context.packageManager, fbAppId)
                if (providerUri == null) {
                    return null
                }
                // Order here is free, since each helper looks its column up by name rather than by
                // position.
                val projection = arrayOf(
                    COLUMN_INSTALL_REFERRER,
                    COLUMN_IS_CT,
                    COLUMN_TIMESTAMP
                )
                val contentResolver = context.contentResolver
                cursor = contentResolver.query(providerUri, projection, null, null, null)
                // moveToFirst returns false on an empty result; only the first row is read, and
                // any further rows are ignored.
                if (cursor == null || !cursor.moveToFirst()) {
                    return null
                }
                val rawReferrer = getInstallReferrer(cursor)
                val timestamp = getTimeStamp(cursor)
                val clickThrough = getClickThrough(cursor)
                // Arguments follow the data class order (timestamp, referrer, click-through), not
                // the order of the reads above.
                return MetaInstallAttributes(timestamp, rawReferrer, clickThrough)
            } catch (e: Exception) {
                // Any exception from resolving, querying or reading is logged here and falls
                // through to the null return below.
                Log.e(TAG, "Exception while getting install attributes.", e)
            } finally {
                // Runs after the returns inside try as well, so the cursor never outlives this
                // call.
                cursor?.close()
            }
            return null
        }

        /**
         * The first authority is checked first and wins when both providers are installed; the app
         * ID becomes the last path segment, so an ID of 123 gives the base URI followed by 123.
         */
        private fun getMetaProviderUri(packageManager: PackageManager, fbAppId: String?): Uri? {
            var uriString: String? = null
            val providerInfoFB = packageManager.resolveContentProvider(
                "com.facebook.katana.provider.InstallReferrerProvider",
                0
            )
            if (providerInfoFB != null) {
                uriString = "content://com.facebook.katana.provider.InstallReferrerProvider/"
            } else {
                val providerInfoIG = packageManager.resolveContentProvider(
                    "com.instagram.contentprovider.InstallReferrerProvider",
                    0
                )
                if (providerInfoIG != null) {
                    uriString = "content://com.instagram.contentprovider.InstallReferrerProvider/"
                }
            }
            return if (uriString != null) Uri.parse(uriString + fbAppId) else null
        }


        /**
         * getColumnIndex returns -1 when the column is absent, which maps to an empty string.
         */
        private fun getInstallReferrer(cursor: Cursor): String {
            val columnIndex = cursor.getColumnIndex(COLUMN_INSTALL_REFERRER)
            return if (columnIndex >= 0) cursor.getString(columnIndex) else ""
        }

        /**
         * An absent column yields 0 rather than an exception.
         */
        private fun getTimeStamp(cursor: Cursor): Long {
            val columnIndex = cursor.getColumnIndex(COLUMN_TIMESTAMP)
            return if (columnIndex >= 0) cursor.getLong(columnIndex) else 0
        }

        /**
         * Reads the click-through flag as an integer; an absent column yields 0.
         */
        private fun getClickThrough(cursor: Cursor): Int {
            val columnIndex = cursor.getColumnIndex(COLUMN_IS_CT)
            return if (columnIndex >= 0) cursor.getInt(columnIndex) else 0
        }

}
