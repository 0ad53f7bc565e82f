/*
 * Keeps one photo per user id in a "users" folder under the app's files directory. save draws a
 * source bitmap, optionally cropped, onto a white square and writes it as JPEG through AtomicFile;
 * photo reads it back, preferring the JPEG over an older PNG, and remove deletes both. env first
 * converts PNG-only users through save, so the folder it reports holds the JPEG files photo
 * prefers.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saved-user photos on disk: cropped to a fixed square and re-encoded as JPEG. */
final class UserImages {
    private UserImages() {}

    /**
     * Width and height in pixels of every saved photo; save scales the framed region to this
     * square, so a non-square framing is stretched.
     */
    static final int SIDE = 256;
    /** Largest JPEG file {@link #save} keeps. */
    private static final int JPEG_MAX = 128 * 1024;

    private static File dir(Context app) {
        return new File(app.getFilesDir(), "users");
    }
    private static File jpeg(Context app, String uid) {
        return new File(dir(app), uid + ".jpg");
    }
    private static File legacy(Context app, String uid) {
        return new File(dir(app), uid + ".png");
    }

    /** The stored photo, the JPEG before a legacy PNG, or null when there is none. */
    static Bitmap photo(Context app, String uid) {
        File f = jpeg(app, uid);
        if (!f.isFile()) {
            f = legacy(app, uid);
        }
        // decodeFile can still give null for a file it cannot read.
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    static void remove(Context app, String uid) {
        // AtomicFile.delete also removes any leftover backup of the JPEG; the PNG is a plain file.
        new AtomicFile(jpeg(app, uid)).delete();
        legacy(app, uid).delete();
    }

    /** Crop {@code src} by {@code framing} (in source pixels, null for all of it), scale to SIDE and
     * store as JPEG. Returns false, writing nothing, when encoding fails or the file would exceed
     * JPEG_MAX. */
    static boolean save(Context app, String uid, Bitmap src, Rect framing) {
        Bitmap out = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
        try {
            out.eraseColor(Color.WHITE); // jpeg has no alpha: transparent framing must not bake black
            new Canvas(out).drawBitmap(src, framing, new Rect(0, 0, SIDE, SIDE),
                new Paint(Paint.FILTER_BITMAP_FLAG));
            AtomicFile file = new AtomicFile(jpeg(app, uid));
            FileOutputStream fos = null;
            try {
                fos = file.startWrite();
                // Quality is fixed at 90; the size read is that of the JPEG just written, and
                // failWrite discards it while leaving any earlier photo in place, so an oversized
                // result never replaces a good one.
                if (!out.compress(Bitmap.CompressFormat.JPEG, 90, fos) || fos.getChannel().size() > JPEG_MAX) {
                    file.failWrite(fos);
                    return false;
                }
                file.finishWrite(fos);
                return true;
            } catch (IOException e) {
                if (fos != null) {
                    file.failWrite(fos);
                }
                return false;
            }
        } finally {
            // The scratch bitmap is recycled on every path, early returns included; src is left to
            // the caller.
            out.recycle();
        }
    }

    /** Converts saved users' legacy PNG photos to JPEG, then returns the environment entry
     * {@code DM_USER_IMAGES=<abs dir>}, or null when no saved user has a JPEG photo. */
    static String env(Context app) {
        boolean any = false;
        for (Users.User u : Users.list(app)) {
            File j = jpeg(app, u.uid);
            // A PNG is converted only when no JPEG exists yet; it stays on disk, and photo keeps
            // preferring the JPEG.
            if (!j.isFile() && legacy(app, u.uid).isFile()) {
                Bitmap b = BitmapFactory.decodeFile(legacy(app, u.uid).getPath());
                if (b != null) {
                    try {
                        save(app, u.uid, b, null);
                    } finally {
                        b.recycle();
                    }
                }
            }
            // isFile re-checks the disk, so a JPEG the save above just wrote counts, while a
            // failed or oversized conversion does not.
            any |= j.isFile();
        }
        return any ? "DM_USER_IMAGES=" + dir(app).getAbsolutePath() : null;
    }
}
