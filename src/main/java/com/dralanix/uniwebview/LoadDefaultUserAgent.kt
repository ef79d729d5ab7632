package com.dralanix.uniwebview

import android.webkit.WebSettings
import com.unity3d.player.UnityPlayer

/**
 * Command that asks the platform for its default user agent using the current activity.
 */
internal object LoadDefaultUserAgent: Function0<Unit> {
    override fun invoke() {
        // The default user agent is only queried here; the value is not kept.
        WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity)
    }
}
