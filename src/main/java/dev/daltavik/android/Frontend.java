/*
 * Reads what other frontends send when they start a game: a title id in any spelling, a path in
 * one of the several names of the shared storage, a file address, or a content address with the
 * real path inside it. Plain string work; whether a file is there is the caller's question.
 */
package dev.daltavik.android;

import android.net.Uri;

import java.util.Locale;

/** The spellings of ids and paths that other frontends send. */
final class Frontend {

    private Frontend() {}

    /** Other names of the shared storage, each the same folder as PRIMARY. */
    private static final String[] ALIASES = {
            "/sdcard", "/mnt/sdcard", "/storage/self/primary", "/mnt/user/0/emulated/0",
            "/mnt/user/0/primary", "/data/media/0"};
    private static final String PRIMARY = "/storage/emulated/0";
    /** Where a real path starts inside a content address. */
    private static final String[] ROOTS = {"/storage/", "/sdcard/", "/mnt/"};

    /** A title id: 16 hex digits, with or without 0x, upper case; null for anything else. */
    static String titleId(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        return t.matches("[0-9A-Fa-f]{16}") ? t.toUpperCase(Locale.ROOT) : null;
    }

    /** A path with the storage under its usual name and no doubled slashes or "." parts; case kept. */
    static String normal(String path) {
        if (path == null) return null;
        String p = path.replaceAll("/+", "/").replaceAll("/\\.(?=/)", "");
        if (p.endsWith("/.")) p = p.substring(0, p.length() - 2);
        for (String alias : ALIASES) {
            if (p.equals(alias) || p.startsWith(alias + "/")) return PRIMARY + p.substring(alias.length());
        }
        return p;
    }

    /** The path of a file address, decoded ("file:///a%20b" gives "/a b"); null for any other. */
    static String fileUri(String uri) {
        if (uri == null) return null;
        Uri u = Uri.parse(uri);
        return "file".equalsIgnoreCase(u.getScheme()) ? u.getPath() : null;
    }

    /** A real path inside a content address's path ("/root/storage/emulated/0/x" gives "/storage/emulated/0/x"), else null. */
    static String embeddedPath(String uriPath) {
        if (uriPath == null) return null;
        int best = -1;
        for (String root : ROOTS) {
            int i = uriPath.indexOf(root);
            if (i >= 0 && (best < 0 || i < best)) best = i;
        }
        return best < 0 ? null : uriPath.substring(best);
    }

    /** The path of rel on the volume mounted at mount. */
    static String volumePath(String mount, String rel) {
        String r = rel == null ? "" : rel.replaceAll("^/+", "");
        return r.isEmpty() ? mount : mount + "/" + r;
    }
}
