/*
 * Loads a picture from a release's notes for the release page: only from the hosts the release's
 * source allows, over https, off the UI thread, size-capped and scaled down to the screen width.
 * The callback runs once on the UI thread, with the picture or null.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class ReleaseImages {
    private ReleaseImages() {}

    private static final String TAG = "nxupdate";
    /** The largest picture body read. */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /** A decoded picture and its pixel size. */
    static final class Pic {
        final Bitmap bitmap;
        final int width, height;

        Pic(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    /** Gets the loaded picture, or null when it could not be had. */
    interface Callback {
        void done(Pic picture);
    }

    /** Loads url, at most about maxWidthPx wide, and hands it to done on the UI thread. */
    static void load(Activity activity, String url, UpdateCheck.Source source, int maxWidthPx,
                     Callback done) {
        if (!UpdateCheck.allowedImage(url, source)) {
            Log.w(TAG, "picture refused, not from the release's hosts: " + url);
            activity.runOnUiThread(() -> done.done(null));
            return;
        }
        new Thread(() -> {
            Pic pic = null;
            try {
                pic = fetch(url, maxWidthPx);
            } catch (Exception | OutOfMemoryError e) {
                Log.w(TAG, "picture " + url + " not loaded: " + e);
            }
            Pic result = pic;
            activity.runOnUiThread(() -> done.done(result));
        }, "nx-release-image").start();
    }

    private static Pic fetch(String url, int maxWidthPx) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(6000);
        con.setReadTimeout(15000);
        byte[] body;
        try {
            if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                body = Streams.readUpTo(in, MAX_BYTES + 1);
            }
        } finally {
            con.disconnect();
        }
        if (body.length > MAX_BYTES) throw new Exception("larger than " + MAX_BYTES + " bytes");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(body, 0, body.length, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new Exception("not a picture");
        // Halved as long as the half is still at least as wide as the screen.
        int sample = 1;
        while (maxWidthPx > 0 && o.outWidth / (sample * 2) >= maxWidthPx) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeByteArray(body, 0, body.length, o);
        if (b == null) throw new Exception("not a picture");
        return new Pic(b);
    }
}
