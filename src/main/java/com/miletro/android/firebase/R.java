package com.miletro.android.firebase;

public final class R {
    private R() {
    }
}
