/*
 * Drives MiiActivity under Robolectric: bytes from database() are written to the cache folder and
 * returned through the import picker's result. One Mii is then opened, a slider changed, and the
 * save checked through MiiStore. The click() helper presses a row by its visible text. The same
 * bytes are finally read again from a zip through MiiImport.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Mii editor: import a database (plain or zipped), edit one and save it. */
@RunWith(RobolectricTestRunner.class)
public class MiiActivityTest {
    /** A MiiDatabase.dat holding one Mii named Ana. */
    static byte[] database() {
        // The buffer is little-endian, so putChar writes the name as UTF-16LE characters at
        // offsets 32, 34 and 36, which MiiStore.name reads back as "Ana".
        ByteBuffer b = ByteBuffer.allocate(6808).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'N', 'F', 'D', 'B'});
        for (int i = 0; i < 16; i++) b.put(52 + i, (byte) (i + 1));
        b.putChar(32, 'A').putChar(34, 'n').putChar(36, 'a');
        b.put(6804, (byte) 1).put(6805, (byte) 1);
        return b.array();
    }

    /**
     * Walks up from the view showing the text to the nearest ancestor with a click listener, since
     * the label itself may not take clicks.
     */
    static void click(View root, String text) {
        View v = UpdaterTest.find(root, TextView.class, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void aDatabaseIsImportedEditedAndSaved() throws Exception {
        Activity a = Robolectric.buildActivity(MiiActivity.class).setup().get();
        File dat = new File(a.getCacheDir(), "MiiDatabase.dat");
        Files.write(dat.toPath(), database());
        click(a.getWindow().getDecorView(), Tx.s(R.string.mii_import));
        // Answers the activity the import click started with RESULT_OK and a file URI for the
        // written database, as a document picker would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dat)));
        UpdaterTest.until(() -> Tx.s(R.string.mii_import_result, 1).equals(ShadowToast.getTextOfLatestToast()));

        click(a.getWindow().getDecorView(), "Ana");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SeekBar first = (SeekBar) UpdaterTest.find(a.getWindow().getDecorView(), SeekBar.class, null);
        // Setting the first SeekBar to 2 is checked below as the value MiiStore.get reads at index
        // 38 of the saved record.
        first.setProgress(2);
        UpdaterTest.find(a.getWindow().getDecorView(), Button.class, Tx.s(R.string.mii_save)).performClick();
        List<byte[]> stored = MiiStore.load(a.getFilesDir());
        assertEquals(1, stored.size());
        assertEquals("Ana", MiiStore.name(stored.get(0)));
        assertEquals(2, MiiStore.get(stored.get(0), 38));

        // The same database inside a zip reads the same.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // The entry sits inside a folder, yet MiiImport.read still finds the database in the
            // zip stream.
            z.putNextEntry(new ZipEntry("backup/MiiDatabase.dat"));
            z.write(database());
        }
        assertEquals("Ana", MiiStore.name(MiiImport.read(new ByteArrayInputStream(zip.toByteArray())).get(0)));
    }
}
