/*
 * Carries an install failure's message together with a separate code string, fixed at construction
 * and read through getCode.
 */
package com.quasaren.store.platform;

/**
 * An install failure carrying a stable, machine-readable code next to its message.
 */
public final class InstallException extends Exception {
    private final String code;

    public InstallException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
