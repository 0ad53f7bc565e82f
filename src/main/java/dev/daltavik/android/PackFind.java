/*
 * Finds pack folders near a game dump, grades each pack's shaders into a tier, and picks the best
 * usable pack. It also lists what in a folder can be offered as a game. candidates gathers folders
 * in order of nearness; best reads each one, asks shaderTier for its tier and the Judge about its
 * code, and keeps the first pack of each tier. volumeRoot bounds the upward walk of dumpOf.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Finds prepared packs near a game and ranks them. */
final class PackFind {

    /**
     * Cap on how many folders with a pack.tsv candidates returns.
     */
    static final int MAX_PACKS = 48;
    /** How many folder levels above the dump's folder the search climbs. */
    static final int LEVELS = 3;

    static final class Found {
        final File dir;
        final Pack pack;
        /** {@link PackFind#READY}, {@link PackFind#UPDATE} or {@link PackFind#ON_DEMAND}. */
        final int tier;

        Found(File dir, Pack pack, int tier) {
            this.dir = dir;
            this.pack = pack;
            this.tier = tier;
        }
    }

    /** The pack's shader library fits the game. */
    static final int READY = 0;

    /** An older library or a delta of shaders covers the game. */
    static final int UPDATE = 1;

    /** A pack without a library, for a game that has a profile. */
    static final int ON_DEMAND = 2;

    private PackFind() {}

    /** Pack folders worth looking at for this game, nearest first. */
    static List<File> candidates(File fixed, File lastGood, File dump, String titleId, File root) {
        // Insertion order is the ranking, and a duplicate keeps its first place: the fixed pack,
        // the last good one, the media pack, then folders beside and above the dump.
        Set<File> seen = new LinkedHashSet<>();
        if (fixed != null) seen.add(fixed.getAbsoluteFile());
        if (lastGood != null) seen.add(lastGood.getAbsoluteFile());
        File near = dump.getAbsoluteFile();
        File inMedia = Pack.find(near, titleId);
        if (inMedia != null) seen.add(inMedia.getAbsoluteFile());
        if (near.isDirectory()) {
            seen.add(new File(near, "android-pack"));
            addWork(seen, new File(near, titleId + "-work"));
        }
        File scope = near.isDirectory() ? near : near.getParentFile();
        File limit = root == null ? null : root.getAbsoluteFile();
        // Levels 0 to LEVELS cover four folders, the starting one and three parents, stopping
        // early at root. Example: for a dump folder /storage/emulated/0/Games/X, it searches X,
        // Games, 0 and emulated unless root is one of them.
        for (int level = 0; scope != null && level <= LEVELS; level++) {
            addWork(seen, new File(scope, titleId + "-work"));
            seen.add(new File(scope, "android-pack"));
            if (scope.equals(limit)) break;
            scope = scope.getParentFile();
        }
        List<File> found = new ArrayList<>();
        for (File dir : seen) {
            // Folders are checked in ranking order, so the cap drops the farthest.
            if (found.size() >= MAX_PACKS) break;
            if (new File(dir, "pack.tsv").isFile()) found.add(dir);
        }
        return found;
    }

    /**
     * Adds the non-hidden subfolders of a title's work folder, sorted by path so their order does
     * not depend on the listing. A missing folder lists as null and adds nothing.
     */
    private static void addWork(Set<File> seen, File root) {
        File[] workDirs = root.listFiles(
                file -> file.isDirectory() && !file.getName().startsWith("."));
        if (workDirs == null) return;
        Arrays.sort(workDirs);
        for (File work : workDirs) seen.add(work);
    }

    /** Judges whether a pack's game code can be used. */
    interface Judge {
        /** Why the pack's game code cannot be used, or null. */
        String code(Pack pack);
    }

    /**
     * Same as the five-argument form with allowProfile false, so ON_DEMAND is never chosen.
     */
    static Found best(List<File> packs, String titleId, boolean matchingDelta, Judge judge) {
        return best(packs, titleId, matchingDelta, judge, false);
    }

    /** The first ready pack, else the first update pack, else the first on-demand pack. */
    static Found best(
            List<File> packs,
            String titleId,
            boolean matchingDelta,
            Judge judge,
            boolean allowProfile) {
        // update holds the first accepted UPDATE pack; a READY pack is returned at once.
        Found update = null;
        Found onDemand = null;
        for (File dir : packs) {
            Pack pack;
            try {
                pack = Pack.read(dir);
            } catch (IOException ignored) {
                continue;
            }
            // Unreadable packs, simulated packs and packs for another title are skipped.
            if (pack.simulated || !pack.titleId.equals(titleId)) continue;
            int tier = shaderTier(dir, titleId, matchingDelta, allowProfile);
            if (tier < 0) continue;
            // Tier checks come before the judge, so a pack whose tier already has a winner is
            // never judged.
            if (tier == UPDATE && update != null) continue;
            if (tier == ON_DEMAND && onDemand != null) continue;
            if (judge.code(pack) != null) continue;
            if (tier == READY) return new Found(dir, pack, READY);
            if (tier == UPDATE) update = new Found(dir, pack, UPDATE);
            else onDemand = new Found(dir, pack, ON_DEMAND);
        }
        return update != null ? update : onDemand;
    }

    static int shaderTier(File dir, String titleId, boolean matchingDelta) {
        return shaderTier(dir, titleId, matchingDelta, false);
    }

    static int shaderTier(
            File dir,
            String titleId,
            boolean matchingDelta,
            boolean allowProfile) {
        // A negative tier means the pack is unusable. ON_DEMAND is given only when profiles are
        // allowed, the folder has a pack.tsv but no library, and the title has a profile.
        int blocking = shaderTierBlocking(dir, titleId, matchingDelta);
        if (blocking >= 0
                || !allowProfile
                || !new File(dir, "pack.tsv").isFile()
                || Pack.libraryOf(dir) != null
                || Profile.of(titleId) == null) {
            return blocking;
        }
        return ON_DEMAND;
    }

