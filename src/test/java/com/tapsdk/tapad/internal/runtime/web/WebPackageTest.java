/*
 * Checks that WebPackage reads a zip into files keyed by normalized path, refuses bad archives
 * with coded messages, and normalizes paths and builds CSP sources as expected. The zip helper
 * builds stored-entry archives in memory so tests pass bytes straight to fromZip, and refusal
 * returns the message of the IOException that fromZip must throw.
 */
package com.tapsdk.tapad.internal.runtime.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WebPackageTest {

    /** A zip of stored entries, given as name, content, name, content… */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Names sit at even indexes and contents at the next; an odd argument count fails with
            // an index error.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(namesAndContents[i]);
                // ZipOutputStream needs a stored entry's size and CRC before putNextEntry, so both
                // are set here.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String refusal(String entryPoint, byte[] bytes) {
        return assertThrows(IOException.class, () -> WebPackage.fromZip(entryPoint, bytes)).getMessage();
    }

    @Test
    public void readsStoredEntriesByNormalizedPath() throws IOException {
        // './js//app.js' is expected under 'js/app.js', and the directory entry 'img/' is expected
        // to yield no file.
        WebPackage webPackage = WebPackage.fromZip("index.html", zip("index.html", "<p>", "./js//app.js", "x", "img/", ""));
        assertEquals(new HashSet<>(Arrays.asList("index.html", "js/app.js")), webPackage.files.keySet());
        assertArrayEquals("x".getBytes(StandardCharsets.UTF_8), webPackage.files.get("js/app.js"));
        assertEquals("index.html", webPackage.entryPoint);
    }

    @Test
    public void refusesBadPackagesWithTheirCodes() throws IOException {
        assertEquals("DCWP_PACKAGE_SIZE_INVALID", refusal("index.html", new byte[0]));
        assertEquals("DCWP_PATH_OUT_OF_SCOPE", refusal("index.html", zip("index.html", "", "../x", "")));
        assertEquals("DCWP_PATH_OUT_OF_SCOPE", refusal("index.html", zip("/index.html", "")));
        // Both names normalize to 'a/b', so the second counts as a duplicate and the message names
        // that path.
        assertEquals("DCWP_DUPLICATE_FILE:a/b", refusal("a/b", zip("a/b", "", "a//b", "")));
        assertEquals("DCWP_ENTRYPOINT_INVALID", refusal("missing.html", zip("index.html", "")));
        // The entry point is expected to match as given: './index.html' is refused even though it
        // normalizes to 'index.html'.
        assertEquals("DCWP_ENTRYPOINT_INVALID", refusal("./index.html", zip("index.html", "")));

        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(deflated)) {
            // Entries default to DEFLATED here, so this one is compressed.
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(new byte[]{1, 2, 3});
        }
        assertEquals("DCWP_ZIP_COMPRESSION_UNSUPPORTED", refusal("index.html", deflated.toByteArray()));

        String[] many = new String[2 * 1025];
        for (int i = 0; i < 1025; i++) {
            many[2 * i] = "f" + i;
            many[2 * i + 1] = "";
        }
        assertEquals("DCWP_TOO_MANY_FILES", refusal("f0", zip(many)));
    }

    @Test
    public void normalizePathDropsDotsAndEscapes() {
        // A backslash counts as a separator, '.' and empty segments drop, and 'a/..' cancels out.
        assertEquals("b/c.js", WebPackage.normalizePath("\\./a/../b//c.js"));
        assertEquals("x", WebPackage.normalizePath("/../x"));
        assertEquals("", WebPackage.normalizePath(null));
    }

    @Test
    public void cspSourcesAreSortedHttpsHosts() {
        HashSet<String> urls = new HashSet<>(Arrays.asList("https://b.example/x.js", "https://b.example:443/y",
                "https://a.example:8443/z", "http://c.example/", "data:text/plain,hi"));
        // Only https URLs remain, cut to scheme, host and port with the default 443 dropped, then
        // deduplicated, sorted and each prefixed by a space.
        assertEquals(" https://a.example:8443 https://b.example", WebPackage.buildCspSources(urls));
    }
}
