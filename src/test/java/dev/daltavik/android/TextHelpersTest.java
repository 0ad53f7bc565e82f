/*
 * Tests three helpers. Words.s uses a string resource by name and falls back to the given English
 * format. UpdateCheck.parse reads a release list, and Json.parse refuses malformed input with
 * IllegalArgumentException. Streams reads within a zip entry, stopping at a byte cap or at the
 * entry's end.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Words' texts, and the JSON and stream readers the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {
    @Test
    public void wordsUsesTheResourceTextAndElseTheEnglishOne() {
        // A name that exists as a resource gives the resource's text, not the English one passed
        // in.
        assertEquals(NxApp.app.getString(R.string.common_muted), Words.s("common_muted", "Muted"));
        // An unknown name falls back to the English text, formatted with the arguments.
        assertEquals("7 left", Words.s("no_such_name", "%1$s left", "7"));
    }

    @Test
    public void releaseListIsReadAndBadJsonRefused() {
        // The array holds one object and the number 3; only the object becomes a release. The null
        // digest is accepted, and the escapes in the body are decoded.
        List<UpdateCheck.Release> list = UpdateCheck.parse("[{\"tag_name\":\"v1.2\",\"prerelease\":true,"
                + "\"body\":\"a\\nb \\u00e9\",\"assets\":[{\"name\":\"x.apk\",\"size\":12,\"digest\":null}]}, 3]", null);
        assertEquals(1, list.size());
        assertEquals("v1.2", list.get(0).tag);
        assertTrue(list.get(0).prerelease);
        assertEquals("a\nb \u00e9", list.get(0).body);
        assertEquals(12, list.get(0).assets.get(0).size);
        // In order: a trailing comma, a missing colon, an unterminated string, a misspelt literal,
        // text after the value, and empty input.
        for (String bad : new String[] {"[1,]", "{\"a\" 1}", "[\"x", "[tru]", "[1] 2", ""})
            assertThrows(bad, IllegalArgumentException.class, () -> Json.parse(bad));
    }

    @Test
    public void streamsStopAtTheCapAndAtTheEntryEnd() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("a"));
            z.write(new byte[20000]);
            z.putNextEntry(new ZipEntry("b"));
            z.write(new byte[] {1, 2, 3});
        }
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        in.getNextEntry();
        // Entry "a" holds 20000 bytes, so a cap of 10001 returns exactly 10001.
        assertEquals(10001, Streams.readUpTo(in, 10001).length);
        // Moving to entry "b" passes the unread rest of "a"; readAll then stops at b's end, giving
        // its 3 bytes.
        in.getNextEntry();
        assertArrayEquals(new byte[] {1, 2, 3}, Streams.readAll(in));
    }
}
