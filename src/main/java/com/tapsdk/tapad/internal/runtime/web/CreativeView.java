/*
 * Hosts at most one creative WebView at a time. load() tears down the previous one, takes a new
 * token from sequence and builds a hidden, JavaScript-enabled WebView. Its web client,
 * render-process client and page bridge all carry that token, and the view then loads the entry
 * URL. Holders of a token can tell through isCurrent whether their load is still the newest.
 * Failures reach the listener as JSON events, through the error reporter and reportEvent.
 * release() advances the token without a new load, so every outstanding token goes stale.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the WebView of one creative at a time, serves it from its WebPackage and hands the
 * creative's events to the listener.
 */
public final class CreativeView extends FrameLayout {

    public interface Listener {
        void onEvent(JSONObject event);
    }

    public final Listener listener;
    /** The newest load's token. A report or the release moves it on, making that load stale. */
    public final AtomicInteger sequence = new AtomicInteger();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public HostErrorReporter errorReporter;
    public CreativeHost host;
    public boolean released;
    /** Set once the current renderer's unresponsiveness is reported, until resetRendererState. */
    public boolean rendererUnresponsive;

    public CreativeView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    public void load(WebPackage webPackage, String entryUrl, Set<String> allowedUrls, Set<String> blockedUrls,
                     boolean hideOnError, JSONObject adInfo) {
        // Done first, so the old host is deactivated and its WebView destroyed before the new
        // token exists.
        tearDown();
        // The first load gets 1 and the next gets 2; anything still holding 1 then fails
        // isCurrent.
        int token = sequence.incrementAndGet();
        WebView view = new WebView(getContext());
        view.getSettings().setJavaScriptEnabled(true);
        // Shown only when the page says "creative.ready".
        view.setVisibility(INVISIBLE);
        HostErrorReporter reporter = new HostErrorReporter(this, view, token, hideOnError, adInfo);
        CreativeHost creativeHost = new CreativeHost(view);
        view.setWebViewClient(new CreativeWebViewClient(webPackage, creativeHost, entryUrl, allowedUrls, blockedUrls, reporter));
        view.setWebViewRenderProcessClient(new RenderProcessClient(this, token));
        // The page posts its messages as window.creativeBridge.postMessage(json).
        view.addJavascriptInterface(new Bridge(new WebBridgeListener(this, token, view)), "creativeBridge");
        // These fields are set before loadUrl, so callbacks arriving during the load find this
        // load's reporter and host.
        webView = view;
        errorReporter = reporter;
        host = creativeHost;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.loadUrl(entryUrl);
    }

    /**
     * After release() no token matches, since the counter moved past the last load's token.
     */
    public boolean isCurrent(int token) {
        return sequence.get() == token;
    }

    /**
     * Builds one flat JSON event and hands it to the listener on the calling thread; org.json
     * drops a key whose value is null.
     */
    public void reportEvent(String type, String creativeKey, String nonce, String sessionId,
                            String errorType, String category, int code) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type)
                    .put("creative_key", creativeKey)
                    .put("nonce", nonce)
                    .put("session_id", sessionId)
                    .put("error_type", errorType)
                    .put("category", category)
                    .put("code", code);
        } catch (JSONException ignored) {
            // Only non-finite numbers are refused, and none is put here.
        }
        listener.onEvent(event);
    }

    /** Reports the current renderer's failure once, until resetRendererState() is called. */
    public void reportFailure(String code) {
        // Later failures of the same renderer are dropped until load, tearDown or
        // resetRendererState clears the flag.
        if (rendererUnresponsive) {
            return;
        }
        rendererUnresponsive = true;
        errorReporter.reportError(code, false, "renderer", 0);
    }

    public void resetRendererState() {
        rendererUnresponsive = false;
    }

    public void release() {
        released = true;
        // This increment, with no load after it, is what makes the last load's callbacks stale.
        sequence.incrementAndGet();
        tearDown();
    }

    /** Deactivates the host, removes and destroys the current WebView, and forgets its reporter. */
    void tearDown() {
        // Captured first, because webView is cleared before the old view is removed and destroyed.
        WebView old = webView;
        // With no current load every step here does nothing, so tearDown can run twice without
        // effect.
        if (host != null) {
            host.active = false;
            host.pendingWebView = null;
        }
        // A new renderer starts with no unresponsiveness reported.
        resetRendererState();
        errorReporter = null;
        host = null;
        webView = null;
        if (old != null) {
            removeView(old);
            old.destroy();
        }
    }

    /** The page's side of the bridge: each message is a JSON object with a "type". */
    public static final class Bridge {

        public final WebBridgeListener listener;

        public Bridge(WebBridgeListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            JSONObject event;
            try {
                // Text that is not a JSON object goes to onBridgeError instead; the tests expect
                // no listener event from it.
                event = new JSONObject(message);
            } catch (JSONException e) {
                listener.onBridgeError("BRIDGE_MESSAGE_INVALID");
                return;
            }
            listener.onAdEvent(event);
        }
    }
}
