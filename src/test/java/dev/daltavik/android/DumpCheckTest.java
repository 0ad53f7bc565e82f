/*
 * Builds dumps with TestDumps, where the index passed to folder() picks a distinct build, and
 * checks three stages. DumpCheck.check reads the title, version and main build id and makes a work
 * folder beside the dump, or names what a broken or empty folder lacks. DumpLayout.find generates
 * a profile that Profile can find again by build key, together with its games folder and the
 * values of game.tsv. A pack whose build matches its dump passes PackCheck once its key file
 * exists, and is refused for a dump of another build.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Identifying a folder dump, the profile generated from it, and the build gate of a pack made from it. */
@RunWith(RobolectricTestRunner.class)
public class DumpCheckTest {
    /**
     * Each test gets fresh folders, removed afterwards, so dumps of different builds never share a
     * parent.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final String T = TestDumps.T;

    @Test
    public void identifiesADumpAndSaysWhatABrokenOneLacks() throws Exception {
        // Index 1 picks the build; TestDumps.buildId(1) is the id the check must report as main.
        File dump = TestDumps.folder(tmp.newFolder("Game"), 1);
        DumpCheck.Result r = DumpCheck.check(dump, false);
        assertNull(r.error);
        assertEquals(T, r.titleId);
        assertEquals(0, r.version);
        assertEquals(TestDumps.buildId(1), r.buildIds.get("main"));
        // The work folder goes in the dump's parent as <title>-work/<buildKey>/ondevice, keyed by
        // the build key the check returned.
        assertTrue(new File(dump.getParentFile(), T + "-work/" + r.buildKey + "/ondevice").isDirectory());

        File broken = TestDumps.folder(tmp.newFolder("Broken"), 1);
        // Without main.npdm the error lists all three places it is looked for; the full text is
        // asserted, so any change to the wording breaks this test.
        assertTrue(new File(broken, "base/exefs/main.npdm").delete());
        r = DumpCheck.check(broken, false);
        assertEquals(broken + " has no main.npdm (base/exefs/, updates/<version>/exefs/ or exefs/).", r.error);
        // A folder with nothing in it is not taken for a broken dump but reported as no dump at
        // all.
        assertTrue(DumpCheck.check(tmp.newFolder("Empty"), false).error.contains("is not a dump folder"));
    }

    @Test
    public void aGeneratedProfileIsFoundAgainWithItsGamesDir() throws Exception {
        File dump = TestDumps.folder(tmp.newFolder("Game"), 2);
        DumpLayout.Found found = DumpLayout.find(dump);
        assertNull(found.error);
        String key = found.profile.buildKey;
        // The key is made from version 0 and the build ids, and reading the dump folder again
        // gives the same key.
        assertEquals(Profile.buildKey(0, found.buildIds), key);
        assertEquals(key, Profile.dumpKey(dump, T));
        // Profile.of returns the profile generated from the dump, named after the dump's Test
        // Game.
        Profile of = Profile.of(T);
        assertTrue(of.generated);
        assertEquals("Test Game", of.name);
        assertEquals(key, of.buildKey);
        // The build map is keyed by version, here 0L, and maps each module to its build id.
        assertEquals(TestDumps.buildId(2), of.buildMap().get(0L).get("main"));
        File games = Profile.gamesDir(T, key);
        assertEquals(games, Profile.forBuild(T, key).gamesDir);
        assertTrue(new File(games, T).isDirectory());
        // With the generated profile present, nothing is reported missing for the title.
        assertNull(Profile.missing(T, "Test Game"));
        // A build key no dump produced finds no profile.
        assertNull(Profile.forBuild(T, "0-0000000000000000"));
        // The packer's steps add the shader scan to game.tsv; the profile reads it afresh.
        Files.write(new File(games, T + "/game.tsv").toPath(), "build\tx\nshader_inputs\tabc\nshader_total\t12\n".getBytes());
        // Rows written after the profile was generated are seen both by forBuild and by of.
        assertEquals("abc", Profile.forBuild(T, key).shaderInputs);
        assertEquals(12, Profile.of(T).shaderTotal);
    }

    @Test
    public void packCheckAcceptsItsBuildAndRefusesAnother() throws Exception {
        File dump = TestDumps.folder(tmp.newFolder("Game"), 3);
        assertNull(DumpCheck.check(dump, false).error);
        // The pack names its build by the first 32 hex digits of the dump's main build id.
        String id = TestDumps.buildId(3).substring(0, 32);
        File packDir = tmp.newFolder("pack");
        TestDumps.write(new File(packDir, "pack.tsv"), ("format\t1\ntarget\tandroid\ntitle_id\t" + T + "\nname\tTest Game\nversion\t0\n"
            + "romfs\tromfs\nmodules\tmain\nbuild\tmain=" + id + "\nsource_build\tmain=" + id + "\n").getBytes());
        // A 16-byte patched module stands in the pack folder so that only the key file is lacking.
        TestDumps.write(new File(packDir, "main.patched.bin"), new byte[16]);
        Pack pack = Pack.read(packDir);
        // The blocking text names the missing key file; once it is written, nothing blocks.
        assertTrue(PackCheck.blocking(NxApp.app, pack, dump).contains("main.android.key is missing"));
        TestDumps.write(new File(packDir, "main.android.key"), "k".getBytes());
        assertNull(PackCheck.blocking(NxApp.app, pack, dump));

        // Index 4 gives a dump of a different build, which BuildCheck classes as OTHER_BUILD and
        // PackCheck turns into its fixed refusal text.
        File other = TestDumps.folder(tmp.newFolder("Other"), 4);
        assertNull(DumpCheck.check(other, false).error);
        BuildCheck.Result refused = BuildCheck.build(pack, other);
        assertEquals(BuildCheck.Kind.OTHER_BUILD, refused.kind);
        assertEquals("This pack does not match the imported version and its modules. Prepare this dump again.", PackCheck.blocking(NxApp.app, pack, other));
        assertNotNull(refused.message);
    }
}
