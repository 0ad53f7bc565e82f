package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The overlay's memory lines from this process's /proc figures. */
public class MemTextTest {
    @Test
    public void memoryLineReadsThisProcess() throws Exception {
        String status = new String(Files.readAllBytes(Paths.get("/proc/self/status")), "US-ASCII");
        long rss = MemText.vmRss(status);
        // The JVM running this test holds far more than a megabyte.
        assertTrue(rss > (1 << 20));
        assertTrue(MemText.app(rss).matches("Game \\d+\\.\\d GB"));
        assertEquals("Game ?", MemText.app(MemText.vmRss("Name: x\nVmRSS: lots kB\n")));
        assertEquals("RAM 2.0/8.0 GB", MemText.system(8L << 30, 6L << 30));
    }
}
