/*
 * Manages per-game mod folders under files/mods/<game id>: importing a zip into a new folder,
 * listing, removing, and joining the enabled ones into a romfs overlay for the launch environment.
 * importZip extracts into a hidden working folder, picks the part to keep through codeRoot or the
 * wrapper rules, and renames it into place, so list never sees a half-made import. A mod is a code
 * mod when it holds exefs patches or modules, and then only its romfs subfolder enters the
 * overlay. Disabled mods are tracked by folder name and stored as newline-separated text.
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Mods {
    static final int MAX_FILES = 200_000;
    static final long MAX_BYTES = 6L * 1024 * 1024 * 1024;

    private Mods() {}

    static File root(File filesDir, String gameId) {
        return new File(new File(filesDir, "mods"), gameId);
    }

    static String safeName(String name) {
        name = name == null ? "" : name;
        // "dl/My Mod!.ZIP" becomes "My Mod!" here and "My Mod_" after the character filter.
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) name = name.substring(0, name.length() - 4);
        name = name.replaceAll("[^A-Za-z0-9 ._()+\\-]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.length() > 60) name = name.substring(0, 60).trim();
        return name.isEmpty() ? "mod" : name;
    }

    static List<File> list(File root) {
        // Hidden folders are skipped, including the .import- working folders; a missing root
        // yields an empty list.
        File[] directories = root.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        if (directories == null) return Collections.emptyList();
        Arrays.sort(directories, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        return Arrays.asList(directories);
    }

    static boolean moduleName(String name) {
        return name.matches("main|sdk|rtld|subsdk[0-9]");
    }

    static boolean patchFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isFile() && (name.endsWith(".ips") || name.endsWith(".ips32"));
    }

    static List<File> children(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return Collections.emptyList();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    static boolean codeMod(File root) {
        // Patch files count directly in exefs_patches or one folder below it; deeper ones are not
        // seen.
        for (File entry : children(new File(root, "exefs_patches"))) {
            if (patchFile(entry)) return true;
            if (!entry.isDirectory()) continue;
            for (File patch : children(entry)) {
                if (patchFile(patch)) return true;
            }
        }
        for (File entry : children(new File(root, "exefs"))) {
            // Groups as (file named like a module) or (any patch file), since && binds tighter
            // than ||.
            if (entry.isFile() && moduleName(entry.getName()) || patchFile(entry)) return true;
        }
        return false;
    }

    // Descends through single-folder wrappers looking for a code mod, either at the top or under contents/<titleId>.
    private static File codeRoot(File top, String titleId) throws IOException {
        // At most five levels are checked: the start folder and up to four lone folders below it.
        for (int depth = 0; depth <= 4; depth++) {
            boolean direct = codeMod(top);
            File content = null;
            boolean nested = false;
            File contents = new File(top, "contents");
            for (File candidate : children(contents)) {
                if (candidate.getName().equalsIgnoreCase(titleId)) content = candidate;
                if (codeMod(candidate)) nested = true;
            }
            if ((direct || nested) && contents.isDirectory()) {
                // Once a contents folder exists, a code mod needs a folder for this title;
                // otherwise the import fails with the expected path as the message.
                if (content == null) throw new IOException("contents/" + titleId);
                File patches = new File(top, "exefs_patches");
                // Loose top-level patches move into the title folder so they survive when only
                // that folder is installed; Files.move fails if one is already there.
                if (patches.isDirectory()) Files.move(patches.toPath(), new File(content, "exefs_patches").toPath());
                return content;
            }
            if (direct) return top;
            File[] roots = top.listFiles(candidate -> !candidate.getName().equals("__MACOSX") && !candidate.getName().equals(".DS_Store"));
            // Descends only through a single folder not named romfs, ignoring macOS metadata.
            if (roots == null || roots.length != 1 || !roots[0].isDirectory() || roots[0].getName().equalsIgnoreCase("romfs")) return null;
            top = roots[0];
        }
        return null;
    }

    static String overlay(File root, Set<String> disabled) {
        StringBuilder value = new StringBuilder();
        for (File mod : list(root)) {
            if (disabled.contains(mod.getName())) continue;
            // With code mod A and plain mod B the value is ".../A/romfs:.../B"; mods without that
            // folder are skipped.
            File romfs = codeMod(mod) ? new File(mod, "romfs") : mod;
            if (!romfs.isDirectory()) continue;
            if (value.length() > 0) value.append(':');
            value.append(romfs.getPath());
        }
        return value.toString();
    }

    static void addTo(List<String> launchEnv, String overlay) {
        if (overlay.isEmpty()) return;
        for (int index = launchEnv.size() - 1; index >= 0; index--) {
            // Searching from the end, the last existing DM_ROMFS_OVERLAY entry gets the paths
            // appended after a ':', so its earlier paths stay first.
            if (!launchEnv.get(index).startsWith("DM_ROMFS_OVERLAY=")) continue;
            launchEnv.set(index, launchEnv.get(index) + ":" + overlay);
            return;
        }
        launchEnv.add("DM_ROMFS_OVERLAY=" + overlay);
    }

    static int on(File root, Set<String> disabled) {
        int count = 0;
        for (File mod : list(root)) {
            if (!disabled.contains(mod.getName())) count++;
        }
        return count;
    }

    private static boolean isWrapper(String name, String fallback) {
        // Names of packaging folders: romfs or the mod's sanitized name in any case, or a
        // version-like name such as 1.0.2.
        return name.equalsIgnoreCase("romfs") || name.matches("[0-9][0-9.]*") || name.equalsIgnoreCase(fallback);
    }

    static final class Imported {
        final File dir;
        final int files;

        Imported(File directory, int files) {
            dir = directory;
            this.files = files;
        }
    }

    static Imported importZip(InputStream input, File root, String fallback) throws IOException {
        fallback = safeName(fallback);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("the mods folder cannot be made");
        File dir = new File(root, ".import-" + System.nanoTime());
        if (!dir.mkdir()) throw new IOException("the mods folder cannot be written");
        try {
            int files = extract(input, dir);
            if (files == 0) throw new IOException("the zip has no files");
            // The mods folder's name, the game id given to root, is the title id looked for under
            // contents.
            File extracted = codeRoot(dir, root.getName());
            if (extracted == null) {
                extracted = dir;
                // Without a code mod, up to four wrappers accepted by isWrapper are stripped, so a
                // zip holding only "romfs/..." installs that romfs folder as the mod.
                for (int depth = 0; depth < 4; depth++) {
                    File[] entries = extracted.listFiles(file -> !file.getName().equals("__MACOSX") && !file.getName().equals(".DS_Store"));
                    if (entries == null || entries.length != 1 || !entries[0].isDirectory() || !isWrapper(entries[0].getName(), fallback)) break;
                    extracted = entries[0];
                }
            } else {
                Files.write(new File(extracted, ".installation").toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
            }
            String name = fallback;
            // Takes the first free name, so a second "My Mod" becomes "My Mod 2", then "My Mod 3".
            for (int index = 2; new File(root, name).exists(); index++) name = fallback + " " + index;
            File destination = new File(root, name);
            if (!extracted.renameTo(destination)) throw new IOException("the mod cannot be placed");
            return new Imported(destination, files);
        } finally {
            // Removes what is left of the working folder: everything on failure, or the wrappers
            // around the part renamed away.
            deleteTree(dir);
        }
    }

    private static int extract(InputStream input, File root) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int files = 0;
        // The trailing separator stops a sibling folder that merely shares the name prefix from
        // passing the check below.
        String canonical = root.getCanonicalPath() + File.separator;
        // Closing the ZipInputStream also closes input.
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName().replace('\\', '/');
                if (path.startsWith("__MACOSX/") || path.endsWith(".DS_Store")) continue;
                if (path.startsWith("/") || path.matches("^[A-Za-z]:.*")) throw new IOException("a path outside the mod: " + entry.getName());
                File target = new File(root, path);
                // Canonical paths resolve ".." and links, so an entry such as "a/../../x" fails
                // here.
                if (!target.getCanonicalPath().startsWith(canonical)) throw new IOException("a path outside the mod: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Only file entries count toward the limit and the returned total.
                if (++files > MAX_FILES) throw new IOException("more than " + MAX_FILES + " files");
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("a folder cannot be made");
                try (OutputStream output = Files.newOutputStream(target.toPath())) {
                    int length;
                    while ((length = zip.read(buffer)) > 0) {
                        total += length;
                        // The total runs across all entries, so the cap applies to the whole
                        // extracted size.
                        if (total > MAX_BYTES) throw new IOException("more than 6 GB");
                        output.write(buffer, 0, length);
                    }
                }
            }
        }
        return files;
    }

    static void remove(File root, String name) {
        // Names with '/' or a leading dot, including ".." and the working folders, are ignored.
        if (name != null && !name.isEmpty() && !name.contains("/") && !name.startsWith(".")) deleteTree(new File(root, name));
    }

    static void deleteTree(File file) {
        // Children go first so each folder is empty when its own delete runs; failed deletes are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    static String encodeOff(Set<String> disabled) {
        // Sorted so a set gives the same text every time: {"B","A"} gives "A\nB".
        return String.join("\n", new TreeSet<>(disabled));
    }

    static Set<String> decodeOff(String settings) {
        Set<String> values = new TreeSet<>();
        if (settings == null) return values;
        for (String line : settings.split("\n")) {
            // Blank lines are dropped, so an empty string yields an empty set.
            if (!line.isEmpty()) values.add(line);
        }
        return values;
    }

    static int countFiles(File directory) {
        int count = 0;
        File[] files = directory.listFiles();
        if (files == null) return 0;
        // Only files count, at every depth; an unreadable folder adds zero.
        for (File file : files) count += file.isDirectory() ? countFiles(file) : 1;
        return count;
    }

    static List<String> names(File root) {
        List<String> names = new ArrayList<>();
        for (File mod : list(root)) names.add(mod.getName());
        return names;
    }
}
