/*
 * Drives a game's Saves tab through MainActivity: it backs up a save, changes it, restores it,
 * imports a zip picked through a document provider, and checks that a second back up while one
 * runs is refused. The jobs end asynchronously, so each step polls SaveUi.busy and the title of
 * the latest dialog before asserting on files.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/** The Saves tab of a game's page: back up, restore and import a save, and the refusal while busy. */
@RunWith(RobolectricTestRunner.class)
public class SavesTabTest {
    /**
     * DOCS is the authority the test document provider is registered under; document ids are
     * "raw:" plus a file path.
     */
    private static final String T = "0100000000090000", DOCS = "com.android.externalstorage.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity home;

    @Before
    public void setUp() {
        // Pauses Robolectric's choreographer so frame callbacks do not run on their own.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("storage");
        // Registers the provider so the document Uri built for the zip below can be opened.
        Robolectric.setupContentProvider(MainActivityTest.Docs.class, DOCS);
    }

    @Test
    public void backUpChangeRestoreImportAZipAndRefuseWhileBusy() throws Exception {
        Game g = Game.put(NxApp.app, new Game(T, "Test Game", tmp.newFolder("Game").getPath(),
                tmp.newFolder("pack").getPath()));
        // extra sits next to slot in the save folder and is created only after the back up.
        File slot = new File(Folders.save(NxApp.app, g), "slot1.bin"), extra = new File(slot.getParentFile(), "new.bin");
        TestDumps.write(slot, new byte[]{1});
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameSettings.open(home, g);
        SettingsPageTest.idle();

        tap(R.string.home_back_up_saves);
        done(R.string.home_back_up_saves);
        assertEquals(1, SaveUi.backups(g).list().length);
        // After slot is changed to {2} and extra is added, restoring backup 0 must bring back {1}
        // and delete extra, so restore replaces the folder contents.
        TestDumps.write(slot, new byte[]{2});
        TestDumps.write(extra, new byte[]{9});
        tap(R.string.home_restore_saves);
        shadowOf(SettingsPageTest.dialog()).clickOnItem(0);
        done(R.string.home_restore_saves);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(slot.toPath()));
        assertFalse(extra.exists());

        // A zip holding slot1.bin with the single byte 3, which the import must write over slot.
        File zip = new File(tmp.getRoot(), "save.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("slot1.bin"));
            z.write(3);
        }
        tap(R.string.home_import_save);
        shadowOf(SettingsPageTest.dialog()).clickOnItem(0);
        // Answers the document picker the import started, pointing it at the zip.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(DOCS, "raw:" + zip)));
        done(R.string.home_import_save);
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(slot.toPath()));

        // A second back up while the first runs is refused.
        row(R.string.home_back_up_saves).performClick();
        // The two clicks run with no idle between them, so the first back up is still running when
        // the second is refused. The wait at the end lets that job finish before the test ends.
        row(R.string.home_back_up_saves).performClick();
        List<String> said = new ArrayList<>();
        SettingsPageTest.collect(SettingsPageTest.dialog().getWindow().getDecorView(), said);
        assertTrue(said.contains(Tx.s(R.string.game_backup_or_export_running, "Test Game")));
        UpdaterTest.until(() -> !SaveUi.busy(T));
    }

    /**
     * Climbs from the title text to its nearest clickable ancestor, the row itself.
     */
    private View row(int title) {
        View row = SettingsPageTest.find(home.getWindow().getDecorView(), Tx.s(title));
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }

    /**
     * Idles after the click so work posted to the main looper, such as the dialog, has run.
     */
    private void tap(int title) {
        row(title).performClick();
        SettingsPageTest.idle();
    }

    /** Waits for the job to end and its result sheet to show. */
    private static void done(int title) throws InterruptedException {
        // Both conditions are needed: the job must have ended and the sheet titled after this
        // action must be the latest dialog.
        UpdaterTest.until(() -> !SaveUi.busy(T)
                && Tx.s(title).equals(String.valueOf(shadowOf(SettingsPageTest.dialog()).getTitle())));
    }
}
