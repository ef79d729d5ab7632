/*
 * Provides one shared instance holding a map of web view hosts keyed by string, plus a static,
 * empty Lock object that callers can synchronize on.
 */
package com.dralanix.uniwebview;

import java.util.HashMap;

public final class UniWebViewManager {

    public static final class Lock {
    }

    public static final Lock lock = new Lock();

    public static final UniWebViewManager instance = new UniWebViewManager();

    public final HashMap<String, UniWebViewHost> webViews;

    public UniWebViewManager() {
        this.webViews = new HashMap<>();
    }
}
