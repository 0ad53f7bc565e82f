/*
 * Tests storage cleanup as the settings row opens it, and the delete rules behind it, under
 * Robolectric. The @Before method builds an activity that has shared storage and registers one
 * game. It then places files of known sizes in logs, the update cache, two shader version folders,
 * a temp folder and a save folder. The first test drives StorageUi.dialog through its chain of
 * dialogs and checks which files remain. The second calls StorageScan.delete and
 * StorageScan.gameData directly.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/** Storage cleanup as the settings row opens it: what can go, by kind with sizes; removal of the ticked. */
@RunWith(RobolectricTestRunner.class)
public class StorageUiTest {
    /**
     * Title id shared by the registered game, its pack folder, its save folder and its temp
     * folder.
     */
    static final String T = "0100000000010000";
    MainActivity a;
    File root, save, pack;

    @Before
    public void aGameWithLeftovers() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("storage");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = AppStorage.root(a);
        pack = AppStorage.pack(a, T);
        File dump = Files.createTempDirectory("dump").toFile();
        // A one-entry game list, so that Game.load and StorageUi.listed find exactly this game;
        // its dump sits in a fresh temp directory.
        Game.save(a, List.of(new Game(T, "Test Game", dump.getPath(), pack.getPath())));
        // The save folder of the same game; slot1.bin inside it must survive every removal.
        save = Folders.save(a, new Game(T, "Test Game", dump.getPath(), pack.getPath()));
        TestDumps.write(new File(save, "slot1.bin"), new byte[2048]);
        TestDumps.write(new File(root, "logs/old.log"), new byte[2048]);
        // Makes old.log the older of the two logs; only it is expected in the sheet, and new.log
        // must be kept.
        new File(root, "logs/old.log").setLastModified(1000);
        TestDumps.write(new File(root, "logs/new.log"), new byte[2048]);
        TestDumps.write(new File(a.getCacheDir(), "updates/banana-native-v1.0.12.apk"), new byte[4096]);
        // Two shader version folders of 8 KB each; the sheet is expected to list only the first
        // one and leave the other.
        TestDumps.write(new File(pack, "shaders/v-0ld0ld0ld0ld/dmsh_vk.lib"), new byte[8192]);
        TestDumps.write(new File(pack, "shaders/v-ffef6249a256/dmsh_vk.lib"), new byte[8192]);
        // Expected in the sheet but unticked, so a confirmed cleanup leaves it in place.
        TestDumps.write(new File(root, "temp/" + T + "/cache.bin"), new byte[2048]);
    }

    /**
     * Collects check boxes depth-first in view tree order, so the list follows the sheet's rows
     * from top to bottom.
     */
    static void boxes(View v, List<CheckBox> out) {
        if (v instanceof CheckBox) out.add((CheckBox) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) boxes(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Each step of the cleanup opens a new dialog, so waiting for the newest one to carry this
     * title skips the dialog before it.
     */
    static AlertDialog titled(String title) throws InterruptedException {
        UpdaterTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cleanupListsWhatCanGoByKindAndRemovesTheTickedOnes() throws Exception {
        StorageUi.dialog(a);
        AlertDialog sheet = titled(Tx.s(R.string.game_storage));
        List<CheckBox> boxes = new ArrayList<>();
        boxes(shadowOf(sheet).getView(), boxes);
        List<String> shown = new ArrayList<>();
        // Turns each box into "[x] " or "[ ] " plus its label, so one equality check covers order,
        // ticks and sizes.
        for (CheckBox c : boxes) shown.add((c.isChecked() ? "[x] " : "[ ] ") + c.getText());
        assertEquals(List.of("[x] logs/old.log · 2 KB", "[x] packs/" + T + "/shaders/v-0ld0ld0ld0ld · 8 KB",
                "[x] updates/banana-native-v1.0.12.apk · 4 KB", "[ ] temp/" + T + " · 2 KB"), shown);
        assertTrue(UpdaterTest.find(shadowOf(sheet).getView(), View.class,
                StorageScan.Kind.OLD_LOGS.title + " · 2 KB") != null);

        // Confirming opens a second dialog whose title is the plural for 3, the number of ticked
        // rows.
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        titled(Tx.n(R.plurals.game_remove_n_items, 3, 3)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result message must report 14 KB: 2 KB of old log, 8 KB of shader folder and 4 KB of
        // update file.
        UpdaterTest.until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(Tx.s(R.string.game_n_freed, "14 KB")));
        assertFalse(new File(root, "logs/old.log").exists());
        assertFalse(new File(a.getCacheDir(), "updates/banana-native-v1.0.12.apk").exists());
        assertFalse(new File(pack, "shaders/v-0ld0ld0ld0ld").exists());
        // What was not ticked or not listed stays: the newer log, the other shader folder, the
        // temp folder and the save.
        assertTrue(new File(root, "logs/new.log").exists());
        assertTrue(new File(pack, "shaders/v-ffef6249a256/dmsh_vk.lib").exists());
        assertTrue(new File(root, "temp/" + T + "/cache.bin").exists());
        assertTrue(new File(save, "slot1.bin").exists());
    }

    @Test
    public void savesAndPlacesOutsideTheAppAreNeverRemoved() throws Exception {
        StorageScan.Roots roots = StorageUi.roots(a, Game.load(a));
        File outside = Files.createTempDirectory("outside").toFile();
        // Both items are passed as the TEMP kind, yet delete refuses them: one is the saves folder
        // and the other lies outside the app's folders.
        StorageScan.Result r = StorageScan.delete(roots, List.of(
                new StorageScan.Item(StorageScan.Kind.TEMP, save.getParentFile(), "saves", 1),
                new StorageScan.Item(StorageScan.Kind.TEMP, outside, "outside", 1)));
        assertEquals(0, r.freed);
        // Problems come back in item order, each prefixed with the item's label.
        assertEquals(List.of("saves: " + Tx.s(R.string.game_saves_never_removed),
                "outside: " + Tx.s(R.string.game_outside_the_app_s_folders)), r.problems);
        assertTrue(new File(save, "slot1.bin").exists() && outside.isDirectory());

        // One game's data: its pack and temporary folder, unless another entry of the title uses them.
        List<StorageScan.Listed> one = StorageUi.listed(Game.load(a));
        // For the only entry, its pack and its temp folder: 2 items.
        assertEquals(2, StorageScan.gameData(roots, one.get(0), one).size());
        List<StorageScan.Listed> two = new ArrayList<>(one);
        // A second entry with the same title and pack path but another dump, so the game's data is
        // shared and nothing is offered.
        two.add(new StorageScan.Listed(T, "/elsewhere", pack.getPath()));
        assertEquals(0, StorageScan.gameData(roots, one.get(0), two).size());
    }
}
