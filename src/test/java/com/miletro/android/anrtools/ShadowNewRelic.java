/*
 * Robolectric shadow that replaces two static recording calls of the New Relic agent. Each call
 * copies the given attributes into a new map, adds the event type or the exception, and appends
 * the map to a static list. The lists live for the whole JVM, so tests clear them before use. The
 * methods are synchronized on the class because the reporter can record from its watchdog thread.
 */
package com.miletro.android.anrtools;

import com.newrelic.agent.android.NewRelic;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps what the code hands to the New Relic agent, which does not run in tests. */
@Implements(NewRelic.class)
public class ShadowNewRelic {
    public static final List<Map<String, Object>> customEvents = new ArrayList<>();
    public static final List<Map<String, Object>> handledExceptions = new ArrayList<>();

    @Implementation
    protected static synchronized boolean recordCustomEvent(String eventType, Map<String, Object> attributes) {
        // The attributes are copied, so changes the caller makes to its map later do not alter the
        // captured event.
        Map<String, Object> event = new HashMap<>(attributes);
        event.put("eventType", eventType);
        customEvents.add(event);
        return true;
    }

    @Implementation
    protected static synchronized boolean recordHandledException(Exception exception, Map<String, Object> attributes) {
        Map<String, Object> event = new HashMap<>(attributes);
        event.put("exception", exception);
        handledExceptions.add(event);
        return true;
    }
}
