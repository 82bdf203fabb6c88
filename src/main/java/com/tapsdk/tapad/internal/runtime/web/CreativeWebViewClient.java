/*
 * Serves a web creative from an in-memory WebPackage inside a WebView and reports its load
 * failures. Navigation is kept to https URLs whose host matches the entry URL's host.
 * shouldInterceptRequest answers those URLs from webPackage.files with 200, 206, 404 or 416
 * responses, lets data:, blob: and allow-listed URLs go to the network, and answers everything
 * else with 403. Main-frame, TLS, Safe Browsing and renderer failures go to
 * HostErrorReporter.reportError. Failures of allow-listed sub-resources go through
 * reportExternalResource, which keeps one report per error category in reportedResources. Once
 * pageFinished is set, any later page start counts as the document being replaced.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CreativeWebViewClient extends WebViewClient {

    public final WebPackage webPackage;
    /**
     * Host part of the entry URL. If the entry URL has no host this is null, and isAllowedHost
     * then rejects every URI.
     */
    public final String allowedHost;
    /**
     * URLs that may load from the network, either by exact match or as a directory prefix in
     * isAllowedUrl; an exact match in blockedUrls overrides them.
     */
    public final Set<String> allowedUrls;
    public final Set<String> blockedUrls;
    public final HostErrorReporter errorReporter;
    public final CreativeHost host;
    /**
     * Categories ("webview", "http", "ssl") already reported by reportExternalResource. add
     * returns false for a repeat, so each category is reported at most once per client.
     */
    public final HashSet<String> reportedResources = new HashSet<>();
    /**
     * Set by onPageFinished for an allowed-host URL and never cleared here, so every later
     * onPageStarted is treated as the document being replaced.
     */
    public boolean pageFinished;

    public CreativeWebViewClient(WebPackage webPackage, CreativeHost creativeHost, String entryUrl,
                                 Set<String> allowedUrls, Set<String> blockedUrls, HostErrorReporter hostErrorReporter) {
        this.webPackage = webPackage;
        this.errorReporter = hostErrorReporter;
        this.host = creativeHost;
        this.allowedHost = Uri.parse(entryUrl).getHost();
        this.allowedUrls = allowedUrls;
        this.blockedUrls = blockedUrls;
    }

    // Reports a warning once per error category for an external resource that failed to load.
    public void reportExternalResource(Uri uri, String subType, int errorCode) {
        if (errorReporter == null || host == null || !host.isActive() || uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isAllowedUrl(uri.toString()) || !reportedResources.add(subType)) {
            return;
        }
        HostErrorReporter reporter = errorReporter;
        CreativeView owner = reporter.owner;
        // Drops the event if the owner has moved to another WebView or the reporter's token is no
        // longer current; the category stays recorded in reportedResources either way.
        if (reporter.webView == owner.webView && owner.isCurrent(reporter.token)) {
            owner.reportEvent("creative.host_warning", reporter.adInfo.optString("creative_key"), reporter.adInfo.optString("nonce"),
                    reporter.adInfo.optString("session_id"), "WEB_CREATIVE_EXTERNAL_RESOURCE_ERROR", subType, errorCode);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        try {
            // Finish events for URLs outside the allowed host are ignored. Any exception, whether
            // from Uri.parse on a null url or from host.onPageFinished, is swallowed by the catch.
            if (host == null || !isAllowedHost(Uri.parse(url))) {
                return;
            }
            pageFinished = true;
            host.onPageFinished();
        } catch (Throwable unused) {
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // A page start after a finished load means the creative document is being navigated away;
        // it is reported as a non-fatal error with category "navigation" and code 0.
        if (pageFinished && host != null && host.isActive() && errorReporter != null) {
            errorReporter.reportError("WEB_CREATIVE_DOCUMENT_REPLACED", false, "navigation", 0);
        }
    }

    /**
     * This deprecated overload does nothing; errors are handled by the request-based overload
     * below.
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Sub-frame failures go to reportExternalResource even when errorReporter is null;
        // main-frame failures with no reporter are dropped.
        if (errorReporter == null || !webResourceRequest.isForMainFrame()) {
            if (webResourceRequest.isForMainFrame()) {
                return;
            }
            reportExternalResource(webResourceRequest.getUrl(), "webview", webResourceError.getErrorCode());
            return;
        }
        Uri url = webResourceRequest.getUrl();
        // By Java precedence this reports when the host is active, or whenever the failing URL is
        // on the allowed host, even if host is null or inactive.
        if (host != null && host.isActive() || isAllowedHost(url)) {
            errorReporter.reportError("WEB_CREATIVE_MAIN_FRAME_ERROR", false, "webview", webResourceError.getErrorCode());
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Same routing as onReceivedError, with the HTTP status code passed as the error code.
        if (errorReporter == null || !webResourceRequest.isForMainFrame()) {
            if (webResourceRequest.isForMainFrame()) {
                return;
            }
            reportExternalResource(webResourceRequest.getUrl(), "http", webResourceResponse.getStatusCode());
            return;
        }
        Uri url = webResourceRequest.getUrl();
        if (host != null && host.isActive() || isAllowedHost(url)) {
            errorReporter.reportError("WEB_CREATIVE_MAIN_FRAME_HTTP_ERROR", false, "http", webResourceResponse.getStatusCode());
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // The request is cancelled first, so a load never proceeds past a certificate error,
        // whatever is reported afterwards.
        sslErrorHandler.cancel();
        // A TLS error on the WebView's current URL on the allowed host is a host error. Any other
        // URL, such as a sub-resource, goes to reportExternalResource, which reports only
        // allow-listed https URLs.
        if (errorReporter != null && host != null && host.isActive() && sslError != null && sslError.getUrl() != null && isAllowedHost(Uri.parse(sslError.getUrl())) && sslError.getUrl().equals(webView.getUrl())) {
            errorReporter.reportError("WEB_CREATIVE_TLS_ERROR", false, "ssl", sslError.getPrimaryError());
        } else if (sslError != null && sslError.getUrl() != null) {
            reportExternalResource(Uri.parse(sslError.getUrl()), "ssl", sslError.getPrimaryError());
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        if (errorReporter == null) {
            return false;
        }
        // Renderer loss is fatal, so reportError tears the owner down. Returning true tells
        // WebView the loss was handled and the app process must not be killed. With no reporter,
        // false is returned and the default handling applies.
        errorReporter.reportError("WEB_CREATIVE_RENDERER_GONE", true, renderProcessGoneDetail.didCrash() ? "crashed" : "reclaimed", 0);
        return true;
    }

    @Override
    public void onSafeBrowsingHit(WebView webView, WebResourceRequest webResourceRequest, int threatType, SafeBrowsingResponse safeBrowsingResponse) {
        // Without an active host the default Safe Browsing handling applies.
        if (host == null || !host.isActive()) {
            super.onSafeBrowsingHit(webView, webResourceRequest, threatType, safeBrowsingResponse);
            return;
        }
        // backToSafety(false) navigates away from the unsafe resource without sending a report to
        // Safe Browsing.
        safeBrowsingResponse.backToSafety(false);
        if (errorReporter != null) {
            errorReporter.reportError("WEB_CREATIVE_UNSAFE_RESOURCE", false, "safe_browsing", threatType);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning true cancels the navigation, so only https URLs on the entry host load in this
        // WebView; a null request is blocked.
        return webResourceRequest == null || !isAllowedHost(webResourceRequest.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        try {
            // Any exception, such as from a null url, also blocks the navigation.
            return !isAllowedHost(Uri.parse(url));
        } catch (Throwable unused) {
            return true;
        }
    }

    public boolean isAllowedHost(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && allowedHost != null && allowedHost.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Only GET requests are served; other methods, or a request with no URL, get an empty 403.
        if (webResourceRequest == null || webResourceRequest.getUrl() == null || !"GET".equalsIgnoreCase(webResourceRequest.getMethod())) {
            return forbiddenResponse();
        }
        Uri url = webResourceRequest.getUrl();
        // A main-frame request for a path missing from the package gets an empty 404 and a
        // main-frame HTTP error. The report is posted to the WebView because
        // shouldInterceptRequest runs off the UI thread.
        if (webResourceRequest.isForMainFrame() && errorReporter != null && host != null && host.isActive() && isAllowedHost(url) && !webPackage.files.containsKey(WebPackage.normalizePath(url.getPath()))) {
            webView.post(new Runnable() {
                @Override
                public final void run() {
                    errorReporter.reportError("WEB_CREATIVE_MAIN_FRAME_HTTP_ERROR", false, "http", 404);
                }
            });
            return new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
        // Sub-resources, and main-frame requests while the host is inactive, are resolved by
        // serveBundleResource.
        return serveBundleResource(url, webResourceRequest.getRequestHeaders());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        try {
            // This overload has no request headers and no method, so Range is never honored here
            // and any method is served.
            return serveBundleResource(Uri.parse(url), Collections.emptyMap());
        } catch (Throwable unused) {
            return forbiddenResponse();
        }
    }

    /**
     * Chooses between the network (a null return), 403, 416, 206 and 200. data: and blob: pass
     * first, then the allow list. The allow list is checked before the host, so a listed URL goes
     * to the network even when it is on the allowed host. Only after both does the allowed host
     * get served from the package.
     */
    public WebResourceResponse serveBundleResource(Uri uri, Map<String, String> requestHeaders) {
        if (uri == null) {
            return forbiddenResponse();
        }
        String scheme = uri.getScheme();
        if ("data".equalsIgnoreCase(scheme) || "blob".equalsIgnoreCase(scheme)) {
            return null;
        }
        if (isAllowedUrl(uri.toString())) {
            return null;
        }
        if (!isAllowedHost(uri)) {
            return forbiddenResponse();
        }
        // Uses the same normalization as the package keys, e.g. "/css/../app.js" becomes "app.js".
        String normalizePath = WebPackage.normalizePath(uri.getPath());
        byte[] data = webPackage.files.get(normalizePath);
        if (data == null) {
            return forbiddenResponse();
        }
        String contentType = getContentType(normalizePath);
        // A charset is set only for text, JavaScript and JSON types; binary types pass null.
        String encoding = contentType.startsWith("text/") || contentType.contains("javascript") || contentType.contains("json") ? "UTF-8" : null;
        String rangeHeader = getRangeHeader(requestHeaders);
        // Only "bytes=" ranges are honored; any other unit gets the full 200 response.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            int[] range = parseRange(rangeHeader.substring(6), data.length);
            if (range == null) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Range", "bytes */" + data.length);
                return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
            }
            int start = range[0];
            int end = range[1];
            // end is inclusive, so range 0-99 on 1000 bytes gives length 100 and Content-Range
            // "bytes 0-99/1000".
            int length = (end - start) + 1;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Length", Integer.toString(length));
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            // The stream covers only the requested slice of the file's byte array.
            return new WebResourceResponse(contentType, encoding, 206, "Partial Content", headers, new ByteArrayInputStream(data, start, length));
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Length", Integer.toString(data.length));
        return new WebResourceResponse(contentType, encoding, 200, "OK", headers, new ByteArrayInputStream(data));
    }

    // False for blocked URLs. Else true for URLs listed exactly, or https URLs on a listed host and
    // port under the listed URL's directory.
    public boolean isAllowedUrl(String url) {
        if (blockedUrls.contains(url)) {
            return false;
        }
        if (allowedUrls.contains(url)) {
            return true;
        }
        // Each allowed entry is tried as a directory prefix; an entry that throws while being
        // checked is skipped.
        Iterator<String> it = allowedUrls.iterator();
        while (it.hasNext()) {
            try {
                Uri allowed = Uri.parse(it.next());
                Uri candidate = Uri.parse(url);
                if ("https".equalsIgnoreCase(candidate.getScheme()) && allowed.getHost() != null && candidate.getHost() != null && allowed.getHost().equalsIgnoreCase(candidate.getHost())) {
                    int allowedPort = allowed.getPort();
                    if (allowedPort < 0) {
                        allowedPort = 443;
                    }
                    int candidatePort = candidate.getPort();
                    if (candidatePort < 0) {
                        candidatePort = 443;
                    }
                    if (allowedPort != candidatePort) {
                        continue;
                    } else {
                        String directory = getDirectory(allowed.getPath());
                        if (candidate.getPath() != null && candidate.getPath().startsWith(directory)) {
                            return true;
                        }
                    }
                }
            } catch (Throwable unused) {
            }
        }
        return false;
    }

    /**
     * Returns the path up to and including its last slash, e.g. "/a/b.js" gives "/a/". A null or
     * slash-less path gives "/", which prefixes every path.
     */
    private static String getDirectory(String path) {
        int index;
        if (path == null) {
            index = -1;
        } else {
            index = path.lastIndexOf('/');
        }
        if (index < 0) {
            return "/";
        }
        return path.substring(0, index + 1);
    }

    /**
     * Matches the extension case-insensitively; an unknown extension gets
     * application/octet-stream.
     */
    private String getContentType(String normalizePath) {
        String lowerCase = normalizePath.toLowerCase(Locale.US);
        if (!lowerCase.endsWith(".html") && !lowerCase.endsWith(".htm")) {
            if (lowerCase.endsWith(".css")) {
                return "text/css";
            }
            if (lowerCase.endsWith(".js")) {
                return "application/javascript";
            }
            if (lowerCase.endsWith(".json")) {
                return "application/json";
            }
            if (lowerCase.endsWith(".svg")) {
                return "image/svg+xml";
            }
            if (lowerCase.endsWith(".png")) {
                return "image/png";
            }
            if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) {
                return "image/jpeg";
            }
            if (lowerCase.endsWith(".webp")) {
                return "image/webp";
            }
            if (lowerCase.endsWith(".gif")) {
                return "image/gif";
            }
            if (lowerCase.endsWith(".mp4")) {
                return "video/mp4";
            }
            if (lowerCase.endsWith(".webm")) {
                return "video/webm";
            }
            if (lowerCase.endsWith(".woff2")) {
                return "font/woff2";
            }
            return "application/octet-stream";
        }
        return "text/html";
    }

    /**
     * Returns the value of the first header named "Range" in any letter case, or null when it is
     * absent or headers is null.
     */
    private static String getRangeHeader(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Range".equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
            return null;
        }
        return null;
    }

    // Returns {start, end} of a single byte range, or null if it cannot be satisfied.
    private static int[] parseRange(String range, int size) {
        int dash;
        // A range with a comma (several ranges), an empty resource, or a value without '-' is
        // unsatisfiable.
        if (size > 0 && range != null && !range.contains(",") && (dash = range.indexOf('-')) >= 0) {
            try {
                String startText = range.substring(0, dash).trim();
                String endText = range.substring(dash + 1).trim();
                int end = size - 1;
                // Suffix form "-N" means the last N bytes, e.g. "-300" on 1000 bytes gives {700,
                // 999}; an N larger than the size starts at 0.
                if (startText.isEmpty()) {
                    int suffixLength = Integer.parseInt(endText);
                    if (suffixLength <= 0) {
                        return null;
                    }
                    return new int[]{Math.max(0, size - suffixLength), end};
                }
                int start = Integer.parseInt(startText);
                // Form "N-" runs to the last byte. An explicit end past the data is clamped, e.g.
                // "900-2000" on 1000 bytes gives {900, 999}.
                if (!endText.isEmpty()) {
                    end = Integer.parseInt(endText);
                }
                if (start < 0 || start >= size || end < start) {
                    return null;
                }
                return new int[]{start, Math.min(end, size - 1)};
            } catch (NumberFormatException unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Empty 403 returned for every refused request; no-store keeps it out of caches.
     */
    public static WebResourceResponse forbiddenResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }
}
