/*
 * Forwards renderer responsiveness callbacks to the owning CreativeView, ignoring them once the
 * owner shows another WebView or the token is not current. Recovery resets the owner's renderer
 * state, and an unresponsive renderer is reported as WEB_CREATIVE_RENDERER_UNRESPONSIVE.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

public final class RenderProcessClient extends WebViewRenderProcessClient {

    public final CreativeView owner;
    public final int token;

    public RenderProcessClient(CreativeView creativeView, int token) {
        this.owner = creativeView;
        this.token = token;
    }

    @Override
    public void onRenderProcessResponsive(WebView webView, WebViewRenderProcess webViewRenderProcess) {
        if (webView != owner.webView || !owner.isCurrent(token)) {
            return;
        }
        owner.resetRendererState();
    }

    @Override
    public void onRenderProcessUnresponsive(WebView webView, WebViewRenderProcess webViewRenderProcess) {
        if (webView != owner.webView || !owner.isCurrent(token)) {
            return;
        }
        owner.reportFailure("WEB_CREATIVE_RENDERER_UNRESPONSIVE");
    }
}
