/*
 * Screen edges paired with fixed integer codes, from NONE as 0 to RIGHT as 4.
 */
package com.dralanix.uniwebview;

public enum ScreenEdge {

    NONE(0), TOP(1), LEFT(2), BOTTOM(3), RIGHT(4);

    public final int value;

    ScreenEdge(int value) {
        this.value = value;
    }
}
