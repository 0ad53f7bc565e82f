/*
 * Keeps a checked kept library open so many requests can be looked up against it. covers stores
 * each lookup result per hex key. verifyOnly picks the requests the library covers that are
 * neither built nor paired with an uncovered request, and toVerify narrows that set to the pending
 * ones. The instance owns the file handle until close.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class LayerKept implements Closeable {
    private final RandomAccessFile f;
    private final long tableCount;
    private final long tableOffset;
    private final Map<String, Boolean> cover = new HashMap<>();

    @SuppressWarnings("resource")
    LayerKept(File lib, String variant) {
        long[] t = null;
        RandomAccessFile h = null;
        try {
            h = new RandomAccessFile(lib, "r");
            t = LayerGuard.entries(h, variant);
        } catch (IOException e) {
        }
        // If the open fails or the header is rejected, the handle is closed and ok() becomes
        // false. After that, covers answers false and verifyOnly returns an empty set.
        if (t == null || h == null) {
            if (h != null) {
                try {
                    h.close();
                } catch (IOException e) {
                }
            }
            this.f = null;
            this.tableCount = 0;
            this.tableOffset = 0;
        } else {
            this.f = h;
            this.tableCount = t[0];
            this.tableOffset = t[1];
        }
    }

    boolean ok() {
        return f != null;
    }

    /**
     * synchronized because every lookup seeks and reads through the one shared file pointer and
     * updates the HashMap cache. Hex that cannot be parsed is cached as false.
     */
    synchronized boolean covers(String hex) {
        if (f == null) return false;
        Boolean hit = cover.get(hex);
        if (hit != null) return hit;
        boolean has;
        try {
            has = LayerGuard.has(f, tableCount, tableOffset, Long.parseUnsignedLong(hex, 16));
        } catch (IOException | NumberFormatException e) {
            has = false;
        }
        cover.put(hex, has);
        return has;
    }

    Set<String> verifyOnly(File reqDir, Set<String> req, Set<String> built) {
        Set<String> todo = new HashSet<>();
        if (f == null) return todo;
        Set<String> need = new HashSet<>();
        for (String h : req) {
            if (!covers(h)) need.add(h);
        }
        Set<String> linked = new HashSet<>();
        File pairsFile = new File(reqDir, "pairs.tsv");
        // pairs.tsv is read only when at least one request is uncovered.
        if (!need.isEmpty() && pairsFile.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(pairsFile))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] t = line.split("\t");
                    // A pair counts only when both sides are requested.
                    if (t.length != 2 || !req.contains(t[0]) || !req.contains(t[1])) continue;
                    // The partner of an uncovered request is left out, so it gets built together
                    // with its partner instead of only verified.
                    if (need.contains(t[0])) linked.add(t[1]);
                    if (need.contains(t[1])) linked.add(t[0]);
                }
            } catch (IOException e) {
                // If the pairs cannot be read, nothing is verified, because the links are unknown.
                todo.clear();
                return todo;
            }
        }
        for (String h : req) {
            if (covers(h) && !built.contains(h) && !linked.contains(h)) todo.add(h);
        }
        return todo;
    }

    Set<String> toVerify(File layerDir, String variant) {
        File reqDir = new File(layerDir, "req");
        Set<String> out = verifyOnly(reqDir, LayerPending.requested(layerDir),
                LayerPending.builtKeys(layerDir, variant));
        // Keeps only keys that are still pending.
        out.retainAll(LayerPending.pending(layerDir, variant));
        return out;
    }

    public void close() {
        try {
            if (f != null) f.close();
        } catch (IOException e) {
        }
    }
}
