package com.miletro.android.facebooklogin;

public final class R {
    private R() {
    }
}
