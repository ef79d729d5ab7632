package com.miletro.android.googleaccount;

public final class R {
    private R() {
    }
}
