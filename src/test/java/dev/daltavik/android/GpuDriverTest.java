package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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

/** A driver zip the user picks is installed, listed and chosen for one game. */
@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
    static final String T = "0100000000010000";

    static ByteArrayInputStream zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void pickedZipIsInstalledListedAndChosenForAGame() throws IOException {
        Context c = NxApp.app;
        GpuDriver.install(c, zip("turnip/meta.json", "{\"name\":\"Turnip 25\"}",
                "turnip/libvulkan_freedreno.so", "ELF"), "Turnip25");
        List<GpuDriver.Info> installed = GpuDriver.installed(c);
        assertEquals(1, installed.size());
        assertEquals("Turnip 25", installed.get(0).label());
        assertTrue(new File(GpuDriver.root(c), "Turnip25/libvulkan_freedreno.so").isFile());

        assertNull(GpuDriver.selected(c, T));
        GpuDriver.choice(c, T, "Turnip25");
        assertEquals("Turnip25", Prefs.of(c).getString("gpu_driver@" + T, null));
        assertEquals("Turnip25", GpuDriver.selected(c, T).dir.getName());
        List<String> env = new ArrayList<>();
        GpuDriver.env(c, T, env);
        assertEquals(List.of("DM_VK_DRIVER=" + new File(GpuDriver.root(c), "Turnip25").getPath()), env);

        // ":system" beats the app-wide pick; a reset falls back to it.
        GpuDriver.selected(c, installed.get(0));
        GpuDriver.choice(c, T, GpuDriver.SYSTEM);
        assertNull(GpuDriver.selected(c, T));
        Prefs.resetGame(c, T);
        assertNull(GpuDriver.choice(c, T));
        assertEquals("Turnip25", GpuDriver.selected(c, T).dir.getName());
    }

    @Test
    public void zipsThatAreNoDriverOrLeaveTheFolderAreRefused() {
        Context c = NxApp.app;
        assertThrows(IOException.class, () -> GpuDriver.install(c, zip("readme.txt", "hi"), "x"));
        assertThrows(IOException.class, () -> GpuDriver.install(c, zip("../../evil.so", "x",
                "meta.json", "{}", "libvulkan_freedreno.so", "ELF"), "y"));
        assertTrue(GpuDriver.installed(c).isEmpty());
        assertEquals(0, GpuDriver.root(c).list().length);
    }
}
