/*
 * Drives MainActivity through Robolectric from a launcher Intent and checks Home's cards, the Add
 * game sources, the pickers, game pages, launch and the Prepare sheet. It does this against dumps,
 * packs and files built on temporary storage. Each picker is answered by taking the screen's last
 * startActivityForResult and returning a document URI served by Docs, whose ids are raw: plus a
 * real path. Every wait goes through until, which advances the main looper and polls a condition
 * for up to a minute while background threads work. Views are found by walking the decor view for
 * visible text, a content description, or HomeLayout.Item cards.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Home as the user meets it: started from the launcher, on games this test puts on storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareTest.ThermalPowerManager.class)
public class MainActivityTest {
    /**
     * T is TestDumps' title, which nup files and pack() use; A and B give other dumps titles of
     * their own.
     */
    private static final String T = TestDumps.T, A = "0100000000020000", B = "0100000000030000";
    /**
     * Authority of the Docs provider registered in setUp; every picked URI is built on it.
     */
    private static final String DOCS = "com.android.externalstorage.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = (Application) NxApp.app;
    /**
     * Set by start(); the helpers read it, so each test calls start before clicking or answering
     * pickers.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // With the Choreographer paused, frame callbacks wait for idle() to advance the main
        // looper's clock.
        ShadowChoreographer.setPaused(true);
        // Gives the app an external storage folder before Home starts.
        ShadowEnvironment.addExternalDir("storage");
        Robolectric.setupContentProvider(Docs.class, DOCS);
    }

    @Test
    public void homeShowsACardPerGameInTheChosenLayout() throws Exception {
        // With no games stored, Home shows only its empty-state text.
        start(null);
        assertTrue(shows(Tx.s(R.string.home_add_a_game_to_start)));
        File nup = new File(tmp.newFolder("nup"), "Test Game.nup");
        TestDumps.write(nup, TestDumps.nup());
        // The .nup file and a second folder dump, of A, become two cards.
        store(nup);
        store(dump(tmp.newFolder("Other"), A, 2));
        // The card style is set once to PORTRAIT, and each layout mode below is then checked with
        // it.
        choose(R.string.settings_card_style, HomeLayout.PORTRAIT);
        for (int mode : new int[]{HomeLayout.ROW, HomeLayout.GRID, HomeLayout.LIST}) {
            choose(R.string.settings_home_layout, mode);
            // Captions are filled in by background work, so wait: card 0, the nup, shows only
            // needs preparing, while card 1, a folder dump, leads with the 1.0.2 version from its
            // control data.
            until(() -> caption(0).equals(Tx.s(R.string.home_needs_preparing))
                    && caption(1).equals("1.0.2 · " + Tx.s(R.string.home_needs_preparing)));
            List<View> cards = cards();
            assertEquals(2, cards.size());
            assertEquals("Test Game", ((MainActivity.TileInfo) cards.get(0).getTag()).name);
            // Only GRID puts the cards inside a GridLayout.
            assertEquals(mode == HomeLayout.GRID, cards.get(0).getParent() instanceof GridLayout);
            View art = ((ViewGroup) cards.get(0)).getChildAt(0);
            if (mode == HomeLayout.LIST) {
                assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) cards.get(0)).getOrientation());
                // In LIST the art's width is the first element of HomeLayout.size for PORTRAIT at
                // 56 dp.
                assertEquals(HomeLayout.size(HomeLayout.PORTRAIT, Ui.dp(app, 56))[0], art.getLayoutParams().width);
            }
        }
    }

    @Test
    public void listSheetsAndTheProblemBadgeReadOnTheirBackgrounds() throws Exception {
        store(dump(tmp.newFolder("Dump"), T, 1));
        start(null);
        MainActivity.TileInfo card = (MainActivity.TileInfo) cards().get(0).getTag();
        // The badge becomes visible only after Home has looked at the game, so wait for it.
        until(() -> card.badge.getVisibility() == View.VISIBLE);
        // The art is the first child of the card's first child.
        View art = ((ViewGroup) ((ViewGroup) cards().get(0)).getChildAt(0)).getChildAt(0);
        // Badge and art must be filled with different colors, each read by fill().
        assertNotEquals(fill(art), fill(card.badge));
        click(Tx.s(R.string.home_add_game));
        android.widget.ListView list = dialog().getListView();
        TextView item = (TextView) list.getAdapter().getView(0, null, list);
        // The first item of the Add game sheet is drawn in the bn_text color.
        assertEquals(Ui.col(app, R.color.bn_text), item.getCurrentTextColor());
    }

    /**
     * Casts the background to GradientDrawable, so a view with any other background throws
     * ClassCastException here.
     */
    private static int fill(View v) {
        return ((android.graphics.drawable.GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Tests that pick single files through Docs run with RegularFiles, so the descriptors report a
     * regular file and its size.
     */
    @Test
    @Config(shadows = RegularFiles.class)
    public void addsADumpFolderAPickedFileACopyAndAFrontendFile() throws Exception {
        File dump = dump(tmp.newFolder("Dump"), A, 1);
        File nup = new File(tmp.newFolder("files"), "Test Game.nup");
        TestDumps.write(nup, TestDumps.nup());
        start(null);
        // Source indices follow the sheet's order as these tests use them: 0 a dump folder, 1 a
        // picked file, 3 a copy, 4 keys, 5 a pack folder.
        addGame(0);
        // A tree URI of the dump folder; its Docs id is raw: plus the path.
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + dump));
        until(() -> Game.load(app).size() == 1 && cards().size() == 1);
        assertEquals(A, Game.load(app).get(0).titleId);

        addGame(1);
        answer(doc(nup));
        until(() -> Game.load(app).size() == 2);
        Game picked = byTitle(T);
        // The nup, picked without copying, is recorded as a picked file for its game folder.
        assertTrue(PickedNup.is(app, picked.gameDir));

        // The copy is the same dump as the picked file: it takes that entry's place.
        addGame(3);
        answer(doc(nup));
        // Waits until the T entry's game folder lies under the app's storage root; the count then
        // stays at 2.
        until(() -> CopyPlan.inApp(AppStorage.root(app), byTitle(T).gameDir));
        assertEquals(2, Game.load(app).size());

        // A frontend_game extra on a new Intent adds a third dump, title B, with no picker.
        home.onNewIntent(new Intent(app, MainActivity.class)
                .putExtra("frontend_game", dump(tmp.newFolder("Sent"), B, 3).getPath()));
        until(() -> Game.load(app).size() == 3 && cards().size() == 3);
    }

    @Test
    @Config(shadows = RegularFiles.class)
    public void anEncryptedNspIsAddedOnceTheUsersKeysAreImported() throws Exception {
        File files = tmp.newFolder("keys");
        File keys = new File(files, "prod.keys"), nsp = new File(files, "Test Game.nsp");
        TestDumps.write(keys, TestDumps.keys().getBytes());
        TestDumps.write(nsp, TestDumps.nsp(false));
        // The keys file is deleted first, so the encrypted NSP is refused until keys are imported.
        Nsp.keysFile().delete();
        start(null);
        addGame(1);
        answer(doc(nsp));
        // The refusal is a dialog with some text holding home_nsp_keys_needed.
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains(Tx.s(R.string.home_nsp_keys_needed))));
        dialog().dismiss();
        // Source 4 imports prod.keys, after which the same NSP adds.
        addGame(4);
        answer(doc(keys));
        addGame(1);
        answer(doc(nsp));
        until(() -> Game.load(app).size() == 1 && cards().size() == 1);
    }

    @Test
    public void anotherDumpAsksKeepOrReplaceAndANonGameIsRefused() throws Exception {
        store(dump(tmp.newFolder("First"), T, 1));
        File second = dump(tmp.newFolder("Second"), T, 2);
        // Starts with the second dump as a frontend extra while a dump of the same title T is
        // already stored.
        start(new Intent().putExtra("frontend_game", second.getPath()));
        until(() -> dialog() != null && shadowOf(dialog()).getMessage() != null);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(Tx.s(R.string.home_another_dump_message)));
        // NEUTRAL is the button after which the one entry's gameDir is the second dump's folder.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> Game.load(app).size() == 1 && Game.load(app).get(0).gameDir.equals(second.getPath()));

        File empty = tmp.newFolder("Photos");
        home.onNewIntent(new Intent(app, MainActivity.class).putExtra("frontend_game", empty.getPath()));
        // The message gives the folder path and the two layouts a dump folder can have.
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(
                empty + " is not a dump folder: it has no base/exefs/main and no updates/<version>/exefs/main."
                        + " Pick the folder with base/ or updates/ (and dlc/)."));
        // The refused folder adds nothing.
        assertEquals(1, Game.load(app).size());
    }

    @Test
    public void aGamePageHasItsTabsAndTheAdvancedPagesReturn() throws Exception {
        store(dump(tmp.newFolder("Dump"), T, 1));
        start(null);
        // Clicking a card opens its game page.
        cards().get(0).performClick();
        idle();
        // All four tab labels are on screen together.
        for (int tab : new int[]{R.string.game_performance, R.string.game_game, R.string.game_saves, R.string.game_storage})
            assertTrue(shows(Tx.s(tab)));
        click(Tx.s(R.string.game_saves));
        assertTrue(shows(Tx.s(R.string.home_the_save_at)));
        click(Tx.s(R.string.game_storage));
        assertTrue(shows(Tx.s(R.string.home_game_files)));
        assertTrue(shows(Tx.s(R.string.home_export_pack)));

        click(Tx.s(R.string.game_performance));
        click(Tx.s(R.string.game_advanced_switches));
        assertTrue(shows("For Test Game only; these win over Settings > Advanced."));
        // A row at Auto names its default by its label.
        assertTrue(shows("Auto: Off"));
        // Clicking 30 fps stores "30" for DM_FPS_LIMIT under T only.
        click("30 fps");
        assertEquals("30", AdvancedSettings.own(app, "DM_FPS_LIMIT", T));
        // Each back press leaves one page: from the advanced switches to Performance, then to Home
        // and its single card.
        home.onBackPressed();
        assertTrue(shows(Tx.s(R.string.game_advanced_switches)));
        home.onBackPressed();
        assertTrue(cards().size() == 1);

        click(Tx.s(R.string.home_settings));
        click(Tx.s(R.string.settings_advanced));
        // The same path through Settings: back returns to the Settings list, then to Home.
        assertTrue(shows("Every switch starts at Auto: nothing is written and the app decides."));
        home.onBackPressed();
        assertTrue(shows(Tx.s(R.string.settings_home_layout)));
        home.onBackPressed();
        assertEquals(1, cards().size());
    }

    @Test
    public void foldersChosenThroughThePickersReachFolders() throws Exception {
        File dump = dump(tmp.newFolder("Dump"), T, 1);
        Game g = store(dump);
        File pack = pack(tmp.newFolder("pack"), 1), save = tmp.newFolder("save");
        start(null);
        // Opens the folders sheet directly; pick(1) is the pack row and pick(2) the save row.
        Folders.dialog(home, g);
        pick(1);
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + pack));
        // The picked tree becomes the game's packDir at once, before OK is pressed.
        assertEquals(pack.getPath(), Game.load(app).get(0).packDir);
        // OK reopens the folders sheet showing the pack just picked.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(String.join("\n", texts(dialog().getWindow().getDecorView()))
                .contains(pack.getPath() + Tx.s(R.string.prepare_picked_paren)));
        pick(2);
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + save));
        // Folders.save then reports the picked save folder.
        assertEquals(save, Folders.save(app, g));
        // A picked document that is no folder on the phone's storage is refused.
        Folders.dialog(home, Game.load(app).get(0));
        pick(1);
        // A tree from a provider other than DOCS, so Docs serves none of it.
        answer(DocumentsContract.buildTreeDocumentUri("com.example.cloud", "folder-7"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(Tx.s(R.string.err_folder_not_on_storage)));
    }

    @Test
    public void packCheatsAndModPickersReachTheirHandlers() throws Exception {
        File dump = dump(tmp.newFolder("Dump"), T, 1);
        // Touching the game first gives it a last-play time for the pack pick to keep.
        Game.touch(app, store(dump));
        start(null);
        Folders.setPack(home, T, pack(tmp.newFolder("pack"), 1));
        Game g = Game.load(app).get(0);
        // A picked pack keeps the game's last play.
        assertTrue(g.used > 0);
        File out = tmp.newFolder("export");
        // Exports into an empty folder, then waits until it holds exactly one file and PackUi
        // reports T idle.
        PackUi.exportPick(home, g);
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + out));
        until(() -> out.list().length == 1 && !PackUi.busy(T));

        PackUi.importPick(home, g);
        item(Tx.s(R.string.prepare_a_zip_file_made_by));
        // The exported file is imported back; the title turns to prepare_pack_imported, and
        // packDir becomes the app's own pack folder for the dump.
        answer(DocumentsContract.buildDocumentUri(DOCS, "raw:" + out.listFiles()[0]));
        until(() -> Tx.s(R.string.prepare_pack_imported).equals(title()));
        assertEquals(AppStorage.pack(app, dump, T).getPath(), Game.load(app).get(0).packDir);

        File lib = new File(tmp.getRoot(), "dmsh_vk.lib");
        // A file that is not a library; the wait below passes on any dialog whose title is not the
        // success one.
        TestDumps.write(lib, "not a library".getBytes());
        PackUi.importLibraryPick(home, Game.load(app).get(0), null);
        answer(doc(lib));
        until(() -> dialog() != null && !Tx.s(R.string.prepare_pack_imported).equals(title()));

        File cheats = new File(tmp.getRoot(), "inf.txt");
        // One cheat section; importing it leaves one imported file in cheats/T.
        TestDumps.write(cheats, "[Infinite]\n04000000 00000000 00000001\n".getBytes());
        CheatsUi.sheet(home, g, () -> { });
        item(app.getString(R.string.cheats_import_file));
        answer(doc(cheats));
        assertEquals(1, Cheats.importedFiles(new File(app.getFilesDir(), "cheats/" + T)).size());

        File mod = new File(tmp.getRoot(), "Big Hats.zip");
        // A zip with one romfs file; importing it leaves one entry in mods/T.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(mod))) {
            z.putNextEntry(new ZipEntry("romfs/hat.bin"));
            z.write(new byte[]{1, 2, 3});
        }
        ModsUi.sheet(home, g, () -> { });
        item(Tx.s(R.string.game_mods_import));
        answer(doc(mod));
        assertEquals(1, new File(app.getFilesDir(), "mods/" + T).list().length);
    }

    @Test
    public void launchChecksTheSaveThenStartsTheGameInItsTask() throws Exception {
        Game g = store(dump(tmp.newFolder("Dump"), T, 1));
        start(null);
        File gone = new File(tmp.getRoot(), "gone-save");
        // Points the save folder at a path that is never created.
        Prefs.folder(app, "save_" + T, gone.getPath());
        home.launch(g);
        // While the save folder is missing, no activity starts and the dialog title says so.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(Tx.s(R.string.prepare_save_folder_gone), title());

        // Clearing the folder pref lets launch go ahead.
        Prefs.folder(app, "save_" + T, null);
        home.launch(g);
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(app, GameActivity.class), game.getComponent());
        assertEquals(T, game.getStringExtra("title_id"));
        assertEquals(g.gameDir, game.getStringExtra("game"));
        assertEquals(g.packDir, game.getStringExtra("pack"));
        // NEW_TASK puts the game in its own task, and the game_return prefs record T.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(T, app.getSharedPreferences("game_return", 0).getString("title_id", null));
    }

    @Test
    public void prepareShowsItsProgressOnTheCardAndIsPausedAndResumedFromItsSheet() throws Exception {
        Game g = store(PrepareTest.dump(tmp.newFolder("games")));
        // Registered before start, so Home's bind to PackService receives this service's binder.
        PackService service = packService();
        start(null);
        home.prepareShaders(g);
        // Home only asks; the service runs nothing until onStartCommand is called below, so the
        // card's work flag reflects the request itself.
        Intent started = asked(PackService.ACTION_START);
        MainActivity.TileInfo ti = (MainActivity.TileInfo) cards().get(0).getTag();
        until(() -> ti.work);
        assertTrue(ti.sub.getText().toString().contains(Tx.s(R.string.home_preparing)));
        sheet(Tx.s(R.string.home_preparing));
        click(dialog().getWindow().getDecorView(), Tx.s(R.string.prepare_pause));
        // The service hears the start and the pause in the order the user gave them.
        Intent pause = asked(PackService.ACTION_PAUSE);
        service.onStartCommand(started, 0, 1);
        service.onStartCommand(pause, 0, 2);
        // ran also ends the GPU process once it kills itself; the sheet then shows the pause
        // reason, and the card stops working.
        ran(() -> sheetShows("Paused: by you. ") && !ti.work);
        // The sheet shows the job's own status text, read from the job file named in EXTRA_JOB.
        assertTrue(sheetShows(Job.read(new File(started.getStringExtra(PackService.EXTRA_JOB))).statusText(false)));
        click(dialog().getWindow().getDecorView(), Tx.s(R.string.prepare_resume));
        // Resume asks for a new START, run here as start id 3.
        service.onStartCommand(asked(PackService.ACTION_START), 0, 3);
        ran(() -> !ti.work && "done".equals(jobState(started)) && sheetShows(Tx.s(R.string.prepare_ready_to_play_2)));
        // The card's overlay hides once the job is done.
        assertEquals(View.GONE, ti.ov.getVisibility());
    }

    @Test
    public void aFailedPrepareShowsItsFixAndItsButtonRunsIt() throws Exception {
        File dump = PrepareTest.dump(tmp.newFolder("games"));
        // A damaged shader stops the split; the failure names Try anyway as its fix.
        TestDumps.write(new File(dump, "base/romfs/shaders/b.spv"), new byte[16]);
        Game g = store(dump);
        PackService service = packService();
        start(null);
        home.prepareShaders(g);
        Intent failing = asked(PackService.ACTION_START);
        service.onStartCommand(failing, 0, 1);
        // Waits for failed in the job file and for the first card's not-finished caption.
        ran(() -> "failed".equals(jobState(failing)) && caption(0).equals(Tx.s(R.string.home_preparing_not_finished)));
        // After a failure the menu item reads home_continue_preparing rather than home_preparing.
        sheet(Tx.s(R.string.home_continue_preparing));
        File file = new File(failing.getStringExtra(PackService.EXTRA_JOB));
        // The sheet shows the error text stored in the job file.
        assertTrue(sheetShows(Job.read(file).error()));
        // The split stopped, but a dump's generated build takes no code-only finish.
        assertFalse(sheetShows(Tx.s(R.string.prepare_finish_without_shaders)));
        click(dialog().getWindow().getDecorView(), Tx.s(R.string.prepare_try_anyway));
        Intent anyway = asked(PackService.ACTION_START);
        // Clicking Try anyway writes that flag into the same job file before the new START runs.
        assertTrue(Job.read(file).tryAnyway());
        service.onStartCommand(anyway, 0, 2);
        ran(() -> "done".equals(jobState(anyway)) && sheetShows(Tx.s(R.string.prepare_ready_to_play_2)));
    }

    @Test
    public void aGoneGameIsPickedAgainAndKeepsItsEntry() throws Exception {
        File dump = dump(tmp.newFolder("Dump"), T, 1), moved = new File(tmp.getRoot(), "Moved");
        // The name is set before the folder moves, so a kept name shows the entry survived.
        Game.rename(app, store(dump), "My Game");
        assertTrue(dump.renameTo(moved));
        start(null);
        // The caption names the missing folder by its last name, Dump.
        until(() -> caption(0).contains(GameFile.goneText("Dump")));
        pickAgain(dump(tmp.newFolder("Other"), A, 2));
        // A dump of title A is refused with text holding "holds another game".
        until(() -> dialog() != null && sheetShows("holds another game"));
        pickAgain(moved);
        // Picking the moved folder updates gameDir in place; the count stays one and the name
        // stays.
        until(() -> moved.getPath().equals(Game.load(app).get(0).gameDir)
                && caption(0).contains(Tx.s(R.string.home_needs_preparing)));
        assertEquals(1, Game.load(app).size());
        assertEquals("My Game", Game.load(app).get(0).name);
    }

    @Test
    public void aPackFolderIsTakenFromAGamesMenuAndFromAddGame() throws Exception {
        store(dump(tmp.newFolder("Dump"), T, 1));
        File pack = pack(tmp.newFolder("pack"), 1), other = pack(tmp.newFolder("other"), 1);
        start(null);
        // A long click opens the card's menu.
        cards().get(0).performLongClick();
        item(Tx.s(R.string.prepare_use_an_existing_pack));
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + pack));
        assertEquals(pack.getPath(), Game.load(app).get(0).packDir);
        // Add game source 5 takes a pack folder and replaces the game's packDir with other.
        addGame(5);
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + other));
        assertEquals(other.getPath(), Game.load(app).get(0).packDir);
    }

    @Test
    @Config(shadows = RegularFiles.class)
    public void aCopiedZipIsUnpackedAndOneWithNoDumpLeavesNothing() throws Exception {
        File zips = tmp.newFolder("zips"), game = new File(zips, "Game.zip"), photos = new File(zips, "Photos.zip");
        // Game.zip holds a dump of A under Game/, and Photos.zip holds only a.jpg under Photos/.
        zip(dump(tmp.newFolder("Game"), A, 1), game);
        File pictures = tmp.newFolder("Photos");
        TestDumps.write(new File(pictures, "a.jpg"), new byte[]{1});
        zip(pictures, photos);
        File games = CopyPlan.games(AppStorage.root(app));
        start(null);
        addGame(3);
        answer(doc(game));
        until(() -> Game.load(app).size() == 1);
        // The copy is unpacked under CopyPlan.games as the folder Game.
        assertEquals(new File(games, "Game").getPath(), Game.load(app).get(0).gameDir);
        addGame(3);
        answer(doc(photos));
        until(() -> dialog() != null && sheetShows("Photos is not a dump folder"));
        // Only Game remains under games, so the refused Photos copy left nothing behind.
        assertEquals(List.of("Game"), List.of(games.list()));
    }

    @Test
    public void theCardThePadFocusesIsTheSelectedOne() throws Exception {
        store(dump(tmp.newFolder("First"), T, 1));
        Game.rename(app, store(dump(tmp.newFolder("Second"), A, 2)), "Second");
        start(null);
        // Focus alone, with no click, makes Y act on the second card; its menu's title is the
        // card's name.
        assertTrue(cards().get(1).requestFocus());
        pressY();
        assertEquals("Second", title());
        dialog().dismiss();
        // Up on the bar, Y opens no card's menu.
        List<View> add = new ArrayList<>();
        find(home.getWindow().getDecorView(), Tx.s(R.string.home_add_game), add);
        assertTrue(add.get(0).requestFocus());
        pressY();
        // dialog() still returns the dismissed card menu, so isShowing false means no new dialog
        // opened.
        assertFalse(dialog().isShowing());
    }

    // ---------------------------------------------------------------------------------------------

    /** Picks a gone game's dump folder again from its card's menu. */
    private void pickAgain(File dump) {
        cards().get(0).performLongClick();
        item(Tx.s(R.string.home_pick_it_again));
        item(Tx.s(R.string.home_pick_dump_folder_again));
        answer(DocumentsContract.buildTreeDocumentUri(DOCS, "raw:" + dump));
    }

    /** Zips a folder as an archive of it, its files under its name. */
    private static void zip(File dir, File zip) throws IOException {
        // Entries are named after the folder plus each relative path, so everything sits under one
        // top folder; only regular files get entries.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
             java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(dir.toPath())) {
            // Casting the method reference to Iterable lets for-each walk the stream while
            // try-with-resources closes it.
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all.filter(java.nio.file.Files::isRegularFile)::iterator) {
                z.putNextEntry(new ZipEntry(dir.getName() + "/" + dir.toPath().relativize(p)));
                z.write(java.nio.file.Files.readAllBytes(p));
            }
        }
    }

    private void pressY() {
        // Calls onKeyDown directly with a Y press; no key up follows.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BUTTON_Y,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BUTTON_Y));
        idle();
    }

    /** PackService as the screen binds it, and the GPU pass's service; preparing asks for 2 GiB free. */
    private PackService packService() {
        // Registers 1 << 20 total, free and available blocks for the temporary root, enough for
        // that free-space check.
        ShadowStatFs.registerStats(tmp.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        // GPU pass bindings get a GpuProcess wrapping a fresh GpuPrepareService's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpuPrepareService.class), new PrepareTest.GpuProcess(Robolectric
                        .buildService(GpuPrepareService.class).create().get().onBind(null)));
        PackService service = Robolectric.buildService(PackService.class).create().get();
        // Registered by Intent, so binds to PackService get this instance's binder, the same one
        // the tests drive through onStartCommand.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PackService.class),
                new ComponentName(app, PackService.class), service.onBind(null));
        return service;
    }

    /** The service start the screen asked for with this action; Robolectric lists bindings among them. */
    private Intent asked(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        until(() -> {
            // Drains every queued start and keeps the last one with the action; all others,
            // bindings included, are dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a Prepare, ending the GPU pass's process when it kills itself. */
    private static void ran(BooleanSupplier done) throws InterruptedException {
        until(() -> {
            // GpuProcess.ended runs before each check of the condition.
            PrepareTest.GpuProcess.ended();
            return done.getAsBoolean();
        });
    }

    /** Opens the Prepare sheet from the first card's menu, through the item that names the job. */
    private void sheet(String item) {
        cards().get(0).performLongClick();
        item(item);
    }

    /** Whether the open sheet shows a text that holds this. */
    private static boolean sheetShows(String text) {
        return texts(dialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** Serves the documents these tests "pick": the document id is raw: plus the file's path. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        private static File file(Uri uri) {
            // substring(4) drops the raw: prefix and leaves the file path.
            return new File(DocumentsContract.getDocumentId(uri).substring(4));
        }

        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Known columns get the size, name or raw: id; any other column, mime type
                // included, gets application/octet-stream.
                row[i] = columns[i].equals("_size") ? (Object) f.length()
                        : columns[i].equals("_display_name") ? f.getName()
                        : columns[i].equals("document_id") ? "raw:" + f : "application/octet-stream";
            }
            c.addRow(row);
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Robolectric stats every descriptor as no regular file; the documents served here are files. */
    @Implements(Os.class)
    public static class RegularFiles {
        @Implementation
        protected static StructStat fstat(FileDescriptor fd) {
            // Size comes from the descriptor's channel, and is 0 if reading it fails.
            long size;
            try {
                size = new java.io.FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                size = 0;
            }
            // Mode is S_IFREG with read bits for all and the real size; every other field is 0 or
            // 1.
            return new StructStat(0, 0, OsConstants.S_IFREG | 0444, 1, 0, 0, 0, size, 0, 0, 0, 0, 0);
        }
    }

    private static Uri doc(File f) {
        return DocumentsContract.buildDocumentUri(DOCS, "raw:" + f);
    }

    /** A folder dump of the given title, with its control metadata (version 1.0.2). */
    private static File dump(File dir, String title, int seed) throws IOException {
        // The control data gives version 1.0.2; the seed varies main's content, so dumps of one
        // title differ.
        TestDumps.write(new File(dir, "base/control/control.nacp"), TestDumps.nacp());
        TestDumps.write(new File(dir, "base/exefs/main"), TestDumps.nso(seed));
        TestDumps.write(new File(dir, "base/exefs/main.npdm"), TestDumps.npdm(title));
        TestDumps.write(new File(dir, "base/romfs/data.bin"), TestDumps.random(100, seed));
        return dir;
    }

    /** A pack made for the dump of TestDumps' title with this seed. */
    private static File pack(File dir, int seed) throws IOException {
        // The first 32 characters of the seed's build id name main in both build and source_build.
        String id = TestDumps.buildId(seed).substring(0, 32);
        TestDumps.write(new File(dir, "pack.tsv"), ("format\t1\ntarget\tandroid\ntitle_id\t" + T
                + "\nname\tTest Game\nversion\t0\nromfs\tromfs\nmodules\tmain\nbuild\tmain=" + id
                + "\nsource_build\tmain=" + id + "\n").getBytes());
        TestDumps.write(new File(dir, "main.patched.bin"), new byte[16]);
        TestDumps.write(new File(dir, "main.android.key"), "k".getBytes());
        return dir;
    }

    /** Puts a game on Home as adding it would. */
    private Game store(File game) {
        // identify's result is cast to Game, so for these dumps it must be one.
        return Game.put(app, (Game) MainActivity.identify(app, game));
    }

    private MainActivity start(Intent extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) launcher.putExtras(extras);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher);
        // setup runs create, start and resume; idle then lets the first posts run.
        home = c.setup().get();
        idle();
        return home;
    }

    /** Lets a frame's time pass: drawing runs, then what the screen and the threads posted. */
    private static void idle() {
        // 20 ms is about one 60 Hz frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits for the background threads, letting the main thread run what they post. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms of real time plus an idle, for up to 60 s, then fails with not
        // reached.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("not reached");
    }

    /** Picks an item of a Settings row, then goes back to Home. */
    private void choose(int row, int item) {
        click(Tx.s(R.string.home_settings));
        click(Tx.s(row));
        // The item index is the value passed, so HomeLayout's constants are used as list
        // positions.
        shadowOf(dialog()).clickOnItem(item);
        idle();
        // Back from Settings returns to Home.
        home.onBackPressed();
    }

    /** Opens Add game and picks one of its sources. */
    private void addGame(int source) {
        click(Tx.s(R.string.home_add_game));
        shadowOf(dialog()).clickOnItem(source);
        idle();
    }

    /** Answers the picker the screen opened last. */
    private void answer(Uri picked) {
        idle();
        // Takes the next pending request; asserting non-null gives a clear failure when no picker
        // opened.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(asked);
        // Delivers RESULT_OK, with the picked URI as data, to the request's own Intent.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** Taps the item of the open list sheet that reads this text. */
    private static void item(String text) {
        android.widget.ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so any adapter item matches by its text.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static AlertDialog dialog() {
        // The latest dialog Robolectric saw, shown or not, and null before any.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title() {
        AlertDialog d = dialog();
        // null with no dialog; otherwise the title text, or "null" for a dialog with no title.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** Taps the nth Pick button of the folders sheet. */
    private void pick(int row) {
        List<View> picks = new ArrayList<>();
        find(dialog().getWindow().getDecorView(), Tx.s(R.string.prepare_pick), picks);
        // Pick buttons are counted in sheet order from 0.
        picks.get(row).performClick();
        idle();
    }

    private Game byTitle(String title) {
        for (Game g : Game.load(app)) if (g.titleId.equals(title)) return g;
        return null;
    }

    /** Home's cards, in order. */
    private List<View> cards() {
        List<View> out = new ArrayList<>();
        collect(home.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // Stops at a card and does not search its children.
        if (v instanceof HomeLayout.Item) out.add(v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String caption(int card) {
        List<View> cards = cards();
        // An empty string for a card that is not there yet, so until keeps polling instead of
        // throwing.
        if (cards.size() <= card) return "";
        return ((MainActivity.TileInfo) cards.get(card).getTag()).sub.getText().toString();
    }

    private static String jobState(Intent started) {
        try {
            return Job.read(new File(started.getStringExtra(PackService.EXTRA_JOB))).state();
        } catch (IOException e) {
            // null while the job file cannot be read yet.
            return null;
        }
    }

    private boolean shows(String text) {
        for (String t : texts(home.getWindow().getDecorView())) if (t.contains(text)) return true;
        return false;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        texts(root, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        // A hidden view and everything under it are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps what shows this text or has it as its description, even inside a folded section. */
    private void click(String text) {
        click(home.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        List<View> hits = new ArrayList<>();
        find(root, text, hits);
        assertFalse(text, hits.isEmpty());
        View v = hits.get(0);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static void find(View v, String text, List<View> out) {
        // Matches exact text or an exact content description; && binds tighter than ||.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(v.getContentDescription()))) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, out);
        }
    }
}
