/*
 * Mutable load state shared by a creative's WebView client and CreativeView. tearDown clears both
 * fields directly, while onPageFinished clears only the pending WebView.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.WebView;

/**
 * The load state of one creative's WebView. It stays active until its owner tears the WebView
 * down.
 */
public final class CreativeHost {

    public boolean active = true;
    /** The WebView whose page has not finished yet, or null once it has. */
    public WebView pendingWebView;

    public CreativeHost(WebView webView) {
        this.pendingWebView = webView;
    }

    public boolean isActive() {
        return active;
    }

    public void onPageFinished() {
        pendingWebView = null;
    }
}
