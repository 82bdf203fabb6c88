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

/**
 * An immutable map from normalized path to file bytes, plus the entry point, which is always one
 * of its keys.
 */
public final class WebPackage {

    public final Map files;
    public final String entryPoint;

    public WebPackage(HashMap files, String entryPoint) {
        this.files = Collections.unmodifiableMap(files);
        this.entryPoint = entryPoint;
    }

    public static WebPackage fromZip(String entryPoint, byte[] bArr) throws IOException {
        // 0x2000000 is 32 MiB for the whole archive.
        if (bArr == null || bArr.length == 0 || bArr.length > 0x2000000) {
            throw new IOException("DCWP_PACKAGE_SIZE_INVALID");
        }
        final HashMap hashMap = new HashMap<Object, Object>();
        try (final ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bArr))) {
            int i = 0;
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                String name = nextEntry.getName() == null ? "" : nextEntry.getName().replace('\\', '/');
                // Absolute names and any ".." segment are rejected before normalizing, so
                // normalization can never move an entry outside the package root.
                if (name.startsWith("/")) {
                    throw new IOException("DCWP_PATH_OUT_OF_SCOPE");
                }
                final String[] split = name.split("/");
                for (int i2 = 0; i2 < split.length; i2++) {
                    if ("..".equals(split[i2])) {
                        throw new IOException("DCWP_PATH_OUT_OF_SCOPE");
                    }
                }
                String normalizePath = normalizePath(name);
                if (!normalizePath.isEmpty()) {
                    if (!nextEntry.isDirectory()) {
                        // Method 0 is ZipEntry.STORED. Only uncompressed entries are accepted, so
                        // size and compressed size must agree.
                        if (nextEntry.getMethod() != 0) {
                            throw new IOException("DCWP_ZIP_COMPRESSION_UNSUPPORTED");
                        }
                        if (nextEntry.getSize() > 0x1800000 || nextEntry.getCompressedSize() > 0x1800000 || (nextEntry.getSize() >= 0 && nextEntry.getCompressedSize() >= 0 && nextEntry.getSize() != nextEntry.getCompressedSize())) {
                            throw new IOException("DCWP_ZIP_ENTRY_SIZE_INVALID:" + normalizePath);
                        }
                        if (hashMap.containsKey(normalizePath)) {
                            throw new IOException("DCWP_DUPLICATE_FILE:" + normalizePath);
                        }
                        // At most 0x400 (1024) files.
                        if (hashMap.size() >= 0x400) {
                            throw new IOException("DCWP_TOO_MANY_FILES");
                        }
                        long size = nextEntry.getSize();
                        // The running total i is capped at 0x4000000 (64 MiB). It is checked as a
                        // long before adding, so the int sum cannot overflow.
                        if (size < 0L || size > bArr.length || ((long) i) + size > 0x4000000L) {
                            throw new IOException("DCWP_ZIP_ENTRY_SIZE_INVALID:" + normalizePath);
                        }
                        final byte[] array = new byte[(int) size];
                        new DataInputStream(zipInputStream).readFully(array);
                        // Extra bytes after the declared size mean the header lied, so the whole
                        // package is rejected.
                        if (zipInputStream.read() != -1) {
                            throw new IOException("DCWP_ZIP_ENTRY_SIZE_INVALID:" + normalizePath);
                        }
                        i += (int) size;
                        hashMap.put(normalizePath, array);
                    }
                }
            }
        }
        // The entry point must already be in normalized form, e.g. "index.html" rather than
        // "./index.html".
        if (entryPoint == null || entryPoint.isEmpty() || !entryPoint.equals(normalizePath(entryPoint)) || !hashMap.containsKey(entryPoint)) {
            throw new IOException("DCWP_ENTRYPOINT_INVALID");
        }
        return new WebPackage(hashMap, entryPoint);
    }

    /**
     * Example: "\\./a/../b//c.js" gives "b/c.js". A ".." with nothing left to remove is dropped.
     * Null gives "".
     */
    public static String normalizePath(final String s) {
        if (s == null) {
            return "";
        }
        String s2 = s.replace('\\', '/');
        while (s2.startsWith("/")) {
            s2 = s2.substring(1);
        }
        final ArrayList<String> list = new ArrayList<String>();
        for (final String s3 : s2.split("/")) {
            if (!s3.isEmpty()) {
                if (".".equals(s3)) {
                    continue;
                }
                if ("..".equals(s3)) {
                    if (list.isEmpty()) {
                        continue;
                    }
                    list.remove(list.size() - 1);
                } else {
                    list.add(s3);
                }
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (final Object next : list) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append((String) next);
        }
        return sb.toString();
    }

    public static String buildCspSources(final Set set) {
        final HashSet sources = new HashSet();
        for (final Object next : set) {
            try {
                final Uri parse = Uri.parse((String) next);
                if (!"https".equalsIgnoreCase(parse.getScheme()) || parse.getHost() == null) {
                    continue;
                }
                final int port = (parse.getPort() >= 0) ? parse.getPort() : 443;
                sources.add(" https://" + parse.getHost() + ((port == 443) ? "" : (":" + port)));
            } catch (Throwable t) {
            }
        }
        final ArrayList list = new ArrayList(sources);
        Collections.sort(list);
        final StringBuilder sb = new StringBuilder();
        for (final Object source : list) {
            sb.append((String) source);
        }
        return sb.toString();
    }
}
