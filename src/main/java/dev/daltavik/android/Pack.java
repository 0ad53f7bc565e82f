/*
 * Reads a packed game's pack.tsv into a Pack and answers questions about the pack folder and the
 * game dump it serves. read splits each line at its first tab into keyed rows, and the constructor
 * checks the format, the target, the required rows, the module files and the source_build rows,
 * failing with a named IOException. Instance methods then find the dump's romfs, mount specs and
 * add-on links. The static shader methods combine Profile lookups with ShaderLibs checks to decide
 * whether the pack's shader library is usable, restampable or updatable. Other static helpers read
 * program ids from NPDM headers and locate dumps and pack folders on disk.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/** The parsed pack.tsv of one packed game, plus the shader-library checks made
 *  against the pack folder. */
final class Pack {
    /** The one pack format this launcher reads. */
    static final int FORMAT = 1;

    /**
     * The pack folder; module files, keys and the shader library are all resolved against it.
     */
    final File dir;
    /** Add-on id to the folder (or container row) that holds it. */
    final Map<Integer, String> aoc = new LinkedHashMap<>();
    /** Module name to the build id the pack was built from. */
    final Map<String, String> sourceBuilds = new LinkedHashMap<>();
    /**
     * Scene name to resource, from scene_res rows split at the first tab; rows without a tab are
     * skipped, and a repeated name keeps the last value.
     */
    final Map<String, String> scenes = new LinkedHashMap<>();
    /** Split games: program id to its romfs subfolder (pack.tsv romfs_program
     *  rows). Empty for single-program packs. */
    final Map<Integer, String> romfsProgram = new LinkedHashMap<>();
    /** Split games only: the id of the opened program. 0 for single-program packs. */
    final int program;
    /** Split games only: the upper-cased application title id the pack declares.
     *  Empty for single-program packs. */
    final String application;
    final String name;
    /**
     * Kept as text; generatedKey and romfsSelector parse it as a number, and romfsPath compares it
     * with the dump's version string.
     */
    final String version;
    /**
     * Either a plain relative path (used by romfs) or a container reference that romfsSelector
     * parses.
     */
    final String romfsRel;
    /**
     * Upper-cased, so profileFor only matches a title id passed in upper case.
     */
    final String titleId;
    /** The relative path of the shaders folder, or null when the pack names none. */
    final String shadersRel;
    /**
     * True when any simulated row is present, whatever its value.
     */
    final boolean simulated;
    /** The module names the pack carries a *.patched.bin for. */
    final String[] modules;
    /** The build rows of the pack; empty when the pack names none. */
    final List<String> builds;
    /**
     * The first packer row, or "" when there is none.
     */
    final String packer;
    /**
     * The first made_by row, or "" when there is none; madeByApp tests its prefix.
     */
    final String madeBy;

