/*
 * Operations a web view exposes: back and forward availability, running a script and reloading.
 */
package com.dralanix.uniwebview;

public interface WebViewCallback {

    boolean canGoBack();

    boolean canGoForward();

    void runScript(String script);

    void reload();
}
