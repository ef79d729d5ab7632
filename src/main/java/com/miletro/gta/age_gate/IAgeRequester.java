package com.miletro.gta.age_gate;

import android.content.Context;

/**
 * Store-specific age lookup, called off the UI thread.
 */
public interface IAgeRequester {

    /**
     * Blocks until a result is ready. A resultId of 0 asks the live store; any other value asks
     * the store's test setup for that canned result.
     */
    AgeResult getAgeInfo(Context context, int resultId);
}
