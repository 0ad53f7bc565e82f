/*
 * The user's own cover pictures for games, one JPEG per title id in files/covers. bitmap reads a
 * game's cover (on any thread), show puts it on a game's tile, and row is the game page's "Cover
 * image" row: it picks a picture through the system picker, or goes back to the default cover. The
 * pick comes back through MainActivity to documentResult, which crops the picture to its centre
 * square, scales it to SIDE pixels and stores it.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Cover pictures the user chose for games. */
final class Covers {

    private Covers() {}

    static final int PICK_COVER = 64;
    /** Width and height of a stored cover. */
    private static final int SIDE = 512;

    /** The game the open pick is for, and what redraws its page. */
    private static Game pending;
    private static Runnable pendingAgain;

    private static File file(Context c, String titleId) {
        return new File(new File(c.getFilesDir(), "covers"), titleId.toUpperCase(Locale.ROOT) + ".jpg");
    }

    /** The user's cover for g, or null. */
    static Bitmap bitmap(Context c, Game g) {
        File f = file(c, g.titleId);
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /** Puts g's cover on a lettermark tile; false when g has none. */
    static boolean show(TextView icon, Game g) {
        Bitmap b = bitmap(icon.getContext(), g);
        if (b == null) return false;
        Ui.tileIcon(icon, b);
        return true;
    }

    /** The game page's cover row: pick a picture; with one set, choose between it and the default. */
    static Ui.Setting row(MainActivity app, Game g, Runnable again) {
        boolean own = file(app, g.titleId).isFile();
        return new Ui.Setting(app, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.game_cover_image), v -> {
            if (!own) {
                pick(app, g, again);
                return;
            }
            new PadFocus.Builder(app)
                    .setTitle(Tx.s(R.string.game_cover_image))
                    .setSingleChoiceItems(new String[] {Tx.s(R.string.game_cover_default),
                            Tx.s(R.string.game_cover_own)}, 1, (d, w) -> {
                        d.dismiss();
                        // Your own picture again means another picture; the default drops the file.
                        if (w == 1) {
                            pick(app, g, again);
                            return;
                        }
                        new AtomicFile(file(app, g.titleId)).delete();
                        again.run();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
        }).value(Tx.s(own ? R.string.game_cover_own : R.string.game_cover_default)).chevron(app);
    }

    private static void pick(MainActivity app, Game g, Runnable again) {
        pending = g;
        pendingAgain = again;
        app.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_COVER);
    }

    /** The picker's answer; false when req is not the cover pick. */
    static boolean documentResult(MainActivity a, int req, Uri uri) {
        if (req != PICK_COVER) return false;
        Game g = pending;
        Runnable again = pendingAgain;
        pending = null;
        pendingAgain = null;
        if (g == null || uri == null) return true;
        if (!save(a, uri, file(a, g.titleId))) {
            a.error(Tx.s(R.string.game_cover_could_not_be_read));
            return true;
        }
        Toast.makeText(a, Tx.s(R.string.game_cover_set), Toast.LENGTH_SHORT).show();
        if (again != null) again.run();
        return true;
    }

    /** Stores the centre square of the picture at uri as a SIDE x SIDE JPEG; false when it cannot be read. */
    private static boolean save(Context c, Uri uri, File to) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            if (o.outWidth <= 0 || o.outHeight <= 0) return false;
            // Decoding at a power-of-two fraction keeps a large photo out of memory.
            int sample = 1;
            while (Math.min(o.outWidth, o.outHeight) / (sample * 2) >= SIDE) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap src;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                src = BitmapFactory.decodeStream(in, null, o);
            }
            if (src == null) return false;
            int side = Math.min(src.getWidth(), src.getHeight());
            int left = (src.getWidth() - side) / 2, top = (src.getHeight() - side) / 2;
            Bitmap out = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(src, new Rect(left, top, left + side, top + side),
                    new Rect(0, 0, SIDE, SIDE), new Paint(Paint.FILTER_BITMAP_FLAG));
            to.getParentFile().mkdirs();
            AtomicFile file = new AtomicFile(to);
            FileOutputStream fos = file.startWrite();
            if (!out.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                file.failWrite(fos);
                return false;
            }
            file.finishWrite(fos);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
