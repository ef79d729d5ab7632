package com.miletro.android.MadKitNewRelicAnrtools;

public final class R {
    private R() {
    }
}
