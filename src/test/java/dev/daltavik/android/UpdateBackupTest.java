package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The backup of saves before an update, as Updater starts it through UpdateBackupUi. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBackupTest {
    static final String T = "0100000000010000", OTHER_UID = "0123456789abcdef0123456789abcdef";
    Activity a;
    Game game;
    File save, backups;
    final boolean[] proceeded = {false};

    @Before
    public void aGameWithSavesOfTwoUsers() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        a = Robolectric.buildActivity(Activity.class).setup().get();
        File games = Files.createTempDirectory("games").toFile();
        game = new Game(T, "Test Game", new File(games, "Test Game").getPath(), new File(games, "pack").getPath());
        Game.save(a, List.of(game));
        Prefs.open(a, "users").edit().putString("list", "[{\"uid\":\"" + Users.DEFAULT_UID
                + "\",\"name\":\"Player\"},{\"uid\":\"" + OTHER_UID + "\",\"name\":\"Guest\"}]").commit();
        save = Folders.save(a, game);
        TestDumps.write(new File(save, "slot1.bin"), new byte[]{1, 2, 3});
        TestDumps.write(new File(Users.saveDir(save, OTHER_UID), "guest.bin"), new byte[]{4});
        backups = SaveUi.backups(game);
    }

    static void allFilesAccess(Activity a, boolean on) {
        shadowOf(a.getPackageManager()).setPackagesForUid(Process.myUid(), a.getPackageName());
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), a.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void beforeInstall() throws InterruptedException {
        proceeded[0] = false;
        UpdateBackupUi.beforeInstall(a, () -> proceeded[0] = true, () -> {}, () -> {});
    }

    @Test
    public void eachUsersSavesAreWrittenAsAZipThenLeftWhenUnchanged() throws Exception {
        allFilesAccess(a, true);
        beforeInstall();
        UpdaterTest.until(() -> proceeded[0]);
        File[] zips = backups.listFiles();
        assertEquals(2, zips.length);
        List<String> names = new ArrayList<>();
        for (File z : zips) try (ZipFile zip = new ZipFile(z)) {
            zip.stream().forEach(e -> names.add(z.getName().replaceAll("\\d{8}-\\d{6}", "STAMP") + ":" + e.getName()));
        }
        names.sort(null);
        assertEquals(List.of("STAMP-01234567.zip:guest.bin", "STAMP.zip:slot1.bin"), names);
        assertEquals(Tx.n(R.plurals.settings_update_saves_backed_up, 1, 1), ShadowToast.getTextOfLatestToast());

        beforeInstall();
        UpdaterTest.until(() -> proceeded[0]);
        assertEquals(2, backups.listFiles().length);
        assertEquals(Tx.s(R.string.settings_update_saves_unchanged), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnwritablePlaceIsRefusedWithItsReason() throws Exception {
        allFilesAccess(a, true);
        // A file where the backups folder would go: nothing can be written there.
        TestDumps.write(backups, new byte[1]);
        beforeInstall();
        UpdaterTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Tx.s(R.string.settings_update_no_backup_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(d).getMessage().toString();
        assertTrue(message, message.contains(Tx.s(R.string.settings_update_reason_in_app, "Test Game")));
        // Update without backup goes on, and still writes nothing.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        UpdaterTest.until(() -> proceeded[0]);
        assertTrue(backups.isFile());

        // A save outside the app without all-files access cannot even be read.
        allFilesAccess(a, false);
        File outside = Files.createTempDirectory("picked").toFile();
        Prefs.folder(a, "save_" + T, outside.getPath());
        beforeInstall();
        UpdaterTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != d
                && ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(Tx.s(R.string.settings_update_reason_no_access, "Test Game")));
        assertFalse(proceeded[0]);
    }
}
