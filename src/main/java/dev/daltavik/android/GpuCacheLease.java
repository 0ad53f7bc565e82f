/*
 * Coordinates shader-cache work for one title and variant between a player and background
 * compiling, using two SaveStore lock files. The scope file itself is the exclusive writer lock,
 * and a sibling file ending in "-play" is the play reservation. A player takes the reservation and
 * then the writer lock and holds both until close, while a compiler backs off whenever the
 * reservation is held.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Coordinates a game's startup shader work through file locks: a play
 * reservation, and an exclusive writer lock on the scope itself.
 */
final class GpuCacheLease implements AutoCloseable {
    private final File scope;
    /**
     * Each is null whenever that lock is not held; tryPlay keeps one that is already held across
     * retries.
     */
    private SaveStore.Lock reservation;
    private SaveStore.Lock writer;

    GpuCacheLease(File scope) {
        this.scope = scope;
    }

    /** The lock file for a title and variant; no variant means the packaged one. */
    static File scope(File emulation, String id, String variant) {
        return new File(new File(new File(emulation, "gpu-leases"), id),
                variant == null ? "packaged" : variant);
    }

    /** Where the cache for a title, and optionally one area of it, lives. */
    static File cacheDirectory(File emulation, String title, String area) {
        File temp = new File(emulation, "temp/" + title);
        return area == null ? temp : new File(temp, area);
    }

    private static File priority(File scope) {
        // The reservation sits next to the scope, e.g. gpu-leases/<id>/packaged-play.
        return new File(scope.getPath() + "-play");
    }

    /** Whether a player holds the play reservation for this scope. */
    static boolean playRequested(File scope) {
        return SaveStore.inUse(priority(scope));
    }

    /**
     * Takes the play reservation first, then the exclusive writer lock. Returns
     * whether both are held; a lock already taken is kept for the next try.
     */
    boolean tryPlay() throws IOException {
        if (reservation == null) {
            // The reservation file lives in the scope's parent directory, so that directory is
            // created first.
            Files.createDirectories(scope.getParentFile().toPath());
            reservation = SaveStore.tryLock(priority(scope));
        }
        if (reservation == null) {
            return false;
        }
        if (writer == null) {
            writer = SaveStore.tryLock(scope);
        }
        // A false return while the reservation is held still tells compilers to stop, so a later
        // retry can succeed once the current compiler lets go.
        return writer != null;
    }

    /**
     * Takes the writer lock for compiling, unless play has been requested,
     * checking again once the lock is held.
     */
    static SaveStore.Lock tryCompiler(File scope) throws IOException {
        Files.createDirectories(scope.getParentFile().toPath());
        if (playRequested(scope)) {
            return null;
        }
        SaveStore.Lock lock = SaveStore.tryLock(scope);
        // Checked again after locking: a player may reserve between the first check and tryLock,
        // and the compiler then releases the lock so the player gets it.
        if (lock != null && playRequested(scope)) {
            lock.close();
            return null;
        }
        return lock;
    }

    @Override
    public void close() {
        // The writer lock is released before the reservation, so a compiler that grabs the freed
        // writer lock in between still sees the request and drops it.
        if (writer != null) {
            writer.close();
            writer = null;
        }
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
    }
}
