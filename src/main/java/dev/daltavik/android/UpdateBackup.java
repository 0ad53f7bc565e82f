/*
 * Backs up game saves before an app update: one item per user's save folder, written as a zip
 * into the game's backups folder, named by the run's time stamp and the user's tag. An item whose
 * backups folder cannot be written (no all-files access, or a place that refuses files) is
 * blocked: "in-app" when the save lies in the app's own storage, which the update keeps,
 * "no-access" otherwise. A save equal to its newest backup is left unchanged, one being played is
 * skipped.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class UpdateBackup {
    private UpdateBackup() {}

    /** One user's save folder of one game. */
    static final class Item {
        final String titleId, name, user;
        /** The folder copied, the game's save folder, and where its backups go. */
        final File dir, save, backups;
        /** Whether backups can go to the backups folder. */
        final boolean current;

        Item(String titleId, String name, String user, File dir, File save, File backups,
             boolean current) {
            this.titleId = titleId;
            this.name = name;
            this.user = user;
            this.dir = dir;
            this.save = save;
            this.backups = backups;
            this.current = current;
        }
    }

    /** What happened to an item. */
    enum Outcome { BACKED_UP, UNCHANGED, EMPTY, IN_USE, FAILED, BLOCKED }

    /** An item's outcome, with a detail: the reason or the error. */
    static final class Result {
        final Item item;
        final Outcome outcome;
        final String detail;

        Result(Item item, Outcome outcome, String detail) {
            this.item = item;
            this.outcome = outcome;
            this.detail = detail;
        }
    }

    /** Reports the item being copied, i of n; null at the end. */
    interface Progress {
        void at(int i, int n, Item current);
    }

    /** The items whose backups folder cannot take a backup, with the reason as detail. */
    static List<Result> blocked(List<Item> items, File appRoot) {
        List<Result> out = new ArrayList<>();
        for (Item it : items) {
            Result r = blocked(it, appRoot);
            if (r != null) out.add(r);
        }
        return out;
    }

    private static Result blocked(Item it, File appRoot) {
        if (it.current) return null;
        return new Result(it, Outcome.BLOCKED,
                SaveStore.inside(it.dir, appRoot) ? "in-app" : "no-access");
    }

    /**
     * Backs up every item that is not blocked or busy into backups/<stamp>[-<user>].zip,
     * reporting each item before it and (n, n, null) at the end.
     */
    static List<Result> run(List<Item> items, File appRoot, String stamp, Predicate<Item> busy,
                            Progress progress) {
        List<Result> out = new ArrayList<>();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Item it = items.get(i);
            progress.at(i, n, it);
            Result r = blocked(it, appRoot);
            if (r == null && busy.test(it)) r = new Result(it, Outcome.IN_USE, null);
            if (r == null) r = backUp(it, items, stamp);
            out.add(r);
        }
        progress.at(n, n, null);
        return out;
    }

    /**
     * The folders of other items inside this item's folder: the default user's saves are the save
     * folder itself, and other users' folders inside it are their own items.
     */
    static List<File> skip(Item it, List<Item> all) {
        List<File> skip = new ArrayList<>();
        for (Item other : all)
            if (other != it && !SaveStore.same(other.dir, it.dir) && SaveStore.inside(other.dir, it.dir))
                skip.add(other.dir);
        return skip;
    }

    private static Result backUp(Item it, List<Item> all, String stamp) {
        List<File> skip = skip(it, all);
        try {
            Map<String, String> now = SaveZip.entries(it.dir, skip);
            if (now.isEmpty()) return new Result(it, Outcome.EMPTY, null);
            List<File> zips = zips(it);
            File last = zips.isEmpty() ? null : zips.get(0);
            if (last != null && SaveZip.entries(last).equals(now))
                return new Result(it, Outcome.UNCHANGED, last.getName());
            File zip = new File(it.backups, stamp + tail(it));
            SaveZip.write(it.dir, skip, zip);
            return new Result(it, Outcome.BACKED_UP, zip.getName());
        } catch (IOException e) {
            return new Result(it, Outcome.FAILED,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /** The end of this user's backup names: .zip, or -<user>.zip for a user other than the default. */
    private static String tail(Item it) {
        return it.user.isEmpty() ? ".zip" : "-" + it.user + ".zip";
    }

    /** This user's backup zips, newest first: names are yyyyMMdd-HHmmss then the user's tail. */
    static List<File> zips(Item it) {
        File[] zips = it.backups.listFiles((d, name) -> name.matches("\\d{8}-\\d{6}" + Pattern.quote(tail(it))));
        List<File> out = zips == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(zips));
        out.sort(Collections.reverseOrder());
        return out;
    }

    /** The results with this outcome. */
    static List<Result> with(List<Result> results, Outcome outcome) {
        List<Result> out = new ArrayList<>();
        for (Result r : results) if (r.outcome == outcome) out.add(r);
        return out;
    }

    /** How many games got a backup. */
    static int gamesBackedUp(List<Result> results) {
        Set<String> titles = new HashSet<>();
        for (Result r : with(results, Outcome.BACKED_UP)) titles.add(r.item.titleId);
        return titles.size();
    }
}
