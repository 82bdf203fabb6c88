/*
 * Checked exception that carries a code string alongside its message.
 */
package com.tapsdk.tapad.internal.runtime.web;

public final class WebCreativeException extends Exception {

    public final String code;

    public WebCreativeException(String logCode, String message) {
        super(message);
        this.code = logCode;
    }
}
