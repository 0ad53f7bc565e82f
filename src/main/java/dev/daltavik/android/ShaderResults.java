/*
 * Manages the shader cache's result files. seed starts a store from a sibling title's fuller
 * store: it builds a stamped copy in a staging folder and swaps it in with renames. head reads a
 * result file's header and its JSON fields with regular expressions instead of a parser.
 * dropFailed uses head to delete every result whose status is not ok. head returns null for
 * anything without the magic, a valid length and an st field, so such files are skipped rather
 * than deleted.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The shader cache's result files: one finished key is one file, named
 * {@code <key>.r}. The file begins with 8 magic bytes, the payload length as
 * little endian u32, and a JSON object whose st, key and err values are strings. */
final class ShaderResults {
    /**
     * Created last in the staging folder, so a store holding it was fully staged before the
     * rename.
     */
    static final String SEEDED = ".seeded";
    static final byte[] MAGIC = "DMVKRES1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each pattern matches the field name, a colon and a string value with no whitespace between,
     * allowing backslash escapes inside the value. The captured group keeps escapes as written, so
     * a value with an escaped quote comes back with its backslash.
     */
    private static final Pattern ST = Pattern.compile("\"st\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEY = Pattern.compile("\"key\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ERR = Pattern.compile("\"err\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private ShaderResults() {}

    /** Seeds {@code subdir} of the game's own store from the same subdir of a sibling
     *  store of the same title (named {@code title} or {@code title-*}), the most recently
     *  modified one, when that has more files. The files are hard-linked where possible,
     *  copied otherwise, into a staging folder that gets the .seeded stamp last and then
     *  replaces the store by a rename. A store that already has the stamp is left alone.
     *  @return a log line, or null when nothing was seeded */
    static String seed(java.io.File root, String title, String subdir) throws IOException {
        java.io.File store = new java.io.File(root, subdir);
        java.io.File siblings = root.getParentFile();
        // siblings is null when root has no parent, leaving nowhere to look for a donor.
        if (new java.io.File(store, SEEDED).exists() || siblings == null) return null;
        java.io.File donor = null;
        java.io.File[] dirs = siblings.listFiles(f -> f.isDirectory() && !f.equals(root)
                && (f.getName().equals(title) || f.getName().startsWith(title + "-"))
                && new java.io.File(f, subdir).isDirectory());
        if (dirs != null) for (java.io.File d : dirs) {
            java.io.File s = new java.io.File(d, subdir);
            // The donor is the candidate whose subdir was modified most recently; on a tie the one
            // listed first is kept.
            if (donor == null || s.lastModified() > new java.io.File(donor, subdir).lastModified()) donor = d;
        }
        if (donor == null) return null;
        // The donor's finished files, without temporaries or its own stamp.
        java.io.File[] files = new java.io.File(donor, subdir).listFiles(
                f -> f.isFile() && !f.getName().endsWith(".tmp") && !f.getName().equals(SEEDED));
        String[] old = store.list();
        // Seeding happens only when the donor has strictly more finished files than the store has
        // entries: a store with 5 entries is seeded from 6 files but not from 5.
        if (files == null || files.length == 0 || old != null && old.length >= files.length) return null;
        // The staging and old folders are hidden names inside root, on the same filesystem as the
        // store, which ATOMIC_MOVE needs.
        Path staged = new java.io.File(root, "." + subdir + ".seed").toPath();
        Path deprecated = new java.io.File(root, "." + subdir + ".old").toPath();
        // Leftovers from an interrupted earlier run are removed first, since createDirectories
        // would otherwise keep them.
        clear(staged);
        java.nio.file.Files.createDirectories(staged);
        int linked = 0;
        for (java.io.File f : files) {
            Path target = staged.resolve(f.getName());
            try {
                java.nio.file.Files.createLink(target, f.toPath());
                ++linked;
            } catch (IOException | UnsupportedOperationException e) {
                // no hard link possible: copy instead
                java.nio.file.Files.copy(f.toPath(), target);
            }
        }
        // The stamp goes in only after every file is linked or copied, so a staging folder without
        // it was never finished.
        java.nio.file.Files.createFile(staged.resolve(SEEDED));
        clear(deprecated);
        // The live store is moved aside instead of being emptied in place, so it is replaced by
        // two renames.
        if (old != null) {
            java.nio.file.Files.move(store.toPath(), deprecated, StandardCopyOption.ATOMIC_MOVE);
        }
        java.nio.file.Files.move(staged, store.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // The previous contents are deleted only after the new store is in place.
        clear(deprecated);
        return subdir + " cache starts from " + donor.getName() + ": " + files.length + " files, "
                + linked + " linked" + (old != null ? ", replacing " + old.length + " of its own" : "");
    }

    /**
     * Deletes the folder's direct children and then the folder itself; a missing folder is
     * ignored.
     */
    private static void clear(Path dir) throws IOException {
        java.io.File[] old = dir.toFile().listFiles();
        if (old != null) for (java.io.File f : old) java.nio.file.Files.deleteIfExists(f.toPath());
        java.nio.file.Files.deleteIfExists(dir);
    }

    /** One file's head, as {status, key, error}, or null for a file that is no result file. */
    static String[] head(java.io.File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            final byte[] h = new byte[12];
            // The 12 header bytes are the 8 magic bytes followed by the length; a short read or
            // different magic marks a file that is not a result file.
            if (raf.read(h) != 12 || !Arrays.equals(Arrays.copyOf(h, 8), MAGIC)) return null;
            // Little endian u32: the bytes 10 00 00 00 give 16.
            long len = (h[8] & 0xffL) | (h[9] & 0xffL) << 8
                    | (h[10] & 0xffL) << 16 | (h[11] & 0xffL) << 24;
            // The length must be positive and must fit in the file after the 12-byte header.
            if (len <= 0 || len > raf.length() - 12) return null;
            // The first 4096 bytes are searched first; only when st is not among them
            // is the whole document read.
            int n = (int) Math.min(len, 4096);
            byte[] b = new byte[n];
            raf.readFully(b);
            String j = new String(b, StandardCharsets.UTF_8);
            Matcher st = ST.matcher(j);
            if (!st.find()) {
                // When the whole payload was already read, there is nothing more to search.
                if (len == n) return null;
                byte[] all = new byte[(int) len];
                raf.seek(12);
                raf.readFully(all);
                j = new String(all, StandardCharsets.UTF_8);
                st = ST.matcher(j);
                if (!st.find()) return null;
            }
            Matcher key = KEY.matcher(j);
            Matcher err = ERR.matcher(j);
            // The key falls back to the file name without .r (abc.r gives abc), and a missing err
            // becomes an empty string.
            return new String[] { st.group(1),
                    key.find() ? key.group(1) : f.getName().replaceFirst("\\.r$", ""),
                    err.find() ? err.group(1) : "" };
        } catch (IOException e) {
            // Any read error makes the file count as no result file, so dropFailed leaves it
            // alone.
            return null;
        }
    }

    /** Deletes every result file whose status is not ok and lists the deleted ones. */
    static List<Failed> dropFailed(File dir) throws IOException {
        List<Failed> failed = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".r"));
        if (files != null) {
            // Sorted so files are examined, and failures listed, in path order.
            Arrays.sort(files);
            for (File f : files) {
                String[] h = head(f);
                // Files that head rejects are kept; only a readable status other than ok leads to
                // deletion.
                if (h != null && !h[0].equals("ok")) {
                    // A failed delete is an error only when the file is still there, so a file
                    // removed in the meantime does not throw.
                    if (!f.delete() && f.exists()) {
                        throw new IOException("cannot delete " + f);
                    }
                    failed.add(new Failed(h[1], h[0], h[2]));
                }
            }
        }
        return failed;
    }

    /** A deleted result file's key, status and reason. */
    static final class Failed {
        final String key;
        final String status;
        final String reason;

        Failed(String key, String status, String reason) {
            this.key = key;
            this.status = status;
            this.reason = reason;
        }

        @Override
        public String toString() {
            // With key abc, status x and an empty reason this gives abc: x.
            return key + ": " + status + (reason.isEmpty() ? "" : ": " + reason);
        }
    }
}
