/*
 * Turns document and media Uris into filesystem paths. treeToPath and documentToPath read the
 * provider's document id and pass it to idToPath, which handles the raw:, msf: and volume:relative
 * forms. mediaPath instead asks MediaStore for the data column. Errors from bad Uris or failed
 * queries become null rather than exceptions.
 */
package dev.daltavik.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Best-effort Uri to path resolution. Every method returns null when it cannot resolve.
 */
final class PathUtil {
    private PathUtil() {}

    /** A picked tree: "primary:Download/x" -> the external storage path of Download/x. */
    static String treeToPath(Uri tree) {
        String id;
        // A Uri the call rejects with IllegalArgumentException gives null rather than an
        // exception.
        try { id = DocumentsContract.getTreeDocumentId(tree); }
        catch (IllegalArgumentException e) { return null; }
        return idToPath(id);
    }

    /** A picked document's Uri, using the same id scheme as trees. */
    static String documentToPath(Uri doc) {
        String id;
        try { id = DocumentsContract.getDocumentId(doc); }
        catch (IllegalArgumentException e) { return null; }
        return idToPath(id);
    }

    /** A content Uri's path from the MediaStore data column. */
    static String mediaPath(Context ctx, Uri content) {
        try {
            // Maps the document Uri to its MediaStore Uri; null means MediaStore has no matching
            // entry.
            Uri media = MediaStore.getMediaUri(ctx, content);
            if (media == null) return null;
            try (Cursor c = ctx.getContentResolver()
                    .query(media, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                // Only the first row's data column is read; a null cursor or an empty result falls
                // through to null.
                if (c != null && c.moveToFirst()) return c.getString(0);
            }
        } catch (RuntimeException e) {
            // Any failure means no path.
        }
        return null;
    }

    /** Turns a document id ("raw:", "msf:" or "volume:relative") into a path. */
    private static String idToPath(String docId) {
        if (docId == null) return null;
        // A raw: id carries the path itself after the 4-character prefix.
        if (docId.startsWith("raw:")) return docId.substring(4);
        if (docId.startsWith("msf:")) {
            // Only usable when the rest is already an absolute path.
            String dir = docId.substring(4);
            return dir.startsWith("/") ? dir : null;
        }
        int colon = docId.indexOf(':');
        if (colon < 0) return null;
        // Splits at the first colon, so "primary:Download/x" gives volume primary and rel
        // Download/x; any later colons stay in rel.
        String volume = docId.substring(0, colon), rel = docId.substring(colon + 1);
        String mount;
        if (volume.equals("primary")) {
            mount = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // Other volumes: the first existing mount directory for the volume id.
            mount = null;
            // /storage is tried before /mnt/media_rw, and a volume with neither directory gives
            // null.
            for (String root : new String[]{"/storage/" + volume, "/mnt/media_rw/" + volume})
                if (new File(root).isDirectory()) { mount = root; break; }
            if (mount == null) return null;
        }
        return Frontend.volumePath(mount, rel);
    }
}
