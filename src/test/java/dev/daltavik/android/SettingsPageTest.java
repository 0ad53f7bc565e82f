/*
 * Opens a test game's settings page in MainActivity and checks it through the view tree. One test
 * picks a GPU driver and a language, and another checks that the recommendation card shows the
 * profile's rules and that Recommended clears the stored keys. The others apply a resolution
 * preset and run cheats through import, toggling, export and reading back. setUp registers a
 * profile, appends its settings, records GL facts and opens the page. The static helpers find,
 * first, collect, idle and dialog are shared with SavesTabTest.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A game's page as MainActivity opens it: rows, the recommendation card, presets, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * Title id of the registered profile; per-game preference keys end in "@" + T.
     */
    static final String T = "0100000000010000";
    MainActivity app;
    Game game;

    @Before
    public void openTheGamesPage() throws IOException {
        File dump = Files.createTempDirectory("dump").toFile();
        // register must already have written profile.tsv: Files.write given only APPEND does not
        // create a missing file.
        Profile p = Profile.register(dump, T, "Test Game", 0, Map.of("main", "0123456789abcdef0123456789abcdef"));
        // Each appended line is a tab-separated key and value: flags, two resolution presets, one
        // scene and the recommend rules the card shows.
        Files.write(new File(p.gamesDir, "profile.tsv").toPath(), String.join("\n",
                "flags\tdrs steps",
                "presets\tp1|Sharp|1920x1080|default|0|1920|1080|open;p2|Fast|1280x720|fixed|360|1280|720|measured",
                "scenes\thalf|Half|fixed|0.5|arg",
                "recommend\tdrs=70;vulkan>=1.3?drs=50;hold60=on", "").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // vulkan 1.3.2 meets the vulkan>=1.3 rule, so the card expects drs 50 rather than the
        // default 70.
        Prefs.rememberGlFacts(NxApp.app, "driver=Adreno\nvulkan=1.3.2");
        game = new Game(T, "Test Game", dump.getPath(), Files.createTempDirectory("pack").toString());
        Prefs.background(NxApp.app, 1); // plain: the star field redraws on every frame
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameSettings.open(app, game);
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper; tests call it after each action that posts UI
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the row whose title is given, or of the whole page for null. */
    List<String> texts(String title) {
        // With null the whole window is collected. Otherwise assertNotNull fails with the title as
        // its message if no text matches, and the search climbs to the clickable row.
        View root = app.getWindow().getDecorView();
        View row = title == null ? root : find(root, title);
        assertNotNull(title, row);
        while (title != null && !row.isClickable()) row = (View) row.getParent();
        List<String> out = new ArrayList<>();
        collect(row, out);
        return out;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given one exactly, or null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The first view of that type in the tree, or null. */
    static <V> V first(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        // The instanceof test in the loop condition makes leaf views skip the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = first(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    static void collect(View v, List<String> out) {
        // Only the view's own visibility is checked, so a visible TextView under a hidden parent
        // is still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    void tap(String title) {
        // The title must be on the page: a miss leaves row null and the loop below throws.
        View row = find(app.getWindow().getDecorView(), title);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        idle();
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rowsStoreTheirValueAndShowItAgain() throws IOException {
        // Installs a driver zip whose meta.json names it "Turnip 25" under the id Turnip25; the
        // row is then expected to show that name.
        GpuDriver.install(app, GpuDriverTest.zip("meta.json", "{\"name\":\"Turnip 25\"}",
                "libvulkan_freedreno.so", "ELF"), "Turnip25");
        tap(Tx.s(R.string.common_gpu_driver));
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals("Turnip25", GpuDriver.choice(app, T));
        assertTrue(texts(Tx.s(R.string.common_gpu_driver)).contains("Turnip 25"));

        // Moves the page to tab 1 and redraws it there, where the language row lives.
        GameSettings.stepTab(game, 1);
        app.gameSettingsTop();
        tap(Tx.s(R.string.game_game_language));
        shadowOf(dialog()).clickOnItem(4);
        idle();
        // Item 4 is expected to store "de" under "lang@" + T and show Deutsch.
        assertEquals("de", Prefs.of(app).getString("lang@" + T, null));
        assertTrue(texts(Tx.s(R.string.game_game_language)).contains("Deutsch"));
    }

    @Test
    public void cardShowsWhatRecommendDerivesAndRecommendedClearsTheKeys() {
        // From the recommend line, drs=70 is replaced by 50 because vulkan>=1.3 holds, and
        // hold60=on is added.
        String page = String.join("\n", texts(null));
        assertTrue(page, page.contains(Tx.s(R.string.game_recommended_for_this_phone)));
        assertTrue(page, page.contains("Dynamic resolution 50%"));
        assertTrue(page, page.contains("Hold 60 on"));

        // Stores own values first so that confirming Recommended has keys to clear.
        Prefs.drs(app, T, 2);
        Prefs.hold60(app, T, false);
        app.gameSettingsTop();
        idle();
        tap(Tx.s(R.string.game_recommended));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button, drs is no longer the game's own and the hold60 key is gone.
        assertFalse(Prefs.ownDrs(app, T));
        assertFalse(Prefs.of(app).contains("hold60@" + T));
        assertTrue(texts(Tx.s(R.string.common_dynamic_resolution)).contains(GameSettings.drsValue(4)));
    }

    @Test
    public void resolutionPresetIsAppliedAndShown() {
        tap(Tx.s(R.string.common_resolution));
        // Child 1 of the preset group is expected to be "Fast" with its details after a newline;
        // checking id 2 must store p2 as the preset, 1280x720 as the window and p2 as the scene.
        RadioGroup group = first(dialog().getWindow().getDecorView(), RadioGroup.class);
        assertTrue(((TextView) group.getChildAt(1)).getText().toString().startsWith("Fast\n"));
        group.check(2);
        idle();
        assertEquals("p2", Prefs.resPreset(app, T));
        assertEquals("1280x720", Prefs.startWindow(app, T));
        assertEquals("p2", Prefs.startScene(app, T));
        assertTrue(String.join("|", texts(Tx.s(R.string.common_resolution))).contains("Fast"));
    }

    /** Answers the document picker the page started with this Uri. */
    void picked(Uri uri) {
        // Idles so the result handling posted to the main looper runs before the caller asserts.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        idle();
    }

    @Test
    public void cheatsImportTurnOnAndOffExportAndReadBack() {
        GameSettings.stepTab(game, 1);
        app.gameSettingsTop();
        idle();
        Uri file = Uri.parse("content://picker/my-cheats.txt");
        // Serves the CheatsTest file for the picked Uri; item 0 of the files sheet starts the
        // import.
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(CheatsTest.FILE));
        tap(app.getString(R.string.cheats_files_title));
        shadowOf(dialog()).clickOnItem(0);
        picked(file);
        File folder = CheatsUi.folder(app, T);
        // The import is stored under the cheats' BUILD name, not the picked file name.
        assertEquals(CheatsTest.BUILD + ".txt", Cheats.importedFiles(folder).get(0).getName());
        assertTrue(texts(app.getString(R.string.cheats_files_title)).contains(app.getString(R.string.cheats_imported_count, 1)));

        View row = find(app.getWindow().getDecorView(), app.getString(R.string.cheats_title));
        while (!row.isClickable()) row = (View) row.getParent();
        // Each click flips Prefs.cheats, and three clicks leave cheats on before the export.
        CompoundButton master = first(row, CompoundButton.class);
        master.performClick();
        assertTrue(Prefs.cheats(app, T));
        master.performClick();
        assertFalse(Prefs.cheats(app, T));
        master.performClick();
        // Speed is turned on and off again, so only Inf Health stays enabled.
        Prefs.cheatOn(app, T, "Inf Health", true);
        Prefs.cheatOn(app, T, "Speed", true);
        Prefs.cheatOn(app, T, "Speed", false);

        // The export writes into this buffer through the registered output stream.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Uri out = Uri.parse("content://picker/cheats.zip");
        shadowOf(app.getContentResolver()).registerOutputStream(out, zip);
        tap(app.getString(R.string.cheats_files_title));
        shadowOf(dialog()).clickOnItem(2);
        picked(out);
        // Clears the file, the switch and the enabled set, so the checks below can only pass if
        // the zip brings all three back.
        Cheats.remove(folder, CheatsTest.BUILD + ".txt");
        Prefs.cheats(app, T, false);
        Prefs.cheatsOn(app, T, Set.of());

        Uri back = Uri.parse("content://picker/back.zip");
        shadowOf(app.getContentResolver()).registerInputStream(back, new ByteArrayInputStream(zip.toByteArray()));
        tap(app.getString(R.string.cheats_files_title));
        shadowOf(dialog()).clickOnItem(2);
        picked(back);
        assertEquals(1, Cheats.importedFiles(folder).size());
        assertTrue(Prefs.cheats(app, T));
        assertEquals(Set.of("Inf Health"), Prefs.cheatsOn(app, T));
    }
}