    private static int shaderTierBlocking(File dir, String titleId, boolean matchingDelta) {
        if (Pack.libraryProblem(dir, titleId) == null) return READY;
        Profile profile = Profile.of(titleId);
        if (profile == null) return -1;
        // A profile stamp chunk of exactly three colon-separated fields, whose first field is
        // among the folder's older releases, makes the pack an update. Example: chunk "a:b:c" with
        // "a" among the releases gives UPDATE; a two-field chunk is ignored.
        List<String> releases = ShaderLibs.older(dir, titleId, "ffef6249a256");
        for (String chunk : profile.stamp.split(";")) {
            String[] chain = chunk.trim().split(":");
            if (chain.length == 3 && releases.contains(chain[0])) {
                return UPDATE;
            }
        }
        // Otherwise a delta counts only when the caller asks for matching deltas and deltaShaders
        // returns 0 or more.
        return matchingDelta && Pack.deltaShaders(dir, titleId) >= 0 ? UPDATE : -1;
    }

    /** The storage volume a file lies on, or null. */
    static File volumeRoot(File dump) {
        // Walks up until the parent is /storage/emulated, returning a folder such as
        // /storage/emulated/0, or is /storage with a child other than emulated or self. Reaching
        // the top without a match gives null.
        File dir = dump.getAbsoluteFile();
        for (; dir != null; dir = dir.getParentFile()) {
            File parent = dir.getParentFile();
            if (parent == null) return null;
            String path = parent.getPath();
            if (path.equals("/storage/emulated")
                    || (path.equals("/storage")
                            && !dir.getName().equals("emulated")
                            && !dir.getName().equals("self"))) return dir;
        }
        return null;
    }

    /** What can become a game inside {@code dir}: packages and game folders. */
    static List<File> gamesIn(File dir) {
        List<File> offers = new ArrayList<>();
        // Children are sorted so offers come in path order, and hidden names are skipped.
        File[] children = dir.listFiles();
        if (children == null) return offers;
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            // A package file is offered unless companion finds another package covering it. A
            // folder is offered when it has an npdm and is neither a pack nor a 16-hex-digit
            // "-work" folder.
            if (child.isFile() && (Nup.isNup(child) || Nup.wrongCase(child))) {
                if (!companion(child, children)) offers.add(child);
            } else if (child.isDirectory()
                    && !child.getName().matches("(?i)[0-9a-f]{16}-work")
                    && !new File(child, "pack.tsv").isFile()
                    && Pack.npdmOf(child) != null) {
                offers.add(child);
            }
        }
        return offers;
    }

    /**
     * The outermost ancestor, up to the volume root, that is a game folder;
     * else the game's parent folder.
     */
    static File dumpOf(File game) {
        // Each folder with an npdm replaces the answer as the walk climbs, so the outermost wins.
        // root itself is checked before stopping, and with no root the walk goes to the top.
        // Example: for A/B/game with an npdm in both A and B, A is returned.
        File dump = game.getParentFile();
        File root = volumeRoot(game);
        for (File dir = dump; dir != null; dir = dir.getParentFile()) {
            if (Pack.npdmOf(dir) != null) dump = dir;
            if (dir.equals(root)) break;
        }
        return dump;
    }

    /** Whether another package in the same folder covers this one, so it is not offered alone. */
    private static boolean companion(File file, File[] sameDir) {
        // Only .nup and .nsp files can be covered. A .nup with a base always stands alone, and an
        // .nsp with no newest package is always hidden.
        boolean nup = file.getName().endsWith(".nup");
        if (!nup && !file.getName().endsWith(".nsp")) return false;
        try {
            Nup items = Nup.peek(file);
            if (nup && items.base() != null) return false;
            Nup.Pkg mine = items.newest();
            if (mine == null && !nup) {
                return true;
            }
            for (File other : sameDir) {
                if (other.equals(file) || other.getName().startsWith(".")) continue;
                if (!other.isFile()) continue;
                boolean theirsNup = other.getName().endsWith(".nup");
                if (!theirsNup && !other.getName().endsWith(".nsp")) continue;
                Nup others;
                try {
                    others = Nup.peek(other);
                } catch (IOException | RuntimeException unreadable) {
                    continue;
                }
                Nup.Pkg theirs = others.newest();
                if (theirs == null) continue;
                if (mine != null) {
                    // Between two .nsp files of one title, the newer is kept, or on equal versions
                    // the one first by name. When either file is a .nup, this one is hidden only
                    // if the other is a .nup with a base.
                    if (theirs.titleId != mine.titleId) continue;
                    if (!theirsNup && !nup) {
                        /* Two packages of the same title: the newer one, or the first by name, stays. */
                        if (theirs.version > mine.version
                                || (theirs.version == mine.version
                                        && other.getName().compareTo(file.getName()) < 0)) return true;
                        continue;
                    }
                    if (theirsNup && others.base() != null) return true;
                } else {
                    for (Nup.Pkg entry : items.packages) {
                        // With no newest package, this .nup is hidden when one of its kind-2
                        // entries has a title id 1 to 2000 above the other's newest plus 4096.
                        // Example: other 0x1000 and entry 0x2001 give delta 1, so the file is
                        // hidden.
                        long delta = entry.titleId - theirs.titleId - 4096L;
                        if (entry.kind == 2
                                && delta > 0 && delta <= 2000) return true;
                    }
                }
            }
        } catch (IOException | RuntimeException bad) {
            // Any failure while reading this file leaves it offered.
            return false;
        }
        return false;
    }
}
