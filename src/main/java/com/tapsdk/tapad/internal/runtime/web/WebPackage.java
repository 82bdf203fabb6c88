/*
 * Holds a web creative's files, unpacked in memory from a ZIP and keyed by normalized relative
 * path, together with its entry point. fromZip throws IOException with a DCWP_ code for oversize
 * archives, absolute or ".." paths, compressed entries, duplicates, too many files, or an entry
 * point missing from the archive. normalizePath is the shared key function, and
 * CreativeWebViewClient normalizes request paths with it before looking up files. buildCspSources
 * turns URLs into an https origin list.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WebPackage {

    public final Map<String, byte[]> files;
    public final String entryPoint;

    public WebPackage(HashMap<String, byte[]> files, String entryPoint) {
        // The stored map is a read-only view over the given HashMap, not a copy.
        this.files = Collections.unmodifiableMap(files);
        this.entryPoint = entryPoint;
    }

    public static WebPackage fromZip(String entryPoint, byte[] zipBytes) throws IOException {
        // The archive must be between 1 byte and 32 MiB (0x2000000) long.
        if (zipBytes == null || zipBytes.length == 0 || zipBytes.length > 0x2000000) {
            throw new IOException("DCWP_PACKAGE_SIZE_INVALID");
        }
        final HashMap<String, byte[]> files = new HashMap<>();
        try (final ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            int totalSize = 0;
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                // Backslashes count as separators, so "a\..\b" is caught by the checks below just
                // like "a/../b".
                String name = nextEntry.getName() == null ? "" : nextEntry.getName().replace('\\', '/');
                if (name.startsWith("/")) {
                    throw new IOException("DCWP_PATH_OUT_OF_SCOPE");
                }
                final String[] segments = name.split("/");
                for (int i = 0; i < segments.length; i++) {
                    if ("..".equals(segments[i])) {
                        throw new IOException("DCWP_PATH_OUT_OF_SCOPE");
                    }
                }
                // Directory entries, and names that normalize to empty such as "./", are skipped.
                String normalizePath = normalizePath(name);
                if (!normalizePath.isEmpty()) {
                    if (!nextEntry.isDirectory()) {
                        // Only uncompressed entries are accepted, so size and compressed size must
                        // agree.
                        if (nextEntry.getMethod() != ZipEntry.STORED) {
                            throw new IOException("DCWP_ZIP_COMPRESSION_UNSUPPORTED");
                        }
                        // Each entry is limited to 24 MiB (0x1800000). An unknown size of -1
                        // passes this check and is rejected by the size < 0 test below.
                        if (nextEntry.getSize() > 0x1800000 || nextEntry.getCompressedSize() > 0x1800000 || (nextEntry.getSize() >= 0 && nextEntry.getCompressedSize() >= 0 && nextEntry.getSize() != nextEntry.getCompressedSize())) {
                            throw new IOException("DCWP_ZIP_ENTRY_SIZE_INVALID:" + normalizePath);
                        }
                        if (files.containsKey(normalizePath)) {
                            throw new IOException("DCWP_DUPLICATE_FILE:" + normalizePath);
                        }
                        // Caps the package at 1024 (0x400) files.
                        if (files.size() >= 0x400) {
                            throw new IOException("DCWP_TOO_MANY_FILES");
                        }
                        long size = nextEntry.getSize();
                        // The running total is capped at 0x4000000 (64 MiB). It is checked as a
                        // long before adding, so the int sum cannot overflow.
                        if (size < 0L || size > zipBytes.length || ((long) totalSize) + size > 0x4000000L) {
                            throw new IOException("DCWP_ZIP_ENTRY_SIZE_INVALID:" + normalizePath);
                        }
                        final byte[] array = new byte[(int) size];
                        // readFully throws EOFException when the entry is shorter than declared.
                        // The read() after it must hit the end of the entry, so a longer entry is
                        // rejected too.
                        new DataInputStream(zipInputStream).readFully(array);
                        if (zipInputStream.read() != -1) {
                            throw new IOException("DCWP_ZIP_ENTRY_SIZE_INVALID:" + normalizePath);
                        }
                        totalSize += (int) size;
                        files.put(normalizePath, array);
                    }
                }
            }
        }
        // The entry point must already be normalized, e.g. "index.html" passes but "./index.html"
        // fails even if that file exists.
        if (entryPoint == null || entryPoint.isEmpty() || !entryPoint.equals(normalizePath(entryPoint)) || !files.containsKey(entryPoint)) {
            throw new IOException("DCWP_ENTRYPOINT_INVALID");
        }
        return new WebPackage(files, entryPoint);
    }

    /**
     * Resolves "." and ".." lexically, drops empty segments and discards ".." above the root. For
     * example, "/../a//./b/../c.js" becomes "a/c.js". A null path gives "".
     */
    public static String normalizePath(final String path) {
        if (path == null) {
            return "";
        }
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        final ArrayList<String> segments = new ArrayList<>();
        for (final String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                if (".".equals(segment)) {
                    continue;
                }
                if ("..".equals(segment)) {
                    if (segments.isEmpty()) {
                        continue;
                    }
                    segments.remove(segments.size() - 1);
                } else {
                    segments.add(segment);
                }
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (final String segment : segments) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    public static String buildCspSources(final Set<String> urls) {
        final HashSet<String> sources = new HashSet<>();
        for (final String url : urls) {
            try {
                final Uri uri = Uri.parse(url);
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                    continue;
                }
                final int port = (uri.getPort() >= 0) ? uri.getPort() : 443;
                sources.add(" https://" + uri.getHost() + ((port == 443) ? "" : (":" + port)));
            } catch (Throwable ignored) {
            }
        }
        final ArrayList<String> sorted = new ArrayList<>(sources);
        // Sorting makes the output independent of the set's iteration order.
        Collections.sort(sorted);
        final StringBuilder sb = new StringBuilder();
        for (final String source : sorted) {
            sb.append(source);
        }
        return sb.toString();
    }
}