    /** Reads the rows of pack.tsv; required rows that are missing fail here by name. */
    private Pack(File dir, Map<String, List<String>> t) throws IOException {
        this.dir = dir;
        // The format is checked first, so a pack of another format fails on that before any other
        // row is required.
        String format = one(t, "format");
        // The comparison is on text, so "01" or " 1" is refused even though it names the same
        // number.
        if (!String.valueOf(FORMAT).equals(format)) throw new IOException(
            "pack format " + format + ", this launcher reads " + FORMAT
                + ": pack again with this commit's scripts/pack_android.py");
        // A missing target row fails inside one with "pack.tsv has no target" before the
        // comparison runs.
        if (!"android".equals(one(t, "target")))
            throw new IOException("not an Android pack (target " + one(t, "target") + ")");
        titleId = one(t, "title_id").toUpperCase(Locale.ROOT);
        name = one(t, "name");
        version = one(t, "version");
        romfsRel = one(t, "romfs");
        List<String> sh = t.get("shaders");
        // An empty first shaders row counts the same as no row at all.
        shadersRel = sh == null || sh.isEmpty() || sh.get(0).isEmpty()
            ? null : sh.get(0);
        simulated = t.containsKey("simulated");
        /** add-on id to folder name. */
        for (String row : t.getOrDefault("aoc", List.of())) {
            String[] p = row.split("\t", 2);
            // A non-numeric id throws NumberFormatException, which read does not catch; a repeated
            // id replaces the folder but keeps its first position in the map.
            if (p.length == 2) aoc.put(Integer.parseInt(p[0]), p[1]);
        }

        // The modules row is required, and its names are split at single spaces.
        modules = one(t, "modules").split(" ");
        /** A pack whose modules lack their file fails here, by name. */
        for (String module : modules) {
            // Checked at read time, so every later use of modules can assume each module's patched
            // file exists.
            if (!new File(dir, module + ".patched.bin").isFile())
                throw new IOException(
                    "the pack has no " + module + ".patched.bin");
        }
        // All build rows in file order, shared with the caller rather than copied.
        builds = t.getOrDefault("build", List.of());
        /** Known module names with 32 hex digits each; duplicates are rejected. */
        for (String row : t.getOrDefault("source_build", List.of())) {
            // The limit of -1 keeps an empty part, so "main=" gives two parts and then fails the
            // hex check, while "a=b=c" gives three and fails the length check.
            String[] p = row.split("=", -1);
            // Example: "main=" plus 32 lowercase hex digits passes; uppercase hex, "subsdk10" or a
            // second main row fails, the last because put returns the earlier value.
            if (p.length != 2
                || !p[0].matches("rtld|main|sdk|subsdk[0-9]")
                || !p[1].matches("[0-9a-f]{32}")
                || sourceBuilds.put(p[0], p[1]) != null)
                throw new IOException("Invalid source_build row in pack.tsv");
        }
        List<String> pk = t.get("packer");
        // Only the first packer row is kept.
        packer = pk == null || pk.isEmpty() ? "" : pk.get(0);
        List<String> mb = t.get("made_by");
        madeBy = mb == null || mb.isEmpty() ? "" : mb.get(0);
        for (String row : t.getOrDefault("scene_res", List.of())) {
            String[] p = row.split("\t", 2);
            // Only the first tab splits, so the resource part may itself contain tabs.
            if (p.length == 2) scenes.put(p[0], p[1]);
        }

        /** Split-game selector and per-program romfs mapping (absent for
         *  single-program packs). */
        List<String> prg = t.get("program");
        List<String> apl = t.get("application");
        // The value is trimmed before parsing; a non-numeric value throws NumberFormatException.
        program = prg != null && !prg.isEmpty() ? Integer.parseInt(prg.get(0).trim()) : 0;
        // Trimmed and upper-cased, so later comparisons against it are case-insensitive on the
        // pack side.
        application = apl != null && !apl.isEmpty() ? apl.get(0).trim().toUpperCase(Locale.ROOT) : "";
        for (String row : t.getOrDefault("romfs_program", List.of())) {
            String[] p = row.split("\t", 2);
            // Same row rules as aoc: no tab means the row is skipped, and a non-numeric id throws.
            if (p.length == 2) romfsProgram.put(Integer.parseInt(p[0]), p[1]);
        }
    }

    /** The selector naming the opened program of a split game, `program/<id>`.
     *  Null for single-program packs. */
    String programSelector() {
        // Example: program 3 gives "program/3"; zero or a negative value gives null.
        return program > 0 ? "program/" + program : null;
    }

    /** Split games: the romfs subfolders that exist in the dump. Empty for
     *  single-program packs and for .nup launches. */
    Map<Integer, String> romfsProgramPaths(File dumpFile) {
        Map<Integer, String> out = new LinkedHashMap<>();
        // A .nup launch mounts its romfs through the container, so folder paths are not returned
        // for it.
        if (program == 0 || Nup.isNup(dumpFile)) return out;
        for (Map.Entry<Integer, String> e : romfsProgram.entrySet()) {
            File d = new File(dumpFile, e.getValue());
            // Each subfolder is resolved against the dump; missing ones are left out, so the
            // result can be smaller than romfsProgram.
            if (d.isDirectory()) out.put(e.getKey(), d.getPath());
        }
        return out;
    }

    /** Whether the pack was made by the app itself. */
    boolean madeByApp() {
        // The trailing space is part of the test, so a made_by of just "app" does not match.
        return madeBy.startsWith("app ");
    }

    /** The pack's own shader library, or null when it carries none. */
    File library() {
        return libraryOf(dir);
    }

    static File libraryOf(File pack) {
        // A fixed path under the pack folder; only a regular file there counts, never a folder.
        File f = new File(pack, "shaders/v-ffef6249a256/dmsh_vk.lib");
        return f.isFile() ? f : null;
    }

