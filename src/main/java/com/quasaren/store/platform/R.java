package com.quasaren.store.platform;

public final class R {
    private R() {
    }
}
