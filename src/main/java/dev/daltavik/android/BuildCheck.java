/*
 * Decides whether a pack's patches fit a game by reading the NSO header of each module the pack
 * covers, from either a dump folder or an imported .nup, and comparing build ids. Mod hides where
 * a module lives, so exists, head, hash and stamp behave the same for plain files and archive
 * entries; mod() and module() resolve that location. build() runs its checks in a fixed order
 * (imported-pack identity, per-module build ids, the title's published builds, then romfs) and
 * returns the first failure as a Result. gameKey derives a compact identity for a dump from its
 * newest version and main's build id.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The build gate, reading a game's files wherever they live: a dump folder or an
 * imported .nup. It answers one question before any patch installs: were these
 * modules built from THIS game?
 *
 * A pack patches only when every module it covers came from the same build (same
 * build id) of the same update; on a mismatch the user is sent to Prepare.
 */
final class BuildCheck {

    private BuildCheck() {
        // no instances
    }

    /** Outcome of checking a pack against a game's files. */
    static final class Result {
        /**
         * OK only when every check in build passed; each other kind has a title in label().
         */
        final Kind kind;
        /** Full message for the user. */
        final String message;
        /**
         * Short technical text such as the differing ids or the missing path; empty for OK, so
         * callers can append it without a null check.
         */
        final String detail;

        Result(Kind kind, String message, String detail) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
        }

        boolean ok() {
            return kind == Kind.OK;
        }

