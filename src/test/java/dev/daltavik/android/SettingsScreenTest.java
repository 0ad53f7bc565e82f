/*
 * Drives the app's Settings page under Robolectric. Before each test, Home is launched with frames
 * paused, an external storage directory and the Docs provider registered under the external
 * storage authority, and then the Settings row is tapped. Rows are found by their visible text or
 * content description and tapped through their nearest clickable ancestor. Document pickers are
 * answered with document URIs built from temp files, and the main looper is idled after each step
 * so that dialogs and posted work settle. The assertions then read preferences, stored files,
 * started intents and the latest dialog.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's Settings page, opened from Home: each row reaches its screen, sheet, picker or handler. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Authority that the Docs provider is registered under and that answer() builds document URIs
     * with, so picked URIs go through that provider.
     */
    private static final String DOCS = "com.android.externalstorage.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity home;

    @Before
    public void openSettingsFromHome() {
        // Frames wait, so the home background does not advance while the looper idles.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("storage");
        Robolectric.setupContentProvider(MainActivityTest.Docs.class, DOCS);
        // Launched like a launcher start; setup runs the lifecycle through to resumed.
        home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        click(Tx.s(R.string.home_settings));
    }

    @Test
    public void eachRowReachesItsPage() throws Exception {
        // Both rows start an activity directly, and the started intent's component must be that
        // screen.
        for (Class<?> screen : new Class<?>[]{CompanionImport.class, MiiActivity.class}) {
            click(Tx.s(screen == CompanionImport.class ? R.string.companion_import : R.string.mii_title));
            assertEquals(new ComponentName(home, screen), shadowOf(home).getNextStartedActivity().getComponent());
        }
        // Without a game the self-test is refused, not started.
        click(Tx.s(R.string.settings_graphics_self_test));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(Tx.s(R.string.prepare_no_games_yet_add_game)));
        ShadowDialog.getLatestDialog().dismiss();
        // Each of these rows opens a dialog. Comparing it with the dialog shown before the tap
        // proves the tap made a new one, and dismissing it keeps the next comparison meaningful.
        for (int row : new int[]{R.string.settings_theme, R.string.settings_background, R.string.common_volume,
                R.string.common_button_mapping, R.string.common_upscaler, R.string.common_gpu_driver,
                R.string.settings_update_channel}) {
            Dialog before = ShadowDialog.getLatestDialog();
            click(Tx.s(row));
            assertNotSame(Tx.s(row), before, ShadowDialog.getLatestDialog());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Both rows launch the system document picker for a result.
        for (int row : new int[]{R.string.settings_my_sound, R.string.home_pick_lossless_dll}) {
            click(Tx.s(row));
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        }
        // A picked Lossless.dll becomes the app's copy, and a later file that is no DLL leaves it.
        byte[] dll = new byte[100_000];
        // The file is 100000 bytes and starts with MZ, the DOS/PE executable signature; the rest
        // stays zero.
        dll[0] = 'M';
        dll[1] = 'Z';
        File good = tmp.newFile("Lossless.dll");
        Files.write(good.toPath(), dll);
        // The DLL is picked first and then an empty text file, so the check below shows whether
        // the second pick replaced the copy.
        for (File picked : new File[]{good, tmp.newFile("notes.txt")}) {
            click(Tx.s(R.string.home_pick_lossless_dll));
            answer(picked);
        }
        // The copy still has the DLL's length, so the text file did not overwrite it.
        assertEquals(dll.length, Lsfg.privateCopy(home).length());
        click(Tx.s(R.string.game_window));
        // Item 3 of the window list and item 2 of the frame-cap list give the 1280x720 and 60
        // checked below; one tap on the show/hide row turns that setting off.
        shadowOf(dialog()).clickOnItem(3);
        click(Tx.s(R.string.common_frame_rate_cap));
        shadowOf(dialog()).clickOnItem(2);
        click(Tx.s(R.string.settings_show_hide_button));
        assertEquals("1280x720", Prefs.window(home));
        assertEquals(60, Prefs.fpsCap(home));
        assertFalse(TouchControls.toggleButton(home));
        // Switches that nothing reads have no row.
        for (int gone : new int[]{R.string.settings_sample_games, R.string.settings_turn_adb_control_on}) {
            // find returns null when no view in the window shows the text.
            assertNull(find(home.getWindow().getDecorView(), Tx.s(gone)));
        }

        click(Tx.s(R.string.settings_project_page));
        // The started intent's data is the page URL of the first update source.
        assertEquals(Uri.parse(Updater.sources(home).get(0).page), shadowOf(home).getNextStartedActivity().getData());

        // The newest log goes out through LogProvider, readable by the app it is sent to.
        File log = new File(LogProvider.dir(home), "game-1.log");
        Files.write(log.toPath(), "started\n".getBytes());
        click(Tx.s(R.string.common_share_log));
        // The send intent travels inside EXTRA_INTENT; its stream URI is then read back through
        // the content resolver to prove that the content is reachable.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = home.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            assertEquals("started\n", new String(in.readAllBytes()));
        }

        // A user's photo is picked from the user's pictures and saved for that user.
        File picture = tmp.newFile("me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 300x200 PNG, so the pick decodes as a picture.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(Tx.s(R.string.common_users));
        // Two taps on the users sheet lead to the photo picker that answer() then fills.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(0);
        answer(picture);
        // The photo is saved under the built-in user's uid.
        assertNotNull(UserImages.photo(home, Users.DEFAULT_UID));

        // Folders and storage cleanup open their sheets (here, with no game, what stands in for them).
        for (int row : new int[]{R.string.common_game_pack_and_save_folders, R.string.settings_remove_leftovers_and_old_files}) {
            // These sheets are not dismissed; each check only needs a new latest dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            click(Tx.s(row));
            assertNotSame(Tx.s(row), before, ShadowDialog.getLatestDialog());
        }
        // Back leaves Settings, so the theme row is no longer in the window.
        home.onBackPressed();
        assertNull(find(home.getWindow().getDecorView(), Tx.s(R.string.settings_theme)));
    }

    @Test
    public void aDriverZipPickedOnThePageIsInstalledListedAndChosen() throws Exception {
        File zip = tmp.newFile("Turnip 25.zip");
        // GpuDriverTest.zip builds a zip from name and content pairs: a meta.json with the name
        // and the freedreno Vulkan library.
        try (InputStream in = GpuDriverTest.zip("meta.json", "{\"name\":\"Turnip 25\"}", "libvulkan_freedreno.so", "ELF")) {
            Files.copy(in, zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        click(Tx.s(R.string.common_gpu_driver));
        // Item 1 of the driver sheet opens the picker that the zip answers.
        shadowOf(dialog()).clickOnItem(1);
        answer(zip);
        assertEquals(Tx.s(R.string.game_gpu_driver_installed_picked), ShadowToast.getTextOfLatestToast());
        // The name from meta.json becomes the selected driver's label.
        assertEquals("Turnip 25", GpuDriver.selected(home).label());
        // A game without a driver of its own runs on the app's pick.
        assertEquals(GpuDriver.selected(home).dir, GpuDriver.selected(home, "0100000000010000").dir);
        assertNotNull(find(home.getWindow().getDecorView(), "Turnip 25"));

        click(Tx.s(R.string.common_gpu_driver));
        // Once installed, the driver sits at position 1, so item 0 is the entry that clears the
        // choice.
        assertEquals("Turnip 25", dialog().getListView().getAdapter().getItem(1));
        shadowOf(dialog()).clickOnItem(0);
        assertNull(GpuDriver.selected(home));

        // A zip without a driver in it is refused with the page's text.
        click(Tx.s(R.string.common_gpu_driver));
        // With one driver listed, the pick entry has moved down to item 2.
        shadowOf(dialog()).clickOnItem(2);
        // An empty file with a .zip name.
        answer(tmp.newFile("notes.zip"));
        assertTrue(texts(dialog()).contains(Tx.s(R.string.game_gpu_driver_not_installed)));
        // The refused file leaves the one installed driver as it was.
        assertEquals(1, GpuDriver.installed(home).size());
    }

    @Test
    public void usersAreAddedChosenRenamedAndRemovedOnTheUsersSheet() {
        click(Tx.s(R.string.common_users));
        // A blank name is refused with a message, and only the built-in user remains.
        addUser(" ");
        assertTrue(texts(dialog()).contains(Tx.s(R.string.settings_a_user_needs_a_name)));
        assertEquals(1, Users.list(home).size());
        click(Tx.s(R.string.common_users));
        addUser("Guest");
        Users.User guest = Users.list(home).get(1);
        // New uids are 32 lowercase hex digits.
        assertTrue(guest.uid.matches("[0-9a-f]{32}"));
        // The Settings row text now counts 2 users.
        assertNotNull(find(home.getWindow().getDecorView(), Tx.s(R.string.settings_n_users_games_start_with, "2")));

        // Games start with Guest: the next start passes Guest's own save folder as DM_SAVE.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(3);
        Game g = new Game("0100000000010000", "Test Game", "/games/Test Game", null);
        assertEquals(Users.saveDir(Folders.save(home, g), guest.uid), Folders.userSave(home, g));
        // Item 2 of the same menu renames the user through the same name sheet that addUser uses.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(2);
        named("Ana");
        assertEquals("Ana", Users.list(home).get(1).name);

        // Removal asks first; then games start with the built-in user again.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(4);
        assertEquals(2, Users.list(home).size());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Users.list(home).size());
        // Removing the active user makes the built-in uid active again.
        assertEquals(Users.DEFAULT_UID, Users.active(home));
    }

    /**
     * Native graphics, so the PNG written here is really decoded when it is picked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBackgroundFileThatIsNoPictureKeepsTheOldPicture() throws Exception {
        File picture = tmp.newFile("sky.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(Tx.s(R.string.settings_background));
        // Item 2 of the background sheet picks a picture, and Prefs.background records 2.
        shadowOf(dialog()).clickOnItem(2);
        answer(picture);
        assertEquals(2, Prefs.background(home));
        File notPicture = tmp.newFile("notes.png");
        // Plain text behind a .png name, which fails to decode.
        Files.write(notPicture.toPath(), "no picture".getBytes());
        click(Tx.s(R.string.settings_background));
        shadowOf(dialog()).clickOnItem(2);
        answer(notPicture);
        assertTrue(texts(dialog()).contains(Tx.s(R.string.settings_that_picture_could_not_be_read)));
        // The stored background keeps the first picture's length, so the failed pick did not
        // replace it.
        assertEquals(picture.length(), UiLook.backgroundFile(home).length());
        assertEquals(2, Prefs.background(home));
    }

    /** Taps Add user on the open users sheet and gives this name. */
    private void addUser(String name) {
        // The neutral button opens the name sheet.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        named(name);
    }

    /** Types this name into the open name sheet and taps Done. */
    private void named(String name) {
        ((TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(name);
        // The name sheet's first child is its text field; the name is set there before Done is
        // pressed.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Advances the main looper by 20 ms, which runs tasks posted with short delays as well as
        // those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static AlertDialog dialog() {
        // The cast expects the latest dialog to be an AlertDialog; another Dialog type would throw
        // a ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the picker the page opened last with this file. */
    private void answer(File picked) {
        // Idles first so the picker launch has been recorded before it is answered.
        idle();
        // The document id is raw: followed by the file's path.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(DOCS, "raw:" + picked)));
        idle();
    }

    /** Taps the row that shows this text. */
    private void click(String text) {
        // Text views inside rows are usually not clickable, so the loop below climbs to the first
        // clickable ancestor before tapping.
        View v = find(home.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        // Matches a TextView's exact text, or any view's content description.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(v.getContentDescription()))) return v;
        // Depth-first search in child order; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static String texts(Dialog d) {
        StringBuilder out = new StringBuilder();
        texts(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Only visible text views count, so a hidden message cannot satisfy a contains check.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
