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

/**
 * Serves a creative only from its in-memory package and keeps main-frame navigation on the entry
 * URL's host over https. URLs in the allowed set go to the network.
 */
public final class CreativeWebViewClient extends WebViewClient {

    public final WebPackage webPackage;
    public final String allowedHost;
    public final Set allowedUrls;
    public final Set blockedUrls;
    public final HostErrorReporter errorReporter;
    public final CreativeHost host;
    public final HashSet reportedResources = new HashSet();
    public boolean pageFinished;

    public CreativeWebViewClient(WebPackage webPackage, CreativeHost creativeHost, String entryUrl,
                                 Set allowedUrls, Set blockedUrls, HostErrorReporter hostErrorReporter) {
        this.webPackage = webPackage;
        this.errorReporter = hostErrorReporter;
        this.host = creativeHost;
        // Null when entryUrl has no host. isAllowedHost is then always false, so every navigation
        // is blocked.
        this.allowedHost = Uri.parse(entryUrl).getHost();
        this.allowedUrls = allowedUrls;
        this.blockedUrls = blockedUrls;
    }

    // Reports a warning once per error category for an external resource that failed to load.
    public void reportExternalResource(Uri uri, String subType, int errorCode) {
        // add() comes last, so a category is used up only when every other check passes. The set
        // never clears, so each of "webview", "http" and "ssl" warns at most once per client.
        if (errorReporter == null || host == null || !host.isActive() || uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isAllowedUrl(uri.toString()) || !reportedResources.add(subType)) {
            return;
        }
        HostErrorReporter reporter = errorReporter;
        CreativeView owner = reporter.owner;
        // Drops the warning if the owner has since swapped in another WebView or moved past this
        // reporter's token.
        if (reporter.webView == owner.webView && owner.isCurrent(reporter.token)) {
            owner.reportEvent("creative.host_warning", reporter.adInfo.optString("creative_key"), reporter.adInfo.optString("nonce"),
                    reporter.adInfo.optString("session_id"), "WEB_CREATIVE_EXTERNAL_RESOURCE_ERROR", subType, errorCode);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        try {
            // Only a page on the entry host counts as finished. Any throw is swallowed so the
            // callback never propagates it.
            if (host == null || !isAllowedHost(Uri.parse(str))) {
                return;
            }
            pageFinished = true;
            host.onPageFinished();
        } catch (Throwable unused) {
        }
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        // Any navigation that starts after the first finished page is reported as the document
        // being replaced.
        if (pageFinished && host != null && host.isActive() && errorReporter != null) {
            errorReporter.reportError("WEB_CREATIVE_DOCUMENT_REPLACED", false, "navigation", 0);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int i, String str, String str2) {
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Subresource failures go to reportExternalResource, which does nothing when errorReporter
        // is null. Main-frame failures with no reporter are dropped.
        if (errorReporter == null || !webResourceRequest.isForMainFrame()) {
            if (webResourceRequest.isForMainFrame()) {
                return;
            }
            reportExternalResource(webResourceRequest.getUrl(), "webview", webResourceError.getErrorCode());
            return;
        }
        Uri url = webResourceRequest.getUrl();
        // && binds tighter than ||, so this reports while the host is active, or on the entry host
        // even when it is not.
        if (host != null && host.isActive() || isAllowedHost(url)) {
            errorReporter.reportError("WEB_CREATIVE_MAIN_FRAME_ERROR", false, "webview", webResourceError.getErrorCode());
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Same routing as onReceivedError, using the HTTP status as the code.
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
        // Cancels first, so the load never proceeds, whether or not anything is reported below.
        sslErrorHandler.cancel();
        // Reported as a page TLS error only when the failing URL is the page currently shown. Any
        // other URL is treated as an external resource.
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
        // A renderer loss is fatal: the reporter tears down and destroys this WebView.
        errorReporter.reportError("WEB_CREATIVE_RENDERER_GONE", true, renderProcessGoneDetail.didCrash() ? "crashed" : "reclaimed", 0);
        return true;
    }

    @Override
    public void onSafeBrowsingHit(WebView webView, WebResourceRequest webResourceRequest, int i, SafeBrowsingResponse safeBrowsingResponse) {
        if (host == null || !host.isActive()) {
            super.onSafeBrowsingHit(webView, webResourceRequest, i, safeBrowsingResponse);
            return;
        }
        // Goes back to safety without sending a report; the default interstitial is used only when
        // no active host is present.
        safeBrowsingResponse.backToSafety(false);
        if (errorReporter != null) {
            errorReporter.reportError("WEB_CREATIVE_UNSAFE_RESOURCE", false, "safe_browsing", i);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // True blocks the navigation. A null request is blocked too.
        return webResourceRequest == null || !isAllowedHost(webResourceRequest.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        try {
            // A URL that fails to parse is blocked.
            return !isAllowedHost(Uri.parse(str));
        } catch (Throwable unused) {
            return true;
        }
    }

    public boolean isAllowedHost(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && allowedHost != null && allowedHost.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Only GET with a URL is served. Everything else gets an empty 403.
        if (webResourceRequest == null || webResourceRequest.getUrl() == null || !"GET".equalsIgnoreCase(webResourceRequest.getMethod())) {
            return forbiddenResponse();
        }
        Uri url = webResourceRequest.getUrl();
        // A main-frame request on the entry host for a path missing from the package gets a 404
        // instead of the 403 below, so it can be reported.
        if (webResourceRequest.isForMainFrame() && errorReporter != null && host != null && host.isActive() && isAllowedHost(url) && !webPackage.files.containsKey(WebPackage.normalizePath(url.getPath()))) {
            // Reporting is posted to the WebView's thread because this callback runs off the UI
            // thread.
            webView.post(new Runnable() {
                @Override
                public final void run() {
                    CreativeWebViewClient creativeWebViewClient = CreativeWebViewClient.this;
                    creativeWebViewClient.errorReporter.reportError("WEB_CREATIVE_MAIN_FRAME_HTTP_ERROR", false, "http", 404);
                }
            });
            return new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
        return serveBundleResource(url, webResourceRequest.getRequestHeaders());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        try {
            return serveBundleResource(Uri.parse(str), Collections.emptyMap());
        } catch (Throwable unused) {
            return forbiddenResponse();
        }
    }

    /**
     * Null lets the WebView fetch the URL itself. data: and blob: URLs and allowed URLs pass
     * through, and any other host is refused. Packaged files on the entry host are served from
     * memory.
     */
    public WebResourceResponse serveBundleResource(Uri uri, Map requestHeaders) {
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
        String normalizePath = WebPackage.normalizePath(uri.getPath());
        byte[] bArr = (byte[]) webPackage.files.get(normalizePath);
        if (bArr == null) {
            return forbiddenResponse();
        }
        String validContentType = getValidContentType(normalizePath);
        // A charset is set only for text-like types; binary bodies get null.
        String str = validContentType.startsWith("text/") || validContentType.contains("javascript") || validContentType.contains("json") ? "UTF-8" : null;
        String rangeHeader = getRangeHeader(requestHeaders);
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Example: "bytes=10-19" on a 100-byte file gives {10, 19}: 10 bytes, and
            // Content-Range "bytes 10-19/100".
            int[] parseRange = parseRange(rangeHeader.substring(6), bArr.length);
            if (parseRange == null) {
                HashMap hashMap = new HashMap();
                hashMap.put("Content-Range", "bytes */" + bArr.length);
                return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", hashMap, new ByteArrayInputStream(new byte[0]));
            }
            int start = parseRange[0];
            int end = parseRange[1];
            int i = (end - start) + 1;
            HashMap hashMap2 = new HashMap();
            hashMap2.put("Accept-Ranges", "bytes");
            hashMap2.put("Cache-Control", "no-store");
            hashMap2.put("Content-Length", Integer.toString(i));
            hashMap2.put("Content-Range", "bytes " + start + "-" + end + "/" + bArr.length);
            return new WebResourceResponse(validContentType, str, 206, "Partial Content", hashMap2, new ByteArrayInputStream(bArr, start, i));
        }
        int length = bArr.length;
        HashMap hashMap3 = new HashMap();
        hashMap3.put("Accept-Ranges", "bytes");
        hashMap3.put("Cache-Control", "no-store");
        hashMap3.put("Content-Length", Integer.toString(length));
        return new WebResourceResponse(validContentType, str, 200, "OK", hashMap3, new ByteArrayInputStream(bArr));
    }

    // False for blocked URLs. Else true for URLs listed exactly, or https URLs on a listed host and
    // port under the listed URL's directory.
    public boolean isAllowedUrl(String str) {
        if (blockedUrls.contains(str)) {
            return false;
        }
        if (allowedUrls.contains(str)) {
            return true;
        }
        Iterator it = allowedUrls.iterator();
        while (it.hasNext()) {
            try {
                Uri parse = Uri.parse((String) it.next());
                Uri parse2 = Uri.parse(str);
                if ("https".equalsIgnoreCase(parse2.getScheme()) && parse.getHost() != null && parse2.getHost() != null && parse.getHost().equalsIgnoreCase(parse2.getHost())) {
                    int port = parse.getPort();
                    // A missing port means 443, so "host" and "host:443" match.
                    if (port < 0) {
                        port = 443;
                    }
                    int port2 = parse2.getPort();
                    if (port2 < 0) {
                        port2 = 443;
                    }
                    if (port != port2) {
                        continue;
                    } else {
                        // Prefix match on the listed URL's directory. "/ads/v1/index.html" allows
                        // any path starting "/ads/v1/".
                        String allowedUrlsExt = getAllowedUrlsExt(parse.getPath());
                        if (parse2.getPath() != null && parse2.getPath().startsWith(allowedUrlsExt)) {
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
     * Keeps everything up to and including the last '/'. A null path or one with no '/' gives "/".
     */
    private static String getAllowedUrlsExt(String allowedUrlsExt) {
        int index;
        if (allowedUrlsExt == null) {
            index = -1;
        } else {
            index = allowedUrlsExt.lastIndexOf('/');
        }
        if (index < 0) {
            return "/";
        }
        return allowedUrlsExt.substring(0, index + 1);
    }

    private String getValidContentType(String normalizePath) {
        String lowerCase = normalizePath.toLowerCase(Locale.US);
        // Picks the MIME type by extension, case-insensitively. Anything unlisted is served as
        // application/octet-stream.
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

    private static String getRangeHeader(Map map) {
        if (map != null) {
            for (Object item : map.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                // Header names are matched case-insensitively. The first match wins.
                if ("Range".equalsIgnoreCase((String) entry.getKey())) {
                    return (String) entry.getValue();
                }
            }
            return null;
        }
        return null;
    }

    // Returns {start, end} of a single byte range, or null if it cannot be satisfied.
    private static int[] parseRange(String range, int i) {
        int indexOf;
        // Multi-range requests (with a comma) and empty files are never satisfiable.
        if (i > 0 && range != null && !range.contains(",") && (indexOf = range.indexOf(45)) >= 0) {
            try {
                String trim = range.substring(0, indexOf).trim();
                String trim2 = range.substring(indexOf + 1).trim();
                int i2 = i - 1;
                if (trim.isEmpty()) {
                    int parseInt = Integer.parseInt(trim2);
                    if (parseInt <= 0) {
                        return null;
                    }
                    // A suffix range "-20" on 100 bytes gives {80, 99}. A suffix longer than the
                    // file starts at 0.
                    return new int[]{Math.max(0, i - parseInt), i2};
                }
                int parseInt2 = Integer.parseInt(trim);
                if (!trim2.isEmpty()) {
                    i2 = Integer.parseInt(trim2);
                }
                if (parseInt2 < 0 || parseInt2 >= i || i2 < parseInt2) {
                    return null;
                }
                // An end past the file is clamped: "0-999" on 100 bytes gives {0, 99}. An open end
                // "10-" runs to the last byte.
                return new int[]{parseInt2, Math.min(i2, i - 1)};
            } catch (NumberFormatException unused) {
                return null;
            }
        }
        return null;
    }

    public static WebResourceResponse forbiddenResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }
}
