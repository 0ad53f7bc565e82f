/*
 * A game's cheat files. A cheat file is text named after the build it is for (the first 16 hex
 * digits of the main module's build id, e.g. 0123456789ABCDEF.txt) and holds sections: a "[name]"
 * or "{name}" line, then lines of 8-digit hex words. Imported files live in the game's cheats
 * folder; importFile checks a picked file and files it under its build, merging with the sections
 * already there. A zip export holds the imported files and a cheats.tsv manifest with the title,
 * the build, the master switch and the names of the cheats that are on; readZip and takeZip bring
 * such a zip (or any zip of build-named cheat files) back. Refusals are IOExceptions whose message
 * says what is wrong.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Cheat files: import, list, remove, and zip export and import. */
final class Cheats {

    private Cheats() {
    }

    /** The manifest's name inside an exported zip. */
    static final String MANIFEST = "cheats.tsv";
    /** The largest cheat file or manifest read from a zip. */
    static final int MAX_FILE = 262144;
    /** The most entries read from a zip. */
    static final int MAX_ENTRIES = 1000;

    /** What a cheat zip holds: the cheat files by name, and the switches when it names them. */
    static final class ZipContent {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /** The master switch; null when the zip has no manifest. */
        Boolean master;
        /** The cheats that are on; null when the zip has no manifest. */
        Set<String> on;
    }

