/*
 * Tests how shader libraries are recognised and imported, on library files that the helpers write
 * byte by byte. library writes a little-endian header of magic, a version value, the id fields for
 * chain, runtime, game and inputs, the entry count and the offsets. A table of 64-byte entries in
 * key order follows, then the blobs back to back. pack writes a pack folder and registers a
 * profile whose game.tsv names the same INPUTS as the headers. The tests check the game page's
 * shader card text, the import through the picker and its worker thread, the header checks in
 * importProblem and the shader map rules.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/** The shader library rules and the game page's shader card, on library files the tests write. */
@RunWith(RobolectricTestRunner.class)
public class ShaderLibsTest {
    /**
     * Hex ids written into headers; importProblem is checked against CHAIN and RUNTIME, so a
     * library built with them for TITLE is accepted.
     */
    static final String TITLE = "0100000000010000", CHAIN = "ffef6249a256", RUNTIME = "4e5aa1485a71";
    /**
     * MAIN is main's build in pack.tsv; INPUTS also goes into game.tsv, so a header and the
     * profile agree.
     */
    static final String INPUTS = "5e7c0a11d2b3", MAIN = "00112233445566778899aabbccddeeff";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a library in the app's header layout, one entry per key with its bytes as the blob. */
    static File library(File lib, String chain, String game, Map<String, byte[]> blobs) throws IOException {
        // TreeMap orders the keys as strings; for lowercase hex keys of equal length this is also
        // numeric order.
        TreeMap<String, byte[]> sorted = new TreeMap<>(blobs);
        // The table starts at 128 with 64 bytes per entry, and the blobs follow it: with one entry
        // blobOff is 192, with none it is 128.
        int n = sorted.size(), blobOff = 128 + 64 * n, size = 0;
        for (byte[] b : sorted.values()) size += b.length;
        // The buffer is exactly header, table and blobs, so the file length equals blobOff plus
        // size, which importProblem compares with the header.
        ByteBuffer out = ByteBuffer.allocate(blobOff + size).order(ByteOrder.LITTLE_ENDIAN);
        // After the id fields come the count, table offset 128, two 0/blobOff pairs, and then the
        // blob start and total size as longs.
        out.putInt(ShaderLibs.MAGIC).putInt(1).put(ShaderLibs.field(chain)).put(ShaderLibs.field(RUNTIME))
                .put(ShaderLibs.field(game)).put(ShaderLibs.field(INPUTS))
                .putInt(n).putInt(128).putInt(0).putInt(blobOff).putInt(0).putInt(blobOff)
                .putLong(blobOff).putLong(size);
        int i = 0, at = 0;
        for (Map.Entry<String, byte[]> e : sorted.entrySet()) {
            // Each entry holds the hex key as an unsigned 64-bit number, then the blob's offset
            // within the blob region and its length.
            out.position(128 + 64 * i++);
            out.putLong(Long.parseUnsignedLong(e.getKey(), 16)).putLong(at).putLong(e.getValue().length);
            // Each blob goes at blobOff plus the running offset at, so the blobs lie back to back
            // in key order.
            out.position(blobOff + at);
            out.put(e.getValue());
            at += e.getValue().length;
        }
        // The library path under the pack's shaders folder may not exist yet.
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), out.array());
        return lib;
    }

    /**
     * A pack folder of the title that Pack.read takes, and the title's profile, generated from
     * its build as a dump registers it, whose shader scan is done. Returns the build's key.
     */
    static String pack(File dir, File dump) throws IOException {
        // pack.tsv is tab-separated key and value lines: the title, module main, the shaders
        // folder, and MAIN as both main's build and its source build.
        Files.write(new File(dir, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t" + TITLE
                + "\nname\tGame\nversion\t0\nromfs\tbase/romfs\nmodules\tmain\nshaders\tshaders\nbuild\tmain="
                + MAIN + "\nsource_build\tmain=" + MAIN + "\n").getBytes(StandardCharsets.UTF_8));
        // Zero-filled files of 16 and 32 bytes for the module and its key.
        Files.write(new File(dir, "main.patched.bin").toPath(), new byte[16]);
        Files.write(new File(dir, "main.android.key").toPath(), new byte[32]);
        // main's hash is MAIN repeated, 64 hex digits.
        Profile p = Profile.register(dump, TITLE, "Game", 0, Map.of("main", MAIN + MAIN));
        // shader_inputs here matches the INPUTS written into library headers.
        Files.write(new File(p.gamesDir, TITLE + "/game.tsv").toPath(),
                ("shader_inputs\t" + INPUTS + "\n").getBytes(StandardCharsets.UTF_8));
        return p.buildKey;
    }

    /** The home screen; its background's frames wait for a clock that stands still. */
    private static MainActivity home() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The game page of a game, as the texts on screen. */
    private static String page(MainActivity app, Game g) {
        // Idles so the page's rows are built before their texts are read.
        GameSettings.open(app, g);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        texts(app.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Every TextView's text on its own line, hidden ones included.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void shaderCardShowsTheStateOfThePacksLibrary() throws IOException {
        MainActivity app = home();
        File pack = tmp.newFolder("pack"), game = tmp.newFolder("game");
        pack(pack, game);
        Game g = new Game(TITLE, "Game", game.getPath(), pack.getPath());
        String none = app.getString(R.string.prepare_the_pack_has_no_shaders);
        String older = app.getString(R.string.prepare_the_pack_s_shaders_were);
        String checking = app.getString(R.string.game_check_title);
        // A pack without a library file shows the no-shaders text.
        assertTrue(page(app, g).contains(none));

        // A library translated for an older chain.
        File own = new File(pack, "shaders/v-" + CHAIN + "/dmsh_vk.lib");
        // The folder is named for CHAIN but the header carries another chain, so the library
        // counts as older.
        library(own, "30a7ebc749cc", TITLE, Map.of());
        assertTrue(page(app, g).contains(older));

        // With a matching chain, none of the three notes appear.
        library(own, CHAIN, TITLE, Map.of());
        String current = page(app, g);
        assertFalse(current.contains(none) || current.contains(older) || current.contains(checking));

        // A sampled-keep.json beside the library turns the card to the checking state.
        Files.write(new File(own.getParentFile(), "sampled-keep.json").toPath(),
                "{\"kept\": true}".getBytes(StandardCharsets.UTF_8));
        assertTrue(page(app, g).contains(checking));
    }

    /** Picks a file as the library to import, waits for the import to end, and returns what it says. */
    private static String importLibrary(MainActivity app, Game g, File lib) throws InterruptedException {
        PackUi.importLibraryPick(app, g, null);
        // The activity the pick started is answered with a file URI to the library.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(lib)));
        shadowOf(Looper.getMainLooper()).idle();
        // The import runs on a thread named nx-pack-zip; joining it and then idling a second lets
        // its result dialog be posted and shown.
        join("nx-pack-zip");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder out = new StringBuilder();
        texts(said.getWindow().getDecorView(), out);
        // Dismissed so that the next import's dialog becomes the latest.
        said.dismiss();
        return out.toString();
    }

    /** Waits for the threads of a name to end. */
    static void join(String name) throws InterruptedException {
        // Only live threads are listed, and each gets up to 60 seconds to finish.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(60_000);
    }

    @Test
    public void importRefusesAnotherGamesLibraryAndFilesItsOwn() throws Exception {
        MainActivity app = home();
        // The player has given the app all files access.
        ShadowEnvironment.addExternalDir(tmp.newFolder("storage").getPath());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File pack = tmp.newFolder("pack"), game = tmp.newFolder("game");
        pack(pack, game);
        Game g = new Game(TITLE, "Game", game.getPath(), pack.getPath());

        // A library for another title is refused with that title in the message, and the pack
        // lists no library versions afterwards.
        assertTrue(importLibrary(app, g, library(tmp.newFile("other.lib"), CHAIN, "0100000000020000", Map.of()))
                .contains("The shader library belongs to another game (0100000000020000)"));
        assertEquals(List.of(), Pack.libraryVersions(pack));

        // The game's own library is accepted, after which the pack reports no library problem.
        assertTrue(importLibrary(app, g, library(tmp.newFile("own.lib"), CHAIN, TITLE, Map.of()))
                .contains(app.getString(R.string.prepare_it_is_this_app_version)));
        assertNull(Pack.libraryProblem(pack, TITLE));
    }

    @Test
    public void headerAndTableRulesTellALibraryApart() throws IOException {
        // One entry with key a1 and a two-byte blob.
        File lib = library(tmp.newFile("a.lib"), CHAIN, TITLE, Map.of("00000000000000a1", new byte[] {1, 2}));
        ShaderLibs.Header h = ShaderLibs.header(lib);
        // With the true length and matching ids there is no problem. One byte short, another
        // runtime, or a non-null last argument each give their own message, and a null header
        // reads as no library.
        assertNull(ShaderLibs.importProblem(h, lib.length(), TITLE, CHAIN, RUNTIME, "", null));
        assertTrue(ShaderLibs.importProblem(h, lib.length() - 1, TITLE, CHAIN, RUNTIME, "", null)
                .contains("shader data"));
        assertTrue(ShaderLibs.importProblem(h, lib.length(), TITLE, CHAIN, "30a7ebc749cc", "", null)
                .contains("translator"));
        assertTrue(ShaderLibs.importProblem(h, lib.length(), TITLE, CHAIN, RUNTIME, "", "other")
                .contains("other shader tables"));
        assertTrue(ShaderLibs.importProblem(null, 0, TITLE, CHAIN, RUNTIME, "", null).contains("not a shader library"));
        // 200 zero bytes do not parse as a header.
        Files.write(lib.toPath(), new byte[200]);
        assertNull(ShaderLibs.header(lib));
    }

    @Test
    public void mapRulesLeaveOutOnlyOptionalShadersOfOtherVersions() throws IOException {
        File game = tmp.newFolder("game"), split = tmp.newFile("split.tsv");
        // Map columns are key.bin, size, hash, a dash and source; b2's source lies under an update
        // capture for v65536.
        Files.write(new File(game, "shader_map.tsv").toPath(), ("# key\tsize\thash\t-\tsource\n"
                + "00000000000000a1.bin\t1\tx\t-\tromfs/a.spv#0\n"
                + "00000000000000b2.bin\t1\tx\t-\tupdates/v65536/glslc_capture/b.glslc#0\n"
                + "00000000000000c3.bin\t1\tx\t-\tromfs/c.spv#0\n").getBytes(StandardCharsets.UTF_8));
        Files.write(split.toPath(), "00000000000000a1.bin\t1\tx\t-\tromfs/a.spv#0\n".getBytes(StandardCharsets.UTF_8));
        // The split lists only a1, so the two maps differ.
        assertFalse(ShaderLibs.sameMap(new File(game, "shader_map.tsv"), split));
        // b2 is listed without a version, and c3 with 65536.
        Files.write(new File(game, "shader_optional.tsv").toPath(),
                "00000000000000b2\n00000000000000c3\t65536\n".getBytes(StandardCharsets.UTF_8));
        // The split lacks b2 and c3: version 0 gets null, while 65536 gets both keys.
        assertNull(ShaderLibs.absentOptional(game, split, 0));
        assertEquals(List.of("00000000000000b2", "00000000000000c3"), ShaderLibs.absentOptional(game, split, 65536));
        // Only b2's source is under updates/v65536, so for version 0 it alone is another version's
        // key, and 65536 is the one other version.
        assertEquals(java.util.Set.of("00000000000000b2"), ShaderLibs.otherVersionKeys(game, 0));
        assertEquals(List.of(65536L), ShaderLibs.otherVersions(game, 0));
        // Without shader_seen.tsv there is no selection.
        assertNull(ShaderLibs.selection(game));
        Files.write(new File(game, "shader_seen.tsv").toPath(), "00000000000000c3\nffffffffffffffff\n".getBytes(StandardCharsets.UTF_8));
        // Of the seen keys only c3 is in the map, and the all-f key is dropped.
        assertEquals(List.of("00000000000000c3"), ShaderLibs.selection(game));
    }
}
