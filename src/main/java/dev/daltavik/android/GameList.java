/*
 * Finds the entries of the games list that are one game. Two entries are the same game when they
 * have the same title id (in any case) and either the same folder once the path is made canonical,
 * or the same dump key. matches gives the places of such entries for one new game; collapse merges
 * the list's own duplicates, keeping per group a ready entry first, then the most recently used
 * one, at the place of the group's first entry. Nothing here touches the saved list.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Matching of the games list's entries that are the same game. */
final class GameList {

    private GameList() {}

    /** What matching needs of an entry. */
    interface View {
        String titleId();
        String gameDir();
        long used();
    }

    /** The canonical form of a path, the absolute one when the disk cannot say; "" for null. */
    static String canon(String dir) {
        if (dir == null) return "";
        File f = new File(dir);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * The places, in list order, of the entries that are the game (titleId, gameDir, key). keyOf is
     * asked only for entries of the same title in another folder; a null key never matches.
     */
    static <T extends View> List<Integer> matches(List<T> list, String titleId, String gameDir,
                                                  String key, Function<T, String> keyOf) {
        List<Integer> out = new ArrayList<>();
        String dir = canon(gameDir);
        for (int i = 0; i < list.size(); i++) {
            if (same(list.get(i), titleId, dir, key, keyOf)) out.add(i);
        }
        return out;
    }

    private static <T extends View> boolean same(T e, String titleId, String dir, String key,
                                                 Function<T, String> keyOf) {
        if (e.titleId() == null || !e.titleId().equalsIgnoreCase(titleId)) return false;
        if (canon(e.gameDir()).equals(dir)) return true;
        return key != null && key.equals(keyOf.apply(e));
    }

    /**
     * A new list with each group of entries that are one game reduced to one: a ready entry before
     * others, then the highest used time, then the first. The kept entry is the same object and sits
     * at the place of its group's first entry.
     */
    static <T extends View> List<T> collapse(List<T> list, Function<T, String> keyOf,
                                             Predicate<T> ready) {
        List<T> out = new ArrayList<>();
        boolean[] taken = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (taken[i]) continue;
            T first = list.get(i);
            List<Integer> group = matches(list, first.titleId(), first.gameDir(), keyOf.apply(first), keyOf);
            T best = first;
            // Readiness reads pack data, so it is asked only when there is something to choose.
            boolean bestReady = group.size() > 1 && ready.test(first);
            for (int j : group) {
                if (j <= i || taken[j]) continue;
                taken[j] = true;
                T e = list.get(j);
                boolean r = ready.test(e);
                if (r && !bestReady || r == bestReady && e.used() > best.used()) {
                    best = e;
                    bestReady = r;
                }
            }
            out.add(best);
        }
        return out;
    }
}
