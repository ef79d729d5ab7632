/*
 * Builds a DialogPresenter on Unity's current activity with the title, the message (null becomes
 * empty) and a new DialogCallback.
 */
package com.dralanix.uniwebview

import com.unity3d.player.UnityPlayer

internal class ShowDialog(
    private val message: String?,
    private val title: String?
): Function0<Unit> {
    override fun invoke() {
        DialogPresenter(UnityPlayer.currentActivity, title, message ?: "", DialogCallback())
    }
}
