/*
 * Supplies an Android Context, falling back to the Unity player's current activity's application
 * context when none was set.
 */
package com.miletro.android

import android.content.Context
import com.unity3d.player.UnityPlayer

class ContextProvider {
    private var _context: Context? = null

    var context: Context
        get() {
            // The fallback is cached after first use, so later activity changes do not replace it.
            if (_context == null) {
                _context = UnityPlayer.currentActivity.applicationContext
            }
            return _context!!
        }
        set(value) {
            _context = value
        }
}
