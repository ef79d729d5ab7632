/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

/** Whether one initialisation passed, and why not. */
public class InitializationResult {
    private final boolean passed;
    private final String message;

    InitializationResult(boolean passed, String message) {
        this.passed = passed;
        this.message = message;
    }

    public boolean passed() {
        return passed;
    }

    public String getMessage() {
        return message;
    }
}