    /** The key over this pack's version and source builds. Null when the detected
     *  builds do not cover exactly the pack's modules, disagree with the source
     *  builds, lack main, or the version is not a number. */
    String generatedKey() {
        // The builds detected for this pack's modules are compared with what pack.tsv claims.
        Map<String, String> detected = BuildCheck.builds(this);
        // Example: modules main and sdk, detected {main=x, sdk=y}, sourceBuilds {main=x, sdk=y,
        // rtld=z}: the keys match, every detected entry is in sourceBuilds, main is present, so
        // the key covers all three source builds, rtld included.
        if (!detected.keySet().equals(new HashSet<>(Arrays.asList(modules)))
            || !sourceBuilds.entrySet().containsAll(detected.entrySet())
            || !detected.containsKey("main")) return null;
        try {
            // A version such as "1.0.2" fails parseLong and yields null rather than an exception.
            return Profile.buildKey(Long.parseLong(version), sourceBuilds);
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /** The profile of a title; a generated title's profile comes from the pack's
     *  own build key. Null for a generated title when the pack cannot be read or
     *  names another title. */
    static Profile profileFor(File pack, String titleId) {
        Profile generic = Profile.of(titleId);
        // Non-generated titles, and titles without a profile, are answered without reading the
        // pack.
        if (generic == null || !generic.generated) return generic;
        try {
            Pack p = read(pack);
            // p.titleId is upper-cased on read, so a lower-case titleId here returns null.
            if (!titleId.equals(p.titleId)) return null;
            // generatedKey may be null; what forBuild does with that is up to Profile.
            return Profile.forBuild(titleId, p.generatedKey());
        } catch (IOException | NumberFormatException notAPack) {
            return null;
        }
    }

    /** Restamps the pack's shader layer for this title; null when there is no profile. */
    static String restamp(File pack, String titleId) {
        // The generated-key lookup of profileFor applies, so a generated title restamps with its
        // own build's stamp.
        Profile profile = profileFor(pack, titleId);
        return profile == null ? null : ShaderLibs.restamp(
            pack, titleId, "ffef6249a256", "4e5aa1485a71", profile.stamp);
    }

    /** The number of shaders left to translate against an older layer; -1 without
     *  a profile. */
    static int deltaShaders(File pack, String titleId) {
        // -1 marks a title without a profile, as distinct from zero shaders left.
        Profile profile = profileFor(pack, titleId);
        return profile == null ? -1 : ShaderLibs.toTranslate(
            profile.delta, ShaderLibs.older(pack, titleId, "ffef6249a256"));
    }

    /** A playable shader library for a non-generated title, or null. */
    static File playableLibrary(File pack, String titleId) {
        Profile profile = Profile.of(titleId);
        // Generated titles never get a playable library from here; a title without a profile still
        // goes on to ShaderLibs.
        if (profile != null && profile.generated) return null;
        return ShaderLibs.playable(pack, titleId, "ffef6249a256", "4e5aa1485a71",
            "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6 674db0a4ff79");
    }

    /**
     * An update is offered only when the library has a problem, a playable library exists, and the
     * delta is not applied automatically; the checks short-circuit in that order.
     */
    static boolean shaderUpdateAvailable(File pack, String installedTitle, String env) {
        return libraryProblem(pack, installedTitle) != null
            && playableLibrary(pack, installedTitle) != null
            && !deltaAutomatic(pack, installedTitle, env);
    }

    static boolean deltaAutomatic(File pack, String installedTitle, String env) {
        // shaderTotal comes from the title's plain profile, while deltaShaders and
        // shaderUpdateOptional go through profileFor.
        Profile profile = Profile.of(installedTitle);
        // The third argument is true when either a playable or a legacy library exists for the
        // title.
        return profile != null && ShaderLibs.autoDelta(
            deltaShaders(pack, installedTitle),
            profile.shaderTotal,
            playableLibrary(pack, installedTitle) != null
                || legacyLibrary(pack, installedTitle) != null,
            shaderUpdateOptional(pack, installedTitle, env));
    }

    /** Whether a sample of this pack's library was already declined. */
    static boolean shadersKnownStale(File pack, String installedTitle) {
        // A pack that carries its own library is never considered stale here.
        return libraryOf(pack) == null
            && ShaderLibs.sampleDeclined(pack, playableLibrary(pack, installedTitle),
                "ffef6249a256");
    }

    static boolean shaderUpdateOptional(File pack, String installedTitle,
                                        String env) {
        // Only non-generated titles whose pack has no own library qualify, and the title's
        // temporary layer must be writable.
        Profile profile = profileFor(pack, installedTitle);
        return profile != null && !profile.generated && libraryOf(pack) == null
            && ShaderLibs.optionalUpdate(pack, installedTitle, "ffef6249a256",
                "4e5aa1485a71", profile.shaderInputs, env) != null
            && ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(installedTitle));
    }

    static File sampledKeepCandidate(
            File pack, String installedTitle, String env) {
        // Same gate as shaderUpdateOptional: a profile, non-generated, and no own library in the
        // pack.
        Profile profile = profileFor(pack, installedTitle);
        return profile == null || profile.generated || libraryOf(pack) != null
            ? null
            : ShaderLibs.sampleCandidate(pack, installedTitle, "ffef6249a256",
                "4e5aa1485a71",
                "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6 674db0a4ff79",
                "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6",
                profile.shaderInputs, env);
    }

    static boolean shaderLayerFills(File pack, String installedTitle, String env) {
        // Requires a profile, no own library, a playable library, a layer that env leaves on, and a
        // writable layer for the installed title.
        return Profile.of(installedTitle) != null && libraryOf(pack) == null
            && playableLibrary(pack, installedTitle) != null
            && ShaderLibs.layerCovers(installedTitle, env)
            && ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(installedTitle));
    }

