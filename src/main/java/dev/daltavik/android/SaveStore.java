/*
 * File helpers shared by the pack, save and GPU cache code: cross-process file locks (a real OS
 * lock on a file, since the game, :gpu_prepare and :pack processes take turns on the same cache),
 * canonical path comparison, a recursive delete that never follows a linked folder, and a human
 * size for messages.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

final class SaveStore {
    private SaveStore() {}

    /** An exclusive lock on a file, held until close(). */
    static final class Lock implements AutoCloseable {
        private final FileChannel channel;
        private final FileLock lock;

        private Lock(FileChannel channel, FileLock lock) {
            this.channel = channel;
            this.lock = lock;
        }

        /** Releases the lock and closes its channel; errors are dropped, the lock ends anyway. */
        @Override public void close() {
            try {
                lock.release();
            } catch (IOException ignored) {
            }
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Takes the lock on file without waiting, creating the file. Null when another process, or
     * another holder in this one, has it.
     */
    static Lock tryLock(File file) throws IOException {
        FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE);
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException held) {
            lock = null;
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
        if (lock == null) {
            channel.close();
            return null;
        }
        return new Lock(channel, lock);
    }

    /** Whether someone holds the lock on file; a missing or unreadable file is not in use. */
    static boolean inUse(File file) {
        if (!file.isFile())
            return false;
        try (Lock probe = tryLock(file)) {
            return probe == null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The canonical path, or the absolute one when it cannot be resolved. */
    static String canon(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /** Whether both name the same place; false when either is null. */
    static boolean same(File a, File b) {
        return a != null && b != null && canon(a).equals(canon(b));
    }

    /** Whether child is parent or lies below it. */
    static boolean inside(File child, File parent) {
        String c = canon(child), p = canon(parent);
        return c.equals(p) || c.startsWith(p.endsWith("/") ? p : p + "/");
    }

    /**
     * Deletes f and everything below it; a linked folder is removed as a link, its target stays.
     * Throws when something could not be deleted.
     */
    static void deleteTree(File f) throws IOException {
        if (!Files.isSymbolicLink(f.toPath())) {
            File[] children = f.listFiles();
            if (children != null)
                for (File child : children)
                    deleteTree(child);
        }
        Files.deleteIfExists(f.toPath());
    }

    /** A size for people: "512 KB", "340 MB", "1.2 GB". */
    static String size(long bytes) {
        if (bytes >= 1L << 30)
            return String.format(Locale.getDefault(), "%.1f GB", bytes / (double) (1L << 30));
        if (bytes >= 1L << 20)
            return (bytes >> 20) + " MB";
        return Math.max(0, bytes >> 10) + " KB";
    }
}
