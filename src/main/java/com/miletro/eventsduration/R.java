package com.miletro.eventsduration;

public final class R {
    private R() {
    }
}
