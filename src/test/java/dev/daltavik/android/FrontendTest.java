/*
 * Checks how Frontend reads the ids and paths other apps send, and how PictureFit places and sizes
 * the game picture.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What other frontends send, read into ids and paths; and where the game picture sits. */
@RunWith(RobolectricTestRunner.class)
public class FrontendTest {
    @Test
    public void idsAndPathsInTheirSeveralSpellings() {
        // Surrounding space and the 0x prefix are dropped and the hex is upper-cased; one digit
        // short, at 15, gives null.
        assertEquals("0100ABCD00010000", Frontend.titleId(" 0x0100abcd00010000"));
        assertNull(Frontend.titleId("0100abcd0001000"));
        // /sdcard becomes /storage/emulated/0, doubled slashes and "." segments go, and sdcardx is
        // left alone because only the whole segment is mapped.
        assertEquals("/storage/emulated/0/Games/X.nsp", Frontend.normal("/sdcard//Games/./X.nsp"));
        assertEquals("/storage/sdcardx/a", Frontend.normal("/storage/sdcardx/a"));
        assertEquals("/storage/emulated/0/a", Frontend.normal("/sdcard/././a/."));
        // A file URI is percent-decoded into a path; any other scheme gives null.
        assertEquals("/a b/x.nsp", Frontend.fileUri("file:///a%20b/x.nsp"));
        assertNull(Frontend.fileUri("content://x/y"));
        // The storage path inside a longer path is kept; a path with no storage part gives null.
        assertEquals("/storage/emulated/0/x.nsp", Frontend.embeddedPath("/root/storage/emulated/0/x.nsp"));
        assertNull(Frontend.embeddedPath("/document/1234"));
        // The rest is appended to the volume root, and an empty rest leaves just the root.
        assertEquals("/storage/ABCD/x", Frontend.volumePath("/storage/ABCD", "/x"));
        assertEquals("/storage/ABCD", Frontend.volumePath("/storage/ABCD", ""));
    }

    @Test
    public void pictureFitsItsAspectAndPlace() {
        // A 2:1 view around a 16:9 picture at 50 % size, placed at the right edge.
        assertArrayEquals(new float[] {0.5555556f, 0.25f, 0.44444445f, 0.5f},
                PictureFit.rect(2000, 1000, 1f, 0.5f, false, 50, 16f / 9f), 1e-6f);
        // With the flag set, the picture takes the whole view whatever the size.
        assertArrayEquals(new float[] {0, 0, 1, 1}, PictureFit.rect(2000, 1000, 1f, 0.5f, true, 50, 16f / 9f), 0);
        // Sizes are clamped: 140 comes back as 100, and 0 comes back as MIN.
        assertEquals(100, PictureFit.size(140));
        assertEquals(PictureFit.MIN, PictureFit.size(0));
    }
}
