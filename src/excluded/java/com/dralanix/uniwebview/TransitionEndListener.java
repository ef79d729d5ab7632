/*
 * Animation listener for show and hide transitions. When the animation ends, it clears the host's
 * current animation and passes the target visibility and callback name to the host's
 * finishTransition. The start and repeat callbacks are empty.
 */
package com.dralanix.uniwebview;

import android.view.animation.Animation;

public final class TransitionEndListener implements Animation.AnimationListener {

    public final UniWebViewHost webView;

    public final boolean visible;

    public final String callbackName;

    public TransitionEndListener(UniWebViewHost webView, boolean visible, String callbackName) {
        this.webView = webView;
        this.visible = visible;
        this.callbackName = callbackName;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        webView.currentAnimation = null;
        webView.finishTransition(visible, callbackName);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
