/*
 * Writes three files into LogProvider's folder and reads them back through a ContentResolver. The
 * newest log is served with its own file name as the display name. env.txt is refused both ways:
 * query returns null, and openInputStream throws FileNotFoundException.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The newest log is shared read-only through LogProvider; nothing else in its folder is. */
@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {
    @Test
    public void theNewestLogIsSharedAndNothingElse() throws Exception {
        Robolectric.setupContentProvider(LogProvider.class, LogProvider.AUTHORITY);
        File dir = LogProvider.dir(NxApp.app);
        TestDumps.write(new File(dir, "old.log"), "old".getBytes());
        // Moving old.log's modified time back to 1000 ms after the epoch makes the run log the
        // newest, whatever order the writes took.
        new File(dir, "old.log").setLastModified(1000);
        TestDumps.write(new File(dir, "0100000000010000-run.log"), "run".getBytes());
        TestDumps.write(new File(dir, "env.txt"), "secret".getBytes());
        ContentResolver r = NxApp.app.getContentResolver();
        Uri shared = LogProvider.uri(LogProvider.newest(NxApp.app));
        try (InputStream in = r.openInputStream(shared)) {
            assertArrayEquals("run".getBytes(), in.readAllBytes());
        }
        // DISPLAY_NAME carries the bare file name, without its folder.
        try (Cursor c = r.query(shared, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("0100000000010000-run.log", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        assertNull(r.query(Uri.parse("content://" + LogProvider.AUTHORITY + "/env.txt"), null, null, null, null));
        // Opening must throw; reaching the AssertionError means the file was handed out.
        try {
            r.openInputStream(Uri.parse("content://" + LogProvider.AUTHORITY + "/env.txt")).close();
            throw new AssertionError("env.txt was served");
        } catch (FileNotFoundException refused) {
            // only logs are served
        }
    }
}