    static boolean shadersOnDemand(File pack, String installedTitle, String env) {
        Profile profile = Profile.of(installedTitle);
        // Generated titles never make shaders on demand; the layer must also be writable.
        return profile != null && !profile.generated && ShaderLibs.onDemand(pack,
            installedTitle, "ffef6249a256", "4e5aa1485a71",
            "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6 674db0a4ff79", env)
            && ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(installedTitle));
    }

    /** The library problem, unless shaders can be made on demand. */
    static String libraryBlock(File pack, String installedTitle, String titleId) {
        String problem = libraryProblem(pack, installedTitle);
        // The on-demand check only runs when there is a problem to excuse.
        return problem != null
            && shadersOnDemand(pack, installedTitle, titleId) ? null : problem;
    }

    /** A legacy library for a non-generated title, or null. */
    static File legacyLibrary(File pack, String titleId) {
        Profile profile = Profile.of(titleId);
        // A title without a profile also gets the legacy lookup; only generated titles get null.
        return profile == null || !profile.generated ? ShaderLibs.legacy(
            pack, titleId, "ffef6249a256") : null;
    }

    /** The first module whose .android.key is missing, or null when every module
     *  this pack carries has one. */
    String unfinishedModule() {
        // Modules are checked in pack.tsv order, so the first missing key in that order is
        // reported.
        for (String module : modules)
            if (!new File(dir, module + ".android.key").isFile()) return module;
        return null;
    }

    /** What stands in the way of this pack's shader library, or null when nothing does. */
    static String libraryProblem(File pack, String titleId) {
        Profile profile = profileFor(pack, titleId);
        Profile buildProfile = Profile.of(titleId);
        // A generated title whose profile cannot be resolved or lacks shader inputs is refused
        // before the library is even looked at.
        if (buildProfile != null && buildProfile.generated
            && (profile == null || profile.shaderInputs.isEmpty())) return Words.s(
                "prepare_generated_split_missing",
                "This build needs a completed shader scan. Prepare it from the imported dump.");
        /** Without a profile the shader-table identity is unknown. */
        String inputs = profile == null ? "unknown" : profile.shaderInputs;
        // Only the fixed path of libraryOf counts here; other version folders are reported at the
        // end.
        File library = libraryOf(pack);
        /** A generated layer is checked against its header. */
        if (library != null && profile != null && profile.generated) {
            ShaderLibs.Header header = ShaderLibs.header(library);
            // The import checks run first; the tool-version and entry-count checks follow only
            // when they pass.
            String problem = ShaderLibs.importProblem(header, library.length(), titleId,
                "ffef6249a256", "4e5aa1485a71", "", profile.shaderInputs);
            if (problem != null) return problem;
            if (!"ffef6249a256".equals(header.vkChain)) return
                "The shader library belongs to another tool version.";
            // Example: a header of 900 entries against a shaderTotal of 1000 is refused; 1000 or
            // more passes.
            if (header.entryCount < profile.shaderTotal) return
                "The shader library is missing entries from this build's scan.";
            return null;
        }
        // A physical library for a non-generated title, or for a title without a profile, is
        // checked against its shader-table identity.
        if (library != null) {
            /** An unknown identity is not checked. */
            if ("unknown".equals(inputs)) return null;
            Map<String, String> identity = new LinkedHashMap<>();
            try {
                // inputs.tsv is looked for beside the library file, in the same version folder.
                for (String line : Files.readAllLines(
                        new File(library.getParentFile(), "inputs.tsv").toPath(),
                        StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    // A tab at position 0 or a leading # drops the line; values are trimmed, and a
                    // repeated key keeps the last value.
                    if (tab > 0 && !line.startsWith("#"))
                        identity.put(line.substring(0, tab), line.substring(tab + 1).trim());
                }
            } catch (IOException ignored) {
                /** Without inputs.tsv, read the identity from bytes 56..71 of the
                 *  library's header. */
                try (RandomAccessFile in = new RandomAccessFile(library, "r")) {
                    // readFully throws on a file shorter than 72 bytes, which yields the
                    // cannot-be-read message below.
                    byte[] head = new byte[72];
                    in.readFully(head);
                    // NUL padding is removed before trimming, so a short identity padded to 16
                    // bytes still compares equal.
                    identity.put("inputs", new String(head, 56, 16, StandardCharsets.US_ASCII)
                        .replace("\0", "").trim());
                } catch (IOException unreadable) {
                    return "The pack's shader library (" + library
                        + ") cannot be read: " + unreadable.getMessage();
                }
            }
            // The comparison is exact text; an identity without an inputs entry never matches.
            if (inputs.equals(identity.get("inputs"))) return null;
            String expected = identity.get("inputs");
            return "The pack's shader library was built from other shader tables "
                + "(inputs " + expected + ") than this app's (" + inputs
                + "): its shaders need making again.";
        }
        List<String> found = libraryVersions(pack);
        // No version folder holds a library at all.
        if (found.isEmpty()) return "The pack folder " + pack
            + " has no shader library: this app needs shaders/v-ffef6249a256/dmsh_vk.lib in it.";
        // Lists every version folder found, to show the pack carries another library version.
        return "The pack folder " + pack + " has the shader library version "
            + String.join(", ", found)
            + ", but this app needs version ffef6249a256 (shaders/v-ffef6249a256/dmsh_vk.lib).";
    }

    /** The version folders a pack carries a physical library under. */
    static List<String> libraryVersions(File pack) {
        List<String> found = new ArrayList<>();
        // listFiles returns null when shaders is missing or not a folder; the order of results is
        // the file system's.
        File[] versions = new File(pack, "shaders").listFiles(
            path -> path.getName().startsWith("v-")
                && new File(path, "dmsh_vk.lib").isFile());
        if (versions != null)
            for (File v : versions) found.add(v.getName().substring(2));
        return found;
    }

    private static String one(Map<String, List<String>> t, String key)
            throws IOException {
        // Only the first row of a key is returned; later rows with the same key are ignored by
        // every caller of one.
        List<String> rows = t.get(key);
        if (rows == null || rows.isEmpty())
            throw new IOException("pack.tsv has no " + key);
        return rows.get(0);
    }

    static Pack read(File dir) throws IOException {
        File tsv = new File(dir, "pack.tsv");
        if (!tsv.isFile()) throw new IOException(dir + " has no pack.tsv");
        Map<String, List<String>> t = new LinkedHashMap<>();
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // A line without a tab, or one starting with a tab, is dropped; the value keeps any
            // further tabs, so a line "aoc", tab, "5", tab, "folder" becomes the aoc row "5", tab,
            // "folder".
            if (tab > 0)
                t.computeIfAbsent(line.substring(0, tab), k -> new ArrayList<>())
                    .add(line.substring(tab + 1));
        }
        return new Pack(dir, t);
    }

    /** Whether a pack can be prepared from this folder. */
    static boolean isDump(File dir) {
        return DumpLayout.preparable(dir);
    }

    /** The program id from an NPDM: the ACI0 offset sits at 0x70, and the program
     *  id is the little-endian 64-bit value 16 bytes into ACI0. */
    static String programId(File npdm) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(npdm, "r")) {
            // The header is read in full; a file shorter than 0x80 bytes throws EOFException.
            byte[] head = new byte[0x80];
            in.readFully(head);
            if (head[0] != 'M' || head[1] != 'E' || head[2] != 'T' || head[3] != 'A')
                throw new IOException(npdm + ": not an NPDM");
            // The offset is read unsigned, so it is between 0 and 4294967295.
            long aci0 = le32(head, 0x70);
            byte[] j = new byte[24];
            // Seeking past the end leaves readFully to throw, which surfaces as an IOException.
            in.seek(aci0);
            in.readFully(j);
            return aciProgramId(j, npdm.toString());
        }
    }

    /** The in-memory sibling of [programId]. */
    static String programId(byte[] memory, String label) throws IOException {
        // The same checks as the file version, but the length test replaces readFully's
        // end-of-file failure.
        if (memory.length < 0x80 || memory[0] != 'M' || memory[1] != 'E'
                || memory[2] != 'T' || memory[3] != 'A')
            throw new IOException(label + ": not an NPDM");
        long aci0 = le32(memory, 0x70);
        // The bounds check makes the int casts below hold, as aci0 plus 24 is at most the array
        // length.
        if (aci0 + 24 > memory.length) throw new IOException(label + ": no ACI0 section");
        return aciProgramId(Arrays.copyOfRange(memory, (int) aci0, (int) aci0 + 24), label);
    }

    private static String aciProgramId(byte[] j, String label) throws IOException {
        if (j[0] != 'A' || j[1] != 'C' || j[2] != 'I' || j[3] != '0')
            throw new IOException(label + ": no ACI0 section");
        // Example: bytes 16..23 of 00 00 01 00 00 00 00 01 give low 0x00010000 and high
        // 0x01000000, formatted as "0100000000010000".
        return String.format(Locale.ROOT, "%016X", (le32(j, 20) << 32) | le32(j, 16));
    }

    /** The title id of a game dump: from the container for a .nup/.nsp, else from
     *  its main.npdm. */
    static String titleIdOf(File dir) throws IOException {
        if (Nup.isNup(dir)) {
            try {
                Nup container = Nup.open(dir);
                /** An .nsp with neither a base package nor an update holds only DLC. */
                 if (container.base() == null && container.newest() == null
                     && dir.getName().endsWith(".nsp"))
                     throw new Nsp.Refused("This NSP holds only DLC, no game. "
                        + "Add the game's own NSP (or .nup); the DLC is found "
                        + "beside it when they are in the same folder.",
                        dir.getName() + " has neither a base package nor an update");
                return container.programId();
            } catch (Nsp.Refused refused) {
                // The refusal's plain text is kept as is, and only the detailed message gains the
                // file name.
                throw new Nsp.Refused(refused.plain, dir.getName() + " cannot be used: "
                    + refused.getMessage(), refused);
            } catch (IOException cannotUse) {
                // Any other container failure is rethrown with the file name, keeping the cause.
                throw new IOException(dir.getName() + " cannot be used: "
                    + cannotUse.getMessage(), cannotUse);
            }
        }
        // Folders that are not containers fall through to the NPDM search.
        File npdm = npdmOf(dir);
        if (npdm == null) throw new IOException(dir + " has no main.npdm "
            + "(base/exefs/, updates/<version>/exefs/ or exefs/).");
        return programId(npdm);
    }

    /** The title id that names what the user can actually start. When the dump's
     *  title has no profile, or a generated one outside Switch 2, the first other
     *  program whose main.npdm in the dump carries its id is taken instead. */
    static String playableIdOf(File dump) throws IOException {
        String titleId = titleIdOf(dump);
        Profile profile = Profile.of(titleId);
        // A profile that is not generated, or a generated one for a Switch 2 title, is kept as the
        // dump's own id.
        if (profile != null && (!profile.generated
                || Profile.switch2(titleId))) return titleId;
        for (Profile candidate : Profile.otherPrograms(titleId)) {
            File programDir = DumpLayout.programDir(
                dump, Profile.program(candidate.titleId));
            File npdm = programDir == null ? null : new File(programDir, "exefs/main.npdm");
            if (npdm != null && npdm.isFile()
                    && programId(npdm).equals(candidate.titleId)) return candidate.titleId;
        }
        // When no other program matches, the dump's own id is returned even without a profile.
        return titleId;
    }

    private static long le32(byte[] b, int at) {
        // Each byte is masked to 0..255 before shifting, so the result is unsigned and a set top
        // bit never turns negative.
        return (b[at] & 0xFFL) | ((b[at + 1] & 0xFFL) << 8)
            | ((b[at + 2] & 0xFFL) << 16) | ((b[at + 3] & 0xFFL) << 24);
    }

    /** The program's main.npdm, whatever layout the folder uses: base/, a flat
     *  exefs/, or the newest update. */
    static File npdmOf(File dir) {
        // The base package comes first, then a flat exefs, and an update is only used when neither
        // exists.
        for (File candidate : new File[]{
                new File(DumpLayout.root(new File(dir, "base")), "exefs/main.npdm"),
                new File(dir, "exefs/main.npdm")}) if (candidate.isFile()) return candidate;
        // A result of 0 or below means no update was found.
        long game = DumpLayout.newest(dir);
        if (game > 0) {
            File npdm = new File(DumpLayout.dir(dir, game), "exefs/main.npdm");
            if (npdm.isFile()) return npdm;
        }
        return null;
    }

    /** The pack folder for one game: the known work folders first, then every
     *  direct subfolder of root; the first one holding a pack.tsv wins. */
    static File find(File root, String dumpTitleId) {
        List<File> dirs = new ArrayList<>();
        File parent = root.getParentFile();
        // The sibling work folder beside root is tried first when root has a parent.
        if (parent != null) dirs.add(new File(parent, dumpTitleId + "-work/android-pack"));
        dirs.add(new File(root, "android-pack"));
        dirs.add(new File(root, dumpTitleId + "-work/android-pack"));
        // Subfolders come last, in whatever order the file system lists them.
        File[] children = root.listFiles(File::isDirectory);
        if (children != null)
            for (File child : children) dirs.add(child);
        for (File dir : dirs) if (new File(dir, "pack.tsv").isFile()) return dir;
        return null;
    }

    /** The romfs folder for a dump: the pack's own folder, a flat romfs/, the
     *  newest numbered update's romfs, or the base's. */
    File romfs(File dump) {
        // romfsRel is tried first as a path inside the dump, which fails for container references.
        File pack = new File(dump, romfsRel);
        if (pack.isDirectory()) return pack;
        File flat = new File(dump, "romfs");
        if (flat.isDirectory()) return flat;
        File updates = new File(dump, "updates");
        File updateRomfs = null;
        File[] versions = updates.listFiles(File::isDirectory);
        if (versions != null)
            for (File v : versions)
                if (v.getName().matches("\\d+")
                        && new File(DumpLayout.root(v), "romfs").isDirectory()
                        && (updateRomfs == null
                            || Long.parseLong(v.getName()) > Long.parseLong(updateRomfs.getName())))
                    updateRomfs = v;
        if (updateRomfs != null) return new File(DumpLayout.root(updateRomfs), "romfs");
        // The base's romfs is the last resort; null when even that is missing.
        File packed = new File(DumpLayout.root(new File(dump, "base")), "romfs");
        return packed.isDirectory() ? packed : null;
    }

    /** The romfs as a mount spec: a path for a folder, or a container spec for a
     *  .nup. Null when the dump carries none. */
    String romfsPath(File dump) throws IOException {
        // gameVersion gives "program/<id>" for split packs, so only single-program packs reach the
        // numeric parse below.
        String version = gameVersion(dump);
        /** A single-program dump of another build uses that build's own romfs. */
        if (program == 0 && !version.equals(this.version)) {
            // For a single-program pack a mismatched version came from DumpLayout.versionWith, so
            // it is all digits.
            long build = Long.parseLong(version);
            if (!DumpLayout.hasRomfs(dump, build)) return null;
            return DumpLayout.path(dump, build, "romfs");
        }
        // Loose folders are resolved with romfs; containers go through selectors below.
        if (!Nup.isNup(dump)) {
            File folder = romfs(dump);
            return folder == null ? null : folder.getPath();
        }
        String selector = romfsSelector();
        File holder = Nup.holder(dump, selector);
        // holder picks the file that holds the selector, which may be a companion of the dump.
        Nup.Pkg pkg = Nup.open(holder).find(selector);
        /** An update package without a romfs: fall back to the selector for its version. */
        if (pkg != null && pkg.romfsDir == Nup.NONE && selector.startsWith("update/")) {
            // The second lookup uses the selector DumpLayout gives for the package's version.
            selector = DumpLayout.selector(dump, pkg.version, true);
            holder = Nup.holder(dump, selector);
            pkg = Nup.open(holder).find(selector);
        }
        // Null when the package is missing or still has no romfs after the fallback.
        return pkg != null && pkg.romfsDir != Nup.NONE
            ? Nup.spec(holder, selector, "romfs") : null;
    }

    /** The version the dump runs: the program selector for split packs, else the
     *  dump version matching the pack's builds, else the pack's version. */
    String gameVersion(File dump) {
        if (program > 0) return programSelector();
        // The dump's version is the one whose builds match the pack's; a negative result means
        // none matched.
        long dumpVersion = DumpLayout.versionWith(dump, BuildCheck.builds(this));
        // Falls back to the pack's own version, so a dump that matches no build is treated as the
        // packed build.
        return dumpVersion >= 0 ? String.valueOf(dumpVersion) : version;
    }

    String romfsSelector() {
        Nup.Ref ref = null;
        /** A romfs recorded as a plain path is not an error. */
        try { ref = Nup.parse(romfsRel); } catch (IllegalArgumentException loose) { }
        // A container reference that names its own selector takes priority over the version.
        if (ref != null && ref.selector != null) return ref.selector;
        // A non-numeric version falls back to 0 for the selector.
        long num = 0; try { num = Long.parseLong(version); } catch (NumberFormatException bad) { }
        return Nup.versionSelector(num);
    }

    /** Whether the container carries this add-on with a romfs; unreadable containers carry none. */
    static boolean hasAddon(File dump, int id) {
        try {
            // Only packages of kind 2 are searched.
            for (Nup.Pkg pkg : Nup.open(dump).of(2))
                if ((pkg.titleId & 0xFFFL) == id && pkg.romfsDir != Nup.NONE) return true;
        } catch (IOException ignored) { }
        return false;
    }

    /**
     * Called with the host target first, then the link path inside the folder.
     */
    interface Linker { void link(String target, String path) throws IOException; }

    /** Empties the folder, then links every desired entry to its host path.
     *  Failures are returned instead of thrown so every row is still attempted. */
    static List<String> makeAocLinks(File folder, Map<String, String> desired,
                                     UnaryOperator<String> hostPath, Linker linker) {
        List<String> problems = new ArrayList<>();
        File[] prior = folder.listFiles();
        if (prior != null)
            for (File e : prior) {
                // A subfolder that is not empty cannot be deleted and is reported, but linking
                // still goes ahead.
                if (!e.delete()) problems.add("cannot remove " + e
                    + " (left from an earlier run)");
            }
        for (Map.Entry<String, String> link : desired.entrySet()) {
            // Each desired value is mapped to its host path before linking.
            String target = hostPath.apply(link.getValue());
            String file = new File(folder, link.getKey()).getPath();
            try { linker.link(target, file); }
            catch (IOException cannot) { problems.add("cannot link " + file
                + " -> " + target + ": " + cannot.getMessage()); }
        }
        // An empty list means the folder was emptied and every link was made.
        return problems;
    }


    /** Deletes the folder's direct children, then the folder. */
    static void removeDir(File dir) {
        File[] children = dir.listFiles();
        // Only direct children are removed; a child folder with contents stays, and then the
        // folder itself stays too, with no error reported.
        if (children != null) for (File child : children) child.delete();
        dir.delete();
    }

    Map<String, String> aocLinks(File dump) {
        // Problems are not collected in this form.
        return aocLinks(dump, null);
    }

    /** Add-on link name to its source: a folder for loose dumps, or the container
     *  (this one, a companion, or the one the row names) that holds the add-on. */
    Map<String, String> aocLinks(File dump, List<String> problems) {
        Map<String, String> targetByObject = new LinkedHashMap<>();
        boolean packed = Nup.isNup(dump);
        for (Map.Entry<Integer, String> entry : aoc.entrySet()) {
            if (!packed) {
                File dir = new File(dump, entry.getValue());
                // Loose dumps link the add-on's folder directly, named by its id.
                if (dir.isDirectory()) { targetByObject.put(String.valueOf(entry.getKey()), dir.getPath()); continue; }
                if (problems != null)
                    problems.add("add-on " + entry.getKey() + ": no folder " + entry.getValue()
                        + " in " + dump.getName() + ": the game runs without it");
                continue;
            }
            // A container holding the add-on itself wins over companions and the row's named file.
            File holder = hasAddon(dump, entry.getKey()) ? dump.getAbsoluteFile() : null;
            if (holder == null) {
                for (Nup companion : Nup.companions(dump)) {
                    if (hasAddon(companion.file, entry.getKey())) {
                        holder = companion.file.getAbsoluteFile();
                        break;
                    }
                }
            }
            if (holder == null) {
                try {
                    Nup.Ref ref = Nup.parse(entry.getValue());
                    File parent = dump.getAbsoluteFile().getParentFile();
                    File named = null;
                    // The row's path is resolved beside the dump, not inside it.
                    if (ref != null && parent != null) named = new File(parent, ref.path);
                    if (named != null && Nup.isNup(named) && named.isFile()
                            && hasAddon(named, entry.getKey()))
                        holder = named;
                } catch (IllegalArgumentException notARef) { }
            }
            if (holder != null) {
                // The link name keeps the holder's extension: .nsp for an .nsp file, .nup for
                // anything else.
                targetByObject.put(entry.getKey() + (holder.getName().endsWith(".nsp") ? ".nsp" : ".nup"),
                    holder.getPath());
                continue;
            }
            if (problems != null)
                problems.add("add-on " + entry.getKey() + " (pack.tsv aoc row " + entry.getValue()
                    + ") is in neither " + dump.getName()
                    + " nor the .nup the row names: the game runs without it");
        }
        // Only containers get the extra add-ons beyond the pack's aoc rows.
        if (packed) addedAfter(dump, targetByObject);
        return targetByObject;
    }

    /** Adds the add-ons the containers carry beyond the pack's aoc rows: ids
     *  1..2000 above the program id plus 0x1000, with a romfs, not yet linked. */
    private void addedAfter(File built, Map<String, String> targetByObject) {
        long discBase;
        // A container that cannot be opened or whose id is not hex adds nothing.
        try { discBase = Long.parseUnsignedLong(Nup.open(built).programId(), 16); }
        catch (IOException | RuntimeException opaque) { return; }
        List<File> dumps = new ArrayList<>();
        dumps.add(built.getAbsoluteFile());
        for (Nup other : Nup.companions(built)) dumps.add(other.file.getAbsoluteFile());
        for (File dump : dumps) {
            try {
                for (Nup.Pkg pkg : Nup.open(dump).of(2)) {
                    // Example: program id 0x0100000000010000 and package 0x0100000000011005 give
                    // 0x1005 minus 0x1000, offset 5.
                    long offset = pkg.titleId - discBase - 0x1000;
                    // Offsets outside 1..2000, packages without a romfs, and ids already in aoc
                    // rows are skipped.
                    if (offset <= 0 || offset > 2000 || pkg.romfsDir == Nup.NONE
                            || aoc.containsKey((int) offset)) continue;
                    // The companion that comes first in the list gets the link, since the check
                    // below skips any id already linked under either spelling.
                    String aka = offset + (dump.getName().endsWith(".nsp") ? ".nsp" : ".nup");
                    /** Either spelling already linked keeps the add-on from being linked twice. */
                    if (!targetByObject.containsKey(offset + ".nup")
                            && !targetByObject.containsKey(offset + ".nsp"))
                        targetByObject.put(aka, dump.getPath());
                }
            } catch (IOException unreadable) {
                /** An unreadable container adds nothing. */
            } catch (RuntimeException malformed) { }
        }
    }
}