    /** The 16-digit build ids in a space-separated list of ids or module=id pairs, in order; of
     *  the pairs only main counts. */
    static Set<String> builds16(String builds) {
        Set<String> out = new LinkedHashSet<>();
        for (String token : builds.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq >= 0 && !token.substring(0, eq).equalsIgnoreCase("main")) continue;
            String id = token.substring(eq + 1);
            if (id.matches("[0-9A-Fa-f]{16,}")) out.add(id.substring(0, 16).toUpperCase(Locale.ROOT));
        }
        return out;
    }

    /** The imported cheat files, sorted by name; empty when there are none. */
    static List<File> importedFiles(File folder) {
        List<File> out = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (f.isFile() && f.getName().matches("[0-9A-F]{16}\\.txt")) out.add(f);
        }
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** The pack's own cheat file for a build, or null. */
    static File packFile(File packDir, String build) {
        if (build == null) return null;
        File f = new File(new File(packDir, "cheats"), build + ".txt");
        return f.isFile() ? f : null;
    }

    /** Deletes one imported file; a name with a slash or a leading dot is left alone. */
    static void remove(File folder, String name) {
        if (name.contains("/") || name.startsWith(".")) return;
        new File(folder, name).delete();
    }

    /** The suggested name of an export. */
    static String zipName(String titleId, String stamp) {
        return "cheats-" + titleId + "-" + stamp + ".zip";
    }

    /** The sections of a cheat file, name to lines; refused when it is no cheat file. */
    static Map<String, List<String>> sections(String text) throws IOException {
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<String> at = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.matches("\\[.+]|\\{.*}")) {
                at = new ArrayList<>();
                out.put(line, at);
            } else if (at != null && line.matches("[0-9A-Fa-f]{8}( +[0-9A-Fa-f]{8})*")) {
                at.add(line.toUpperCase(Locale.ROOT));
            } else {
                throw new IOException("not a cheat file: \"" + line + "\" is neither a cheat name nor code");
            }
        }
        if (out.isEmpty()) throw new IOException("the file holds no cheats");
        return out;
    }

    /**
     * Checks a picked cheat file and files it under its build: the build its name gives, or the
     * game's only build. Sections already in the build's file are kept; new ones are added.
     */
    static File importFile(File folder, byte[] data, String name, Set<String> builds) throws IOException {
        Map<String, List<String>> add = sections(new String(data, StandardCharsets.UTF_8));
        String stem = name == null ? "" : name.replaceAll("\\.[^.]*$", "");
        String build;
        if (stem.matches("[0-9A-Fa-f]{16}")) {
            build = stem.toUpperCase(Locale.ROOT);
            if (!builds.isEmpty() && !builds.contains(build)) {
                throw new IOException("the file is for build " + build + ", not this game's " + String.join(", ", builds));
            }
        } else if (builds.size() == 1) {
            build = builds.iterator().next();
        } else {
            throw new IOException("name the file after the build it is for, e.g. "
                    + (builds.isEmpty() ? "0123456789ABCDEF" : builds.iterator().next()) + ".txt");
        }
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot make " + folder);
        File file = new File(folder, build + ".txt");
        Map<String, List<String>> all = file.isFile()
                ? sections(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : add.entrySet()) all.putIfAbsent(e.getKey(), e.getValue());
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            text.append(e.getKey()).append('\n');
            for (String line : e.getValue()) text.append(line).append('\n');
            text.append('\n');
        }
        File part = new File(folder, "." + build + ".part");
        Files.write(part.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file.getName());
        }
        return file;
    }

    /** Reads a cheat zip: its build-named .txt files (in any folder) and its manifest. */
    static ZipContent readZip(InputStream in, String titleId, Set<String> builds) throws IOException {
        ZipContent z = new ZipContent();
        ZipInputStream zip = new ZipInputStream(in);
        int count = 0;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (++count > MAX_ENTRIES) throw new IOException("the zip has too many entries");
            if (e.isDirectory()) continue;
            String base = e.getName().substring(e.getName().lastIndexOf('/') + 1);
            if (base.equals(MANIFEST)) {
                manifest(z, new String(read(zip), StandardCharsets.UTF_8), titleId);
            } else if (base.matches("[0-9A-Fa-f]{16}\\.txt")) {
                byte[] data = read(zip);
                sections(new String(data, StandardCharsets.UTF_8));
                z.files.put(base.toUpperCase(Locale.ROOT).replace(".TXT", ".txt"), data);
            }
        }
        if (z.files.isEmpty() && z.master == null) throw new IOException("the zip holds no cheat files");
        return z;
    }

    private static void manifest(ZipContent z, String text, String titleId) throws IOException {
        Set<String> on = new TreeSet<>();
        for (String line : text.split("\n")) {
            String[] f = line.split("\t", 2);
            if (f.length < 2) continue;
            if (f[0].equals("title") && !f[1].trim().equalsIgnoreCase(titleId)) {
                throw new IOException("the zip is for another game (" + f[1].trim() + ")");
            }
            if (f[0].equals("master")) z.master = f[1].trim().equals("on");
            if (f[0].equals("on")) on.add(f[1]);
        }
        z.on = on;
    }

    private static byte[] read(InputStream in) throws IOException {
        byte[] data = Streams.readUpTo(in, MAX_FILE + 1);
        if (data.length > MAX_FILE) throw new IOException("a file in the zip is too large");
        return data;
    }

    /** Files the zip's cheat files of this game's builds; how many were taken. */
    static int takeZip(File folder, ZipContent z, Set<String> builds) throws IOException {
        int taken = 0;
        for (Map.Entry<String, byte[]> e : z.files.entrySet()) {
            String build = e.getKey().substring(0, 16);
            if (!builds.isEmpty() && !builds.contains(build)) continue;
            importFile(folder, e.getValue(), e.getKey(), builds);
            taken++;
        }
        if (taken == 0 && !z.files.isEmpty()) throw new IOException("none of the zip's cheat files is for this game's build");
        return taken;
    }

    /** Writes the imported files and the manifest to a zip. */
    static void exportZip(OutputStream out, String titleId, String build, File folder, boolean master,
                          Set<String> on) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (File f : importedFiles(folder)) {
            zip.putNextEntry(new ZipEntry(f.getName()));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
        StringBuilder m = new StringBuilder("title\t" + titleId + "\nbuild\t" + build + "\nmaster\t"
                + (master ? "on" : "off") + "\n");
        for (String name : new TreeSet<>(on)) m.append("on\t").append(name).append('\n');
        zip.putNextEntry(new ZipEntry(MANIFEST));
        zip.write(m.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.finish();
    }

    /** The enabled cheats stored as one line each; a mutable set. */
    static Set<String> decodeOn(String stored) {
        Set<String> out = new TreeSet<>();
        if (stored == null) return out;
        out.addAll(Arrays.asList(stored.split("\n")));
        out.remove("");
        return out;
    }

    static String encodeOn(Set<String> on) {
        return String.join("\n", new TreeSet<>(on));
    }
}
