package com.miletro.android.notifications;

public final class R {
    private R() {
    }
}
