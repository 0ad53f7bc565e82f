/*
 * Reads the version, publisher and icon of a library game and hands them to a callback on the main
 * thread. loadControl picks the source: a Nup file read through Nup, or else a control folder,
 * either the one given or the one DumpLayout derives from the file. The read runs on a new thread
 * each call, and both readers share one bounded cache, locked on itself, where a null value
 * records that no metadata was found. When an icon URL is given and no icon turned up, a fetched
 * icon is delivered as a second result.
 */
package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The metadata of a library game's file (the NACP control), read on a
 *  background thread and cached, so cards can show the version and
 *  publisher line and the game icon. A read that finds no metadata is
 *  cached as such. */
final class GameMeta {

    /** The decoded icon, or null; the version and publisher, or null. */
    final Bitmap icon;
    final String version;
    final String publisher;

    private GameMeta(Bitmap icon, String version, String publisher) {
        this.icon = icon;
        this.version = version;
        this.publisher = publisher;
    }

    /** "version · publisher" (either part optional) for a card line,
     *  or null when neither was present. */
    String line() {
        // Example: version "1.0.2" with publisher null gives "1.0.2"; both null give the empty
        // string, returned as null.
        String s = (version == null ? "" : version)
                + (version != null && publisher != null ? " · " : "")
                + (publisher != null ? publisher : "");
        return s.isEmpty() ? null : s;
    }

    // Bounded: a long library must not hold every decoded icon.
    private static final int MAX = 16;
    /**
     * Access order (the true argument) makes every get move an entry to the end, so
     * removeEldestEntry drops the least recently used one once a 17th is added; even reads change
     * the map, which is why every use is inside synchronized (cache).
     */
    private static final Map<String, GameMeta> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, GameMeta> eldest) {
            return size() > MAX;
        }
    };
    /**
     * Callbacks are posted here so consumers can update views directly.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Load metadata for {@code file} and deliver it on the main
     *  thread; nothing is delivered when it carries none. */
    static void load(File file, Consumer<GameMeta> onLoaded) {
        loadControl(file, null, onLoaded);
    }

    /** The file's own metadata, or that of the control folder
     *  {@code control} when one is given. Delivers what it finds on
     *  the main thread, and nothing when neither holds any. */
    static void loadControl(File file, File control, Consumer<GameMeta> onLoaded) {
        loadControl(file, control, null, onLoaded);
    }

    /** As {@link #loadControl(File, File, Consumer)}, falling back to
     *  the icon at {@code iconUrl} when no icon of its own is found;
     *  that icon is delivered as its own meta. */
    static void loadControl(File file, File control, String iconUrl,
                            Consumer<GameMeta> onLoaded) {
        boolean nup = Nup.isNup(file) || Nup.picked(file);
        boolean read = nup || control != null || file.isDirectory();
        // A plain file that is neither Nup nor a folder, with no control and no URL, starts no
        // thread and delivers nothing.
        if (!read && iconUrl == null) return;
        new Thread(() -> {
            // With read false only the URL fallback below runs; a Nup file with an explicit
            // control is read from that folder, not from the file.
            GameMeta meta = !read ? null
                    : nup && control == null ? read(file)
                            : readFolder(control != null ? control
                                    : DumpLayout.controlDir(file));
            // The consumer may run twice: first with the file's meta lacking an icon, then with
            // the fetched icon joined to that version and publisher.
            if (meta != null) main.post(() -> onLoaded.accept(meta));
            if (iconUrl != null && (meta == null || meta.icon == null)) {
                // The fetch runs on this worker thread, so it never holds up the main thread.
                Bitmap icon = NetIcons.get(NxApp.app, iconUrl);
                if (icon != null) main.post(() -> onLoaded.accept(new GameMeta(
                        icon, meta != null ? meta.version : null,
                        meta != null ? meta.publisher : null)));
            }
        }, "nx-game-meta").start();
    }

    private static GameMeta readFolder(File dir) {
        if (dir == null) return null;
        File nacp = new File(dir, "control.nacp");
        // Length, modification time and phone language are in the key, so a replaced file or a
        // language change misses the cache and is read again.
        String key = nacp.getAbsolutePath() + ":" + nacp.length() + ":"
                + nacp.lastModified() + ":" + Nacp.phoneLanguage();
        // The lock is not held during the read, so two threads may read the same key and the later
        // put overwrites the earlier.
        synchronized (cache) {
            // containsKey rather than a null check on get, because a stored null means "already
            // read, nothing there".
            if (cache.containsKey(key)) return cache.get(key);
        }
        GameMeta meta = null;
        Nacp.Control nacpData = Nacp.read(dir, Nacp.phoneLanguage());
        if (nacpData != null) {
            Bitmap bmp = nacpData.icon == null ? null
                    : BitmapFactory.decodeByteArray(nacpData.icon, 0, nacpData.icon.length);
            // Metadata with no icon, version or publisher stays null and is cached as such.
            if (bmp != null || nacpData.version != null || nacpData.publisher != null) {
                meta = new GameMeta(bmp, nacpData.version, nacpData.publisher);
            }
        }
        synchronized (cache) {
            cache.put(key, meta);
        }
        return meta;
    }

    private static GameMeta read(File file) {
        try {
            String key;
            // The source is closed as soon as its key is taken; the metadata itself comes from a
            // separate peek below.
            try (Nup.Source src = Nup.source(file)) {
                key = src.key;
            }
            synchronized (cache) {
                if (cache.containsKey(key)) return cache.get(key);
            }
            GameMeta meta = null;
            Nup.Meta gm = Nup.peek(file).gameMeta();
            Bitmap bmp = gm.icon == null ? null
                    : BitmapFactory.decodeByteArray(gm.icon, 0, gm.icon.length);
            if (bmp != null || gm.version != null || gm.publisher != null) {
                meta = new GameMeta(bmp, gm.version, gm.publisher);
            }
            synchronized (cache) {
                cache.put(key, meta);
            }
            return meta;
        } catch (IOException | RuntimeException e) {
            // Failures skip the cache, so a later load tries the file again.
            return null; // unreadable; left uncached
        }
    }
}
