/*
 * The on-disk outputs of Prepare's steps. A step's output folder is emptied by begin() and gets a
 * completion marker from finish() only after its tool exited cleanly, so complete() never takes a
 * half-written folder for a whole one. The other helpers read what the rewrite and shader steps
 * left (code modules and their keys, the shader library), decide which finished steps must run
 * again when an output is gone, and name the folders that hold a job's shader results.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

final class Outputs {
    // The completion marker inside an output folder.
    private static final String MARKER = ".complete";

    private Outputs() {}

    /** Empties root, marker included, and makes it. */
    static void begin(File root) throws IOException {
        delete(root);
        if (!root.mkdirs())
            throw new IOException("cannot make " + root);
    }

    /** Marks root complete. */
    static void finish(File root) throws IOException {
        Files.write(new File(root, MARKER).toPath(), new byte[0]);
    }

    /** Whether root was marked complete. */
    static boolean complete(File root) {
        return new File(root, MARKER).isFile();
    }

    /**
     * Removes the marker first, so an interrupted delete never leaves a folder that looks whole,
     * then the tree. A missing root is fine; anything left behind throws.
     */
    static void delete(File root) throws IOException {
        Files.deleteIfExists(new File(root, MARKER).toPath());
        deleteTree(root);
        if (root.exists())
            throw new IOException("cannot delete " + root);
    }

    /** Deletes f and everything below it as far as it can; linked folders are not followed. */
    static void deleteTree(File f) {
        try {
            SaveStore.deleteTree(f);
        } catch (IOException ignored) {
            // best effort: what stays is found again by the next check
        }
    }

    /**
     * The code modules the rewrite left in pack: the modules row of pack.tsv when there is one,
     * else every <m>.patched.bin, main first. Empty when there are none.
     */
    static List<String> codeModules(File pack) {
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(pack, "pack.tsv").toPath(),
                    StandardCharsets.UTF_8))
                if (line.startsWith("modules\t")) {
                    for (String m : line.substring(8).trim().split(" "))
                        if (!m.isEmpty()) out.add(m);
                    return out;
                }
        } catch (IOException none) {
            // no pack.tsv yet: the rewrite's files tell
        }
        TreeSet<String> found = new TreeSet<>();
        String[] names = pack.list();
        if (names != null)
            for (String name : names)
                if (name.endsWith(".patched.bin"))
                    found.add(name.substring(0, name.length() - ".patched.bin".length()));
        if (found.remove("main"))
            out.add("main");
        out.addAll(found);
        return out;
    }

    /** Whether every module has its patched.bin and, written last, its key. */
    static boolean codeComplete(File pack, List<String> modules) {
        for (String m : modules)
            if (!new File(pack, m + ".patched.bin").isFile()
                    || !new File(pack, m + ".android.key").isFile())
                return false;
        return true;
    }

    /** Whether cache holds a non-empty shader library of this chain. */
    static boolean libraryComplete(File cache, String chain) {
        File lib = new File(cache, "v-" + chain + "/dmsh_vk.lib");
        return lib.isFile() && lib.length() > 0;
    }

    /**
     * Which steps run again: a done step whose output is not kept, while some step that uses that
     * output has still to run. Example: a finished job whose shader library was deleted keeps
     * its steps, since the pack step that used the library is done.
     */
    static boolean[] redo(boolean[] done, boolean[] kept, int[][] uses) {
        boolean[] redo = new boolean[done.length];
        for (int i = 0; i < done.length; i++) {
            if (!done[i] || kept[i] || uses[i] == null)
                continue;
            for (int user : uses[i])
                if (!done[user]) {
                    redo[i] = true;
                    break;
                }
        }
        return redo;
    }

    /** The job's shader results, in private storage: noBackup/shader-results/<key>. */
    static File results(File dir, File noBackup, String key) {
        File results = new File(noBackup, "shader-results/" + key);
        results.getParentFile().mkdirs();
        return results;
    }

    /** Every folder that may hold the job's results: the current one and the job's own. */
    static List<File> resultFolders(File dir, File noBackup, String key) {
        return List.of(results(dir, noBackup, key), new File(dir, "results"));
    }
}
