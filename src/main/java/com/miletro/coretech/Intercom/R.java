package com.miletro.coretech.Intercom;

public final class R {
    private R() {
    }
}
