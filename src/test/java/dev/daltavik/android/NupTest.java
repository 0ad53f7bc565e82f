/*
 * Builds dumps with TestDumps in a temporary folder and opens them through Nup.open: a .nup, an
 * .nsp that needs the keys file, and an .nsp whose program is stored as .ncz. Each test compares
 * what lookup and read return with the bytes TestDumps made. The .nup test also checks directory
 * listing, metadata, DumpCheck and the spec strings that name a version and section.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a .nup, an .nsp under the user's keys, and an .nsp whose program is an .ncz. */
@RunWith(RobolectricTestRunner.class)
public class NupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final String T = TestDumps.T;

    @Test
    public void readsANup() throws Exception {
        File f = new File(tmp.getRoot(), "game.nup");
        TestDumps.write(f, TestDumps.nup());
        Nup nup = Nup.open(f);
        assertEquals(1, nup.packages.size());
        Nup.Pkg base = nup.base();
        assertEquals(T, nup.programId());
        // A length of -1 reads the whole file, as the comparison with the full npdm bytes shows.
        assertArrayEquals(TestDumps.npdm(T), nup.read(nup.lookup(base, "exefs/main.npdm"), -1));
        assertArrayEquals("x".getBytes(), nup.read(nup.lookup(base, "romfs/sub/x.txt"), -1));
        List<String> names = new ArrayList<>();
        // Directories get a trailing slash, so the expected list checks both the order and which
        // entry is a folder.
        for (Nup.Node n : nup.children(nup.dir(base.romfsDir))) names.add(n.name + (n.dir ? "/" : ""));
        assertEquals(List.of("data.bin", "sub/"), names);
        assertNull(nup.lookup(base, "romfs/none"));
        assertMeta(nup);
        DumpCheck.Result r = DumpCheck.check(f, false);
        assertNull(r.error);
        assertEquals(TestDumps.buildId(7), r.buildIds.get("main"));
        // Index 0 from DumpCheck.versionPath gives the same spec as the "base" selector, and parse
        // reads that selector back; a bare path is no spec, so parse returns null.
        assertEquals(Nup.spec(f, "base", "romfs"), DumpCheck.versionPath(f, 0, "romfs"));
        assertEquals("base", Nup.parse(Nup.spec(f, "base", "romfs")).selector);
        assertNull(Nup.parse(f.getPath()));
    }

    static void assertMeta(Nup nup) throws Exception {
        Nup.Meta meta = nup.gameMeta();
        assertEquals("Test Game", meta.title);
        assertEquals("Test Maker", meta.publisher);
        assertEquals("1.0.2", meta.version);
        assertArrayEquals(TestDumps.ICON, meta.icon);
    }

    @Test
    public void readsAnNspWithTheUsersKeys() throws Exception {
        File nsp = new File(tmp.getRoot(), "game.nsp");
        TestDumps.write(nsp, TestDumps.nsp(false));
        // With the keys file gone, opening throws Refused whose plain text is the keys-needed
        // string; writing the keys afterwards lets the same file open.
        Nsp.keysFile().delete();
        Nsp.Refused refused = assertThrows(Nsp.Refused.class, () -> Nup.open(nsp));
        assertEquals(NxApp.app.getString(R.string.home_nsp_keys_needed), refused.plain);
        TestDumps.write(Nsp.keysFile(), TestDumps.keys().getBytes());
        Nup nup = Nup.open(nsp);
        Nup.Pkg base = nup.base();
        // The title id is a number; formatting it as 16 upper-case hex digits gives the same
        // string as T.
        assertEquals(T, String.format("%016X", base.titleId));
        assertArrayEquals(TestDumps.nso(9), nup.read(nup.lookup(base, "exefs/main"), -1));
        assertArrayEquals(TestDumps.random(0x5000, 9), nup.read(nup.lookup(base, "romfs/data.bin"), -1));
        assertMeta(nup);
        assertEquals(T, DumpCheck.check(nsp, false).titleId);
    }

    @Test
    public void restoresAnNczThroughZstd() throws Exception {
        File nsp = new File(tmp.getRoot(), "game.nsp");
        TestDumps.write(nsp, TestDumps.nsp(true));
        TestDumps.write(Nsp.keysFile(), TestDumps.keys().getBytes());
        Nup nup = Nup.open(nsp);
        Nup.Pkg base = nup.base();
        // With nsp(true) the program is stored compressed, yet reads return the same bytes as the
        // uncompressed dump.
        assertArrayEquals(TestDumps.random(0x5000, 9), nup.read(nup.lookup(base, "romfs/data.bin"), -1));
        assertArrayEquals(TestDumps.npdm(T), nup.read(nup.lookup(base, "exefs/main.npdm"), -1));
    }
}
