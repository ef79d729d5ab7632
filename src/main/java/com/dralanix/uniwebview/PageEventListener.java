/*
 * Callback interface for page load completion, progress updates and load errors, each given the
 * WebView and URL.
 */
package com.dralanix.uniwebview;

import android.webkit.WebView;

public interface PageEventListener {

    void onPageFinished(WebView view, String url);

    void onPageProgress(WebView view, String url, int progress);

    void onPageError(WebView view, String url, int errorCode, String errorMessage);
}
