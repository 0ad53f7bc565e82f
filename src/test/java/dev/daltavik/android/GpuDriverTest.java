/*
 * Installs a GPU driver from a zip built in memory. It then checks that a per-game choice becomes
 * the single DM_VK_DRIVER entry that env adds to a start's environment list, and that SYSTEM as a
 * game's choice outranks the app-wide selection. It also checks that resetting the game's prefs
 * clears its choice, so the app-wide selection applies again. Driver state lives in the app's
 * storage and prefs, so the order of the steps matters.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A game's own driver choice, or the app's pick, is the driver its start is given. */
@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
    static final String T = "0100000000010000";

    /**
     * Takes its arguments as name and content pairs, so zip("a/x", "1") makes one entry a/x
     * holding the UTF-8 bytes of "1"; the count must be even.
     */
    static ByteArrayInputStream zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream and so writes the archive's end before
        // toByteArray runs below, leaving a complete archive in the returned stream.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void aGamesChoiceOrTheAppsPickReachesTheStart() throws IOException {
        Context c = NxApp.app;
        // A zip whose files sit in one folder is taken from inside it.
        GpuDriver.install(c, zip("turnip/meta.json", "{\"name\":\"Turnip 25\"}",
                "turnip/libvulkan_freedreno.so", "ELF"), "Turnip25");
        // Read before any app-wide pick is made; with one driver installed, its first element is
        // the Turnip25 folder just written.
        List<GpuDriver.Info> installed = GpuDriver.installed(c);
        assertTrue(new File(GpuDriver.root(c), "Turnip25/libvulkan_freedreno.so").isFile());

        assertNull(GpuDriver.selected(c, T));
        GpuDriver.choice(c, T, "Turnip25");
        List<String> env = new ArrayList<>();
        GpuDriver.env(c, T, env);
        // The value names the driver's folder under root, not the .so file inside it.
        assertEquals(List.of("DM_VK_DRIVER=" + new File(GpuDriver.root(c), "Turnip25").getPath()), env);

        // ":system" beats the app-wide pick; a reset falls back to it.
        GpuDriver.selected(c, installed.get(0));
        GpuDriver.choice(c, T, GpuDriver.SYSTEM);
        assertNull(GpuDriver.selected(c, T));
        // After the reset, choice returns null, and selected falls to the app-wide pick made from
        // installed.get(0).
        Prefs.resetGame(c, T);
        assertNull(GpuDriver.choice(c, T));
        assertEquals("Turnip25", GpuDriver.selected(c, T).dir.getName());
    }
}
