/*
 * Reports WebView errors for one CreativeView, bound to the WebView and sequence token it was made
 * with. A reporter whose WebView is no longer the owner's is ignored. The compareAndSet on
 * owner.sequence lets only one report succeed per token, so later errors for the same load are
 * dropped.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

public final class HostErrorReporter {

    public final CreativeView owner;
    public final WebView webView;
    public final int token;
    public final boolean hideOnError;
    public final JSONObject adInfo;

    public HostErrorReporter(CreativeView creativeView, WebView webView, int token, boolean hideOnError, JSONObject adInfo) {
        this.owner = creativeView;
        this.webView = webView;
        this.token = token;
        this.hideOnError = hideOnError;
        this.adInfo = adInfo;
    }

    public void reportError(String errorType, boolean fatal, String category, int code) {
        if (webView != owner.webView) {
            return;
        }
        if (fatal) {
            // Teardown runs before the sequence check, so a fatal error tears down even if an
            // earlier error already used the token.
            owner.tearDown();
        }
        if (!owner.sequence.compareAndSet(token, token + 1) || owner.released) {
            return;
        }
        if (hideOnError && !fatal) {
            webView.setVisibility(View.INVISIBLE);
        }
        owner.reportEvent("creative.host_error", adInfo.optString("creative_key"), adInfo.optString("nonce"), adInfo.optString("session_id"), errorType, category, code);
    }
}
