package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The games list: names, renames and order kept through Prefs, and the matching of duplicates. */
@RunWith(RobolectricTestRunner.class)
public class GameListTest {
    private final Context c = NxApp.app;

    @Test
    public void namesRenamesAndOrderOutliveARestart() {
        Game a = Game.put(c, new Game("0100000000010000", "Alpha", "/g/alpha.nsp", "/p/alpha"));
        Game b = Game.put(c, new Game("0100000000020000", "Beta", "/g/beta.nsp", "/p/beta"));
        Game.rename(c, a, "  My\tAlpha  ");
        List<String> order = Prefs.gameOrder(c);
        order.add(b.orderId());
        order.add(a.orderId());
        Prefs.gameOrder(c, order);

        // A restart reads everything back from the stores.
        List<Game> games = Game.load(c);
        assertEquals("My Alpha", games.get(0).name);
        assertTrue(Game.renamed(c, games.get(0)));
        assertEquals(Arrays.asList(b.orderId(), a.orderId()), Prefs.gameOrder(c));
        // Added again under its own name, the game keeps the user's name.
        Game.put(c, new Game("0100000000010000", "Alpha", "/g/alpha.nsp", "/p/alpha"));
        assertEquals("My Alpha", Game.load(c).get(0).name);
        assertEquals(2, Game.load(c).size());
        // An empty name, or the original one, goes back to the game's own name.
        Game.rename(c, Game.load(c).get(0), "");
        assertEquals("Alpha", Game.load(c).get(0).name);
        assertFalse(Game.renamed(c, Game.load(c).get(0)));
    }

    @Test
    public void sameGameIsTitleAndFolderOrKey() {
        Game a = new Game("0100000000010000", "A", "/g/./x.nsp", "/p1");
        Game b = new Game("0100000000010000", "B", "/g/y.nsp", "/p2", 50);
        Game other = new Game("0100000000030000", "C", "/g/x.nsp", "/p3");
        List<Game> list = Arrays.asList(a, other, b);
        assertEquals(Arrays.asList(0), GameList.matches(list, "0100000000010000".toLowerCase(), "/g/x.nsp", null, g -> null));
        assertEquals(Arrays.asList(0, 2), GameList.matches(list, "0100000000010000", "/z.nsp", "k", g -> "k"));
        // The ready entry wins over the more recent one, and sits where the group began.
        List<Game> merged = GameList.collapse(list, g -> "k", g -> g == a);
        assertEquals(2, merged.size());
        assertSame(a, merged.get(0));
        assertSame(other, merged.get(1));
        assertSame(b, GameList.collapse(list, g -> "k", g -> false).get(0));
        assertEquals(3, GameList.collapse(new ArrayList<>(list), g -> null, g -> true).size());
    }
}
