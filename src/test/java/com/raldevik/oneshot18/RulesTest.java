/*
 * Checks the static text helpers directly, without the emulator. URL settings are trimmed, given
 * or cleared of slashes, and fall back to defaults when blank. Login values are percent-encoded
 * from their UTF-8 bytes.
 */
package com.raldevik.oneshot18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text rules that the screens rest on. */
public class RulesTest {

    @Test
    public void settingsAreNormalized() {
        assertEquals("http://example.test/comics/", Main.normalizeBaseUrl("  http://example.test/comics "));
        assertEquals("http://example.test/", Main.normalizeBaseUrl("http://example.test/"));
        assertEquals(Main.DEFAULT_BASE_URL, Main.normalizeBaseUrl("   "));
        assertEquals("v2/api.php", Main.normalizeApiFile(" //v2/api.php "));
        assertEquals(Main.DEFAULT_API_FILE, Main.normalizeApiFile("/"));
    }

    @Test
    public void loginValuesArePercentEncodedAsUtf8() {
        assertEquals("a%20b%26c%3D", LoginScreen.urlEncode("a b&c="));
        // U+1EC5 is three UTF-8 bytes, E1 BB 85, while "-", "_", "." and "~" stay as they are.
        assertEquals("Nguy%E1%BB%85n-_.~", LoginScreen.urlEncode("Nguy\u1ec5n-_.~"));
    }

    @Test
    public void repliesAreSplitIntoFields() {
        // Empty fields between and after separators are kept, and an empty string gives one empty
        // field.
        assertArrayEquals(new String[] {"OK", "", "x", ""}, ComicListScreen.split("OK||x|", '|'));
        assertArrayEquals(new String[] {""}, ComicListScreen.split("", '\n'));
        assertEquals(12, ComicListScreen.parseIntSafe(" 12 ", -1));
        // Trailing letters, like null, give the default rather than a partial number.
        assertEquals(-1, ComicListScreen.parseIntSafe("12a", -1));
        assertEquals(-1, ComicListScreen.parseIntSafe(null, -1));
    }
}
