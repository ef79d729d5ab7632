package com.miletro.gta.age_gate;

import android.content.Context;

/**
 * Store-specific age lookup, called off the UI thread.
 */
public interface IAgeRequester {

    /**
     * Blocks until a result is ready or the timeout passes.
     */
    AgeResult getAgeInfo(Context context, int timeoutSeconds);
}
