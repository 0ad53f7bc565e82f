/*
 * Game icons from the network, for a game whose own files hold none. get is given an icon address:
 * an https address is fetched once (at most 1 MiB, short timeouts) into cache/net-icons and decoded
 * from there afterwards; a key that is no https address, such as a bare title id, names no icon
 * source, so it gives null. Runs on the caller's worker thread.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Icons fetched by address, cached on disk. */
final class NetIcons {

    private NetIcons() {}

    private static final int MAX_BYTES = 1 << 20;

    /** The icon at key, or null when key is no https address or the icon cannot be had. Blocking. */
    static Bitmap get(Context c, String key) {
        if (c == null || key == null || !key.startsWith("https://")) return null;
        File file = new File(new File(c.getCacheDir(), "net-icons"),
                Integer.toHexString(key.hashCode()) + "-" + key.length());
        if (!file.isFile()) {
            try {
                fetch(key, file);
            } catch (IOException | RuntimeException e) {
                Logs.i("daltavik", "icon not fetched: " + e);
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static void fetch(String url, File file) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        try (InputStream in = con.getInputStream()) {
            if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
            byte[] body = Streams.readUpTo(in, MAX_BYTES + 1);
            if (body.length > MAX_BYTES) throw new IOException("icon over " + MAX_BYTES + " bytes");
            file.getParentFile().mkdirs();
            AtomicFile out = new AtomicFile(file);
            FileOutputStream fos = out.startWrite();
            try {
                fos.write(body);
                out.finishWrite(fos);
            } catch (IOException | RuntimeException e) {
                out.failWrite(fos);
                throw e;
            }
        } finally {
            con.disconnect();
        }
    }
}
