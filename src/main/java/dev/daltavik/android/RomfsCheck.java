/*
 * Checks that a dump's RomFS is the one of the build a curated profile supports: the profile's
 * "romfs<TAB><version><TAB><path>=<size> ..." rows list a few files and their sizes per version,
 * which are looked up in the RomFS folder or, for a container spec, in the package's tree.
 * Generated profiles come from the dump itself, so there is nothing to compare them with.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;

final class RomfsCheck {
    private RomfsCheck() {
    }

    /** Null when the RomFS fits (or cannot be checked), else a sentence whose detail stands in one "(…)." at its end. */
    static String check(Profile profile, String romfs, String mainBuild, long version) {
        if (profile == null || profile.generated || romfs == null) return null;
        for (String row : profile.s("romfs").split("\n")) {
            String[] p = row.split("\t");
            if (p.length < 2 || !p[0].equals(String.valueOf(version))) continue;
            for (String file : p[1].split(" ")) {
                int eq = file.lastIndexOf('=');
                if (eq <= 0) continue;
                String path = file.substring(0, eq);
                long want = Long.parseLong(file.substring(eq + 1)), got = size(romfs, path);
                if (got != want)
                    return "The game's RomFS is not the one of " + profile.name + " " + Profile.versionName(version)
                        + ": dump the game again (" + path + (got < 0 ? " is missing" : " has " + got + " bytes, not " + want) + ").";
            }
        }
        return null;
    }

    /** A RomFS file's size, -1 when absent or unreadable. */
    private static long size(String romfs, String path) {
        Nup.Ref ref;
        try {
            ref = Nup.parse(romfs);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        if (ref == null) {
            File f = new File(romfs, path);
            return f.isFile() ? f.length() : -1;
        }
        try {
            Nup nup = Nup.open(new File(ref.path));
            Nup.Pkg pkg = nup.find(ref.selector);
            Nup.Node node = pkg == null ? null : nup.lookup(pkg, "romfs/" + path);
            return node == null || node.dir ? -1 : node.size;
        } catch (IOException e) {
            return -1;
        }
    }
}
