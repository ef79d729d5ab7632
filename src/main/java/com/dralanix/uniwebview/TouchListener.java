/*
 * Callback for touch events, split into an intercept check and handling, each returning a boolean.
 */
package com.dralanix.uniwebview;

import android.view.MotionEvent;

public interface TouchListener {

    boolean onInterceptTouch(MotionEvent event);

    boolean onTouch(MotionEvent event);
}
