/*
 * Frame layout that lets an optional TouchListener steer touches, deciding whether events are
 * taken from the children and, once delivered here, whether this layout or its first child handles
 * them.
 */
package com.dralanix.uniwebview

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

internal class TouchInterceptLayout(
    context: Context,
    private val interceptor: TouchListener?
) : FrameLayout(context) {

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        interceptor ?: return super.onInterceptTouchEvent(event)
        // A true from onInterceptTouch takes the event from the children, and otherwise
        // FrameLayout's default interception decides.
        return if (interceptor.onInterceptTouch(event)) {
            true
        } else {
            super.onInterceptTouchEvent(event)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With no listener, or when onTouch returns false, the event goes to the first child, so
        // the layout needs at least one child.
        interceptor ?: return getChildAt(0).onTouchEvent(event)
        return if (interceptor.onTouch(event)) {
            super.onTouchEvent(event)
        } else {
            getChildAt(0).onTouchEvent(event)
        }
    }
}
