package com.miletro.android.ironsource;

public final class R {
    private R() {
    }
}
