/*
 * Handles JavaScript-bridge messages for one WebView and token. A "creative.ready" event makes the
 * WebView visible. A BRIDGE_CONTROL_RATE_LIMITED error goes to the owner's current error reporter
 * with category "bridge". Other messages are ignored.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

public final class WebBridgeListener {

    public final CreativeView owner;
    public final int token;
    public final WebView webView;

    public WebBridgeListener(CreativeView creativeView, int token, WebView webView) {
        this.owner = creativeView;
        this.token = token;
        this.webView = webView;
    }

    public void onAdEvent(JSONObject message) {
        if (!"creative.ready".equals(message.optString("type")) || !owner.isCurrent(token)) {
            return;
        }
        // The work runs later on the owner's handler, so the token and WebView are checked again
        // inside the task.
        owner.handler.post(() -> {
            if (!owner.isCurrent(token) || webView != owner.webView) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
        });
    }

    public void onBridgeError(String errorType) {
        if (!"BRIDGE_CONTROL_RATE_LIMITED".equals(errorType)) {
            return;
        }
        owner.handler.post(() -> {
            if (!owner.isCurrent(token) || webView != owner.webView) {
                return;
            }
            HostErrorReporter reporter = owner.errorReporter;
            if (reporter != null) {
                reporter.reportError(errorType, false, "bridge", 0);
            }
        });
    }
}
