package com.miletro.eventsduration.adapter;

public final class R {
    private R() {
    }
}
