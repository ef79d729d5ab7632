/*
 * Holds the shared constants: the content URI and column queried for the attribution id, the query
 * token, and the preference key the id is stored under.
 */
package com.miletro.application

import android.net.Uri

class FBKeys {
    companion object {
        val ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider")
        const val FB_APP_ATTR = "fbAppAttribution"
        const val ATTRIBUTION_ID_COLUMN_NAME = "aid"
        const val TOKEN = 0
    }
}
