/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

import java.util.HashMap;
import java.util.Map;

/** Embedded data sent along with a survey: strings, numbers and date-times, by name. */
public class Properties {
    private final Map<String, Object> values = new HashMap<>();

    public synchronized void setString(String key, String value) {
        values.put(key, value);
    }

    public synchronized void setNumber(String key, double value) {
        values.put(key, value);
    }

    /** Stores the current time, in milliseconds since the epoch. */
    public synchronized void setDateTime(String key) {
        values.put(key, System.currentTimeMillis());
    }
}
