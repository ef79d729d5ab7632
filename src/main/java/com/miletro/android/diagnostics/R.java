package com.miletro.android.diagnostics;

public final class R {
    private R() {
    }
}
