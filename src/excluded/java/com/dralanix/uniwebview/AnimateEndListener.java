/*
 * Animation listener for a move or resize animation. When the animation ends, it clears the host's
 * current animation and applies the target frame it was given at construction. It then reports
 * AnimateToFinished with the caller's callback name through the host's event sender. The start and
 * repeat callbacks do nothing.
 */
package com.dralanix.uniwebview;

import android.view.animation.Animation;

public final class AnimateEndListener implements Animation.AnimationListener {

    public final UniWebViewHost webView;

    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public final String callbackName;

    public AnimateEndListener(UniWebViewHost webView, int x, int y, int width, int height, String callbackName) {
        this.webView = webView;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.callbackName = callbackName;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        webView.currentAnimation = null;
        // Applies the stored target frame so the view ends at the requested position and size.
        webView.setFrame(x, y, width, height);
        webView.eventSender.sendEvent(webView.identity.getName(), EventType.AnimateToFinished, callbackName);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