        /** Short title for the result; null when the pack is fine. */
        String label() {
            // The default branch covers only OK, so label() returns null exactly when ok() is
            // true.
            return switch (kind) {
                case OTHER_BUILD -> "Pack is for another build";
                case MISSING -> "Pack is for another update";
                case UNREADABLE -> "Game file cannot be read";
                case UNSUPPORTED -> "Unsupported game version";
                case ROMFS -> "Game data of another version";
                default -> null;
            };
        }
    }

    enum Kind {OK, OTHER_BUILD, MISSING, UNREADABLE, UNSUPPORTED, ROMFS }

    /**
     * One module of one update, wherever it lives: a path in a dump folder, or an
     * entry inside an imported .nup.
     */
    static final class Mod {
        /**
         * Exactly one source is set: file for a dump folder, or nup plus node for an archive
         * entry; all three are null when error is set.
         */
        final File file;
        final Nup nup;
        /**
         * Null when the package or the exefs entry was not found in the archive, which makes
         * exists() false.
         */
        final Nup.Node node;
        /** How the module is named to the user when it is the subject of a message. */
        final String label;
        /** Set when the archive itself could not be read. */
        final String error;

        private Mod(File file, Nup nup, Nup.Node node, String label, String error) {
            this.file = file;
            this.nup = nup;
            this.node = node;
            this.label = label;
            this.error = error;
        }

        boolean exists() {
            if (file != null) {
                return file.isFile();
            }
            // A directory entry with the module's name does not count as the module.
            return node != null && !node.dir;
        }

        /** The first bytes — all the build-id needs. {@link #hash} covers whole files. */
        byte[] head(int max) throws IOException {
            if (error != null) {
                throw new IOException(error);
            }
            if (nup != null) {
                return nup.read(node, max);
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // The buffer is capped at the file length, so a file shorter than max gives a
                // short array, which nsoBuildId then rejects as too small.
                byte[] buf = new byte[(int) Math.min(max, raf.length())];
                raf.readFully(buf);
                return buf;
            }
        }

        /**
         * Streams the whole module into the caller's digest; the caller owns the digest and
         * produces the final hash.
         */
        void hash(MessageDigest digest) throws IOException {
            if (error != null) {
                throw new IOException(error);
            }
            if (nup != null) {
                nup.hashTo(node, digest);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    digest.update(buf, 0, n);
                }
            }
        }

        /** Input identity for the pack-verification stamp. */
        String stamp() {
            // For a folder file, any change in size or modification time changes the stamp; for an
            // archive entry, the stamp is the archive identity plus the module's label.
            if (file != null) {
                return file.length() + ":" + file.lastModified();
            }
            return nup == null ? "none" : nup.identity + ":" + label;
        }
    }

    /**
     * {@code src} is a dump folder or a .nup; a module inside a .nup is looked up
     * in the package that holds the selected update.
     */
    static Mod mod(File src, String version, String module) {
        // For a folder, the label is the module path relative to the dump, so messages do not show
        // the full storage path.
        if (!Nup.isNup(src)) {
            File file = module(src, version, module);
            return new Mod(file, null, null, rel(src, file), null);
        }
        // Program modules are never read from a .nup; the Mod carries an error, so head and hash
        // throw and build reports UNREADABLE.
        if (version.startsWith("program/")) {
            return new Mod(null, null, null, version + "/exefs/" + module,
                    Words.s("err_a_nup_holds_program_0", "a .nup holds program 0 only; this pack's ") + version
                            + Words.s("err_is_read_from_a_dump", " is read from a dump folder"));
        }
        long v;
        try {
            v = Long.parseLong(version);
        } catch (NumberFormatException e) {
            v = -1;
        }
        // A non-numeric version is used as the update name directly; for example "abc" gives the
        // label "update/abc/exefs/main" for main.
        String sel = v < 0 ? "update/" + version : DumpLayout.selector(src, v, false);
        String label = sel + "/exefs/" + module;
        try {
            // An open failure becomes an error Mod instead of an exception, so build can show the
            // archive's own message.
            Nup nup = Nup.open(Nup.holder(src, sel));
            Nup.Pkg pkg = nup.find(sel);
            return new Mod(null, nup, pkg == null ? null : nup.lookup(pkg, "exefs/" + module), label, null);
        } catch (IOException e) {
            return new Mod(null, null, null, label, e.getMessage());
        }
    }

    private static String rel(File root, File file) {
        // Strips the root plus a separator; for root /d and file /d/updates/1/exefs/main the
        // result is updates/1/exefs/main, and a path outside the root is returned whole.
        String r = root.getPath() + "/";
        String p = file.getPath();
        return p.startsWith(r) ? p.substring(r.length()) : p;
    }

    static File module(File dump, String version, String module) {
        if (version.startsWith("program/")) {
            // The program's own directory when known, else the inline path.
            File pdir = DumpLayout.programDir(dump, Integer.parseInt(version.substring(8)));
            return new File(pdir == null ? new File(dump, version) : pdir, "exefs/" + module);
        }
        long v;
        try {
            v = Long.parseLong(version);
        } catch (NumberFormatException e) {
            // A non-numeric version names a folder under updates/ and is not looked up in the
            // layout.
            return new File(dump, "updates/" + version + "/exefs/" + module);
        }
        File inLayout = new File(DumpLayout.path(dump, v, "exefs/" + module));
        // The layout path is returned even when missing, unless the exefs directly in the dump
        // exists; this way exists() reports false and the message names the expected location.
        if (!inLayout.isFile()) {
            // Fall back to an exefs directly in the dump folder.
            File alternate = new File(dump, "exefs/" + module);
            if (alternate.isFile()) {
                return alternate;
            }
        }
        return inLayout;
    }

    /** The build id of an NSO header (bytes 0x40..0x5f) as lowercase hex. */
    static String nsoBuildId(byte[] header, String label) throws IOException {
        // An NSO needs at least 0x60 bytes and the magic NSO0; anything shorter or different is
        // reported with its label.
        if (header.length < 0x60 || header[0] != 'N' || header[1] != 'S' || header[2] != 'O' || header[3] != '0') {
            throw new IOException(label + " is not an NSO");
        }
        StringBuilder sb = new StringBuilder();
        // 32 bytes become 64 hex characters; masking with 0xff keeps bytes above 0x7f from
        // printing as negative.
        for (int i = 0x40; i < 0x60; i++) {
            sb.append(String.format(Locale.ROOT, "%02x", header[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Parses "module=id" entries, splitting at the first '='; entries with no '=' or with an empty
     * module name are skipped, a repeated module keeps its last id, and ids are lowercased to
     * match nsoBuildId. Insertion order is kept, so the first mismatch reported follows the pack's
     * order.
     */
    static Map<String, String> builds(Pack pack) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String build : pack.builds) {
            int eq = build.indexOf('=');
            if (eq > 0) {
                out.put(build.substring(0, eq), build.substring(eq + 1).toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String shortId(String buildId) {
        // Keeps the first 16 hex characters (8 bytes) for messages; shorter ids pass unchanged.
        return buildId.length() > 16 ? buildId.substring(0, 16) : buildId;
    }

    static Result build(Pack pack, File dump) {
        Map<String, String> targets = builds(pack);
        // An imported pack is accepted only against the files it came with: same
        // key, same version and the same modules.
        Profile imported = Profile.of(pack.titleId);
        // An imported pack must match this dump's key, its version (the program's version, or the
        // newest update), and exactly the same set of modules; the module order in pack.modules
        // does not matter.
        if (imported != null && imported.generated) {
            String key = pack.generatedKey();
            boolean same = key != null && key.equals(Profile.dumpKey(dump, pack.titleId))
                    && (pack.program > 0 ? DumpLayout.programVersion(dump, pack.program)
                            : DumpLayout.newest(dump)) == parse(pack.version)
                    && targets.keySet().equals(new HashSet<>(Arrays.asList(pack.modules)));
            if (!same) {
                return new Result(Kind.OTHER_BUILD, Words.s("err_imported_pack_mismatch", "This pack does not match the imported version and its modules. Prepare this dump again."), "");
            }
        }
        // A pack with no build entries passes without the published-build or romfs checks.
        if (targets.isEmpty()) {
            return OK;
        }
        // An imported pack is answered to its recorded source build.
        if (imported != null && imported.generated) {
            // Once identity is confirmed, the ids compared are the source build's, not the pack's
            // own entries.
            targets = pack.sourceBuilds;
        }
        String title = pack.name.isEmpty() ? pack.titleId : pack.name;
        StringBuilder diff = new StringBuilder();
        // An imported non-program pack is read at its own version; all others use the version the
        // game reports.
        String version = imported != null && imported.generated && pack.program == 0
                ? pack.version : pack.gameVersion(dump);
        String firstModule = null;
        String firstPack = null;
        String firstGame = null;
        for (Map.Entry<String, String> entry : targets.entrySet()) {
            // An unreadable or missing module ends the check at once; only id mismatches are
            // collected, so all differing modules are listed together.
            Mod mod = mod(dump, version, entry.getKey());
            if (mod.error != null) {
                // The .nup cannot be read at all: say what is actually wrong.
                return new Result(Kind.UNREADABLE, mod.error, mod.label + ": " + mod.error);
            }
            if (!mod.exists()) {
                // The pack covers this module of another update: name what the
                // pack is for, what the game holds, and what to pick.
                return new Result(Kind.MISSING,
                        Words.s("err_the_pack_is_for", "The pack is for ") + title
                                + " " + Profile.versionName(parse(pack.version))
                                + Words.s("err_but_the_game", ", but the game ") + (mod.nup != null ? ".nup" : "folder")
                                + " has no " + mod.label
                                + Words.s("err_pick_the_dump_that_has", ". Pick the dump that has that update, or Prepare again from this one."),
                        "no " + mod.label + " (pack version " + pack.version + ")");
            }
            String dumpBuild;
            try {
                dumpBuild = nsoBuildId(mod.head(0x60), mod.label);
            } catch (IOException e) {
                // Unsupported or damaged file: blocked, with the reason.
                return new Result(Kind.UNREADABLE, mod.label + Words.s("err_cannot_be_read_2", " cannot be read: ") + e.getMessage(), mod.label + ": " + e.getMessage());
            }
            // The pack id is matched as a prefix of the game's full 64-character id, so a
            // shortened id such as "abcd" matches "abcd12…".
            if (!dumpBuild.startsWith(entry.getValue())) {
                diff.append(diff.length() == 0 ? "" : "; ").append(entry.getKey())
                        .append(": pack ").append(shortId(entry.getValue()))
                        .append(", game ").append(shortId(dumpBuild))
                        .append(" (").append(mod.label).append(')');
                // The first mismatch feeds the headline; every mismatch goes into diff.
                if (firstModule == null) {
                    firstModule = entry.getKey();
                    firstPack = entry.getValue();
                    firstGame = dumpBuild;
                }
            }
        }
        if (firstModule != null) {
            return new Result(Kind.OTHER_BUILD,
                    Words.s("err_the_pack_was_made_from", "The pack was made from another build of ") + title + " (" + firstModule + " "
                            + shortId(firstPack) + Words.s("err_than_the_one_in_the", "…) than the one in the game ")
                            + (Nup.isNup(dump) ? ".nup" : "folder")
                            + " (" + shortId(firstGame) + "…, " + Profile.versionName(parse(pack.version))
                            + Words.s("err_its_code_would_crash_with", "). Its code would crash with this game: Prepare again rewrites the game's code from this dump (a few minutes; shaders are kept).\n\nBuild IDs that differ: ")
                            + diff,
                    diff.toString());
        }

        // A pack for a title with known builds must match one of them.
        Profile profile = Profile.of(pack.titleId);
        // Rows map a version to its module-to-id table; a title without a profile has no rows and
        // skips this check.
        Map<Long, Map<String, String>> published = profile == null
                ? Map.of() : profile.buildMap();
        if (!published.isEmpty()) {
            boolean matched = false;
            for (Map<String, String> row : published.values()) {
                // Any single matching row is enough.
                matched |= sameBuild(row, targets);
            }
            if (!matched) {
                // Say what differs against the row for the pack's own version.
                Map<String, String> byOwnVersion = published.get(parse(pack.version));
                StringBuilder differs = new StringBuilder();
                if (byOwnVersion != null) {
                    for (Map.Entry<String, String> e : byOwnVersion.entrySet()) {
                        String now = targets.get(e.getKey());
                        // Ids count as equal when either one is a prefix of the other, the same
                        // rule sameBuild uses.
                        if (now != null && !now.startsWith(e.getValue())
                                && !e.getValue().startsWith(now)) {
                            differs.append(differs.length() == 0 ? "" : "; ")
                                    .append(e.getKey()).append(": pack ").append(shortId(now))
                                    .append(", app ").append(shortId(e.getValue()));
                        }
                    }
                }
                StringBuilder known = new StringBuilder();
                for (Long v : published.keySet()) {
                    known.append(known.length() == 0 ? "" : ", ").append(v);
                }
                // profile is non-null here because published is non-empty. The detail lists the
                // differences against the pack's own version row, or the known versions when that
                // version has no row, followed by the supported list.
                return new Result(Kind.UNSUPPORTED,
                        Words.s("err_the_pack_is_for", "The pack is for ") + title + " (" + Profile.versionName(parse(pack.version))
                                + Words.s("err_a_version_this_app_does", "), a version this app does not support (it supports ") + profile.supportedShort() + ").",
                        (byOwnVersion == null
                                ? "pack version " + pack.version + ", app supports " + known
                                : differs.toString()) + "\n" + profile.supported());
            }
        }
        // The romfs is checked against the version of the matching known build,
        // or the game version when none matches.
        String rootNca = null;
        try {
            // When the path cannot be found, rootNca stays null and RomfsCheck receives null.
            rootNca = pack.romfsPath(dump);
        } catch (IOException ignored) {
            // The romfs path stays unknown.
        }
        long sourceVersion = parse(version);
        // The first row whose ids match supplies the version for the romfs check; otherwise the
        // game version is used, or -1 when it is not numeric.
        for (Map.Entry<Long, Map<String, String>> row : published.entrySet()) {
            if (sameBuild(row.getValue(), targets)) {
                sourceVersion = row.getKey();
                break;
            }
        }
        String romfsReason = RomfsCheck.check(profile, rootNca, targets.get("main"), sourceVersion);
        if (romfsReason != null) {
            // The detail is the text between the first '(' and the last ")."; for example "x (y
            // z)." gives "y z", and the whole reason is used when no such pair exists.
            int open = romfsReason.indexOf('(');
            int close = romfsReason.lastIndexOf(").");
            return new Result(Kind.ROMFS, romfsReason,
                    open < 0 || close <= open ? romfsReason : romfsReason.substring(open + 1, close));
        }
        return OK;
    }

    /** Does {@code dump} hold the build a row was taken from? (every module seen agrees) */
    private static boolean sameBuild(Map<String, String> row, Map<String, String> dump) {
        // An empty row never matches, so a blank row cannot approve every pack.
        if (row.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> e : row.entrySet()) {
            String id = dump.get(e.getKey());
            // Modules missing from the dump's map are ignored; only a present and disagreeing id
            // rejects the row. Row {main: "ab12"} matches dump {main: "ab12ff…"}.
            if (id != null && !id.startsWith(e.getValue()) && !e.getValue().startsWith(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any non-numeric version, or null, becomes -1, which never equals a real version.
     */
    private static long parse(String version) {
        try {
            return Long.parseLong(version);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** TITLE:VERSION:id — the title, its newest version and main's build id. */
    static String gameKey(File dump, String titleId) {
        try {
            long version = DumpLayout.newest(dump);
            // A negative newest version means the dump has no update to key on.
            if (version < 0) {
                return null;
            }
            String v = String.valueOf(version);
            Mod main = mod(dump, v, "main");
            if (!main.exists()) {
                return null;
            }
            // Keeps the first 32 hex characters (16 bytes) of main's build id; for example title
            // "01ab", version 5 gives "01AB:5:" followed by those 32 characters.
            return titleId.toUpperCase(Locale.ROOT) + ":" + v + ":"
                    + nsoBuildId(main.head(0x60), main.label).substring(0, 32);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The shared OK result has no message and an empty detail; callers test it with ok(), not by
     * its text.
     */
    static final Result OK = new Result(Kind.OK, null, "");
}
