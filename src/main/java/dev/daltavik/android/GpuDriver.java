/*
 * The Vulkan drivers installed in the app's folder, and which one a game runs on. Each driver is a
 * folder under root holding meta.json (its "name", and "libraryName" when the library is not
 * libvulkan_freedreno.so) and the driver library. install unpacks a driver zip, the user's pick or
 * a bundled one, beside the others and moves it in place when it is whole. The app-wide pick is
 * stored under "gpu_driver" and a game's own under "gpu_driver@<title>" in the launcher store,
 * each a driver folder name or ":system" for the phone's own driver. A game without a pick of its
 * own runs on the recommended driver, else on the app-wide pick.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Installed GPU drivers and the per-game pick. */
final class GpuDriver {

    private GpuDriver() {
    }

    /** The value that stands for the phone's own driver. */
    static final String SYSTEM = ":system";

    /** An installed driver. */
    static final class Info {
        /** Its folder; the folder's name is what a pick stores. */
        final File dir;
        /** The name its meta.json gives. */
        final String name;

        Info(File dir, String name) {
            this.dir = dir;
            this.name = name;
        }

        /** The name a picker shows: a bundled driver's own label, else the name. */
        String label() {
            String bundled = ThorProfile.label(dir.getName());
            return bundled != null ? bundled : name;
        }
    }

    /** The folder holding one folder per driver. */
    static File root(Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /** The driver in a folder, or null when its meta.json or library is missing. */
    static Info read(File dir) {
        try {
            JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(dir, "meta.json").toPath()),
                    StandardCharsets.UTF_8));
            if (!new File(dir, meta.optString("libraryName", "libvulkan_freedreno.so")).isFile()) return null;
            String name = meta.optString("name", "").trim();
            return new Info(dir, name.isEmpty() ? dir.getName() : name);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The installed drivers, by folder name; a list the caller may change. */
    static List<Info> installed(Context context) {
        List<Info> out = new ArrayList<>();
        File[] dirs = root(context).listFiles();
        if (dirs == null) return out;
        for (File dir : dirs) {
            Info info = dir.isDirectory() && !dir.getName().startsWith(".") ? read(dir) : null;
            if (info != null) out.add(info);
        }
        out.sort((a, b) -> a.dir.getName().compareTo(b.dir.getName()));
        return out;
    }

    private static Info find(Context context, String name) {
        if (name == null || name.equals(SYSTEM)) return null;
        for (Info info : installed(context)) {
            if (info.dir.getName().equals(name)) return info;
        }
        return null;
    }

    /** The app-wide pick; null for the phone's own driver or a pick no longer installed. */
    static Info selected(Context context) {
        return find(context, Prefs.of(context).getString("gpu_driver", null));
    }

    /** The app-wide pick: a driver folder name, or {@link #SYSTEM}. */
    static void selected(Context context, Info info) {
        Prefs.of(context).edit().putString("gpu_driver", info == null ? SYSTEM : info.dir.getName()).commit();
    }

    /**
     * The driver a game runs on: its own pick, else the recommended driver, else the app-wide
     * pick; null for the phone's own driver.
     */
    static Info selected(Context context, String titleId) {
        String own = choice(context, titleId);
        if (SYSTEM.equals(own)) return null;
        Info info = find(context, own);
        if (info != null) return info;
        String recommended = Prefs.recommendedDriver(context, titleId);
        if (SYSTEM.equals(recommended)) return null;
        info = find(context, recommended);
        return info != null ? info : selected(context);
    }

    /** The game's own pick, or null when it has none. */
    static String choice(Context context, String titleId) {
        return Prefs.of(context).getString(Prefs.gameKey("gpu_driver", titleId), null);
    }

    /** Stores the game's own pick; null removes it. */
    static void choice(Context context, String titleId, String value) {
        SharedPreferences.Editor editor = Prefs.of(context).edit();
        String key = Prefs.gameKey("gpu_driver", titleId);
        (value == null ? editor.remove(key) : editor.putString(key, value)).commit();
    }

    /** Adds the launch environment of the game's driver: nothing for the phone's own. */
    static void env(Context context, String titleId, List<String> env) {
        Info info = selected(context, titleId);
        if (info != null) env.add("DM_VK_DRIVER=" + info.dir.getPath());
    }

    /**
     * Unpacks a driver zip into root/name, replacing a driver of that name. A zip whose files all
     * sit in one folder is taken from inside it; entries that would land outside the driver's
     * folder, and a zip without meta.json and its library, are refused.
     */
    static Info install(Context context, InputStream in, String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            throw new IOException("not a driver name: " + name);
        }
        File root = root(context);
        File part = new File(root, "." + name + ".part");
        Mods.deleteTree(part);
        if (!part.mkdirs()) throw new IOException("cannot make " + part);
        try {
            ZipInputStream zip = new ZipInputStream(in);
            String canon = part.getCanonicalPath() + File.separator;
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File out = new File(part, e.getName());
                if (!out.getCanonicalPath().startsWith(canon)) {
                    throw new IOException("the zip has an entry outside its folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    byte[] chunk = new byte[65536];
                    for (int n; (n = zip.read(chunk)) > 0; ) o.write(chunk, 0, n);
                }
            }
            File top = part;
            String[] names = part.list();
            if (names != null && names.length == 1 && new File(part, names[0]).isDirectory()) {
                top = new File(part, names[0]);
            }
            if (read(top) == null) throw new IOException("not a driver zip: it needs meta.json and the driver library");
            File dir = new File(root, name);
            Mods.deleteTree(dir);
            if (!top.renameTo(dir)) throw new IOException("cannot move the driver to " + dir);
            return read(dir);
        } finally {
            Mods.deleteTree(part);
        }
    }
}
