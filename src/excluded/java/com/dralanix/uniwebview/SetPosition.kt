/*
 * Moves the host's frame to the given integer coordinates, converted to floats for its x and y.
 */
package com.dralanix.uniwebview

internal class SetPosition(
    private val positionX: Int,
    private val positionY: Int
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.frame.apply()  {
            x = positionX.toFloat()
            y = positionY.toFloat()
        }
    }
}
