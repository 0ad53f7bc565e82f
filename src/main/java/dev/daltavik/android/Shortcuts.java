/*
 * Builds launcher shortcuts for games: pinned ones whose id and intent come from the upper-cased
 * title id, and dynamic "recent-" ones pushed after each launch. pin picks an icon (cover, then
 * control icon, then lettermark) and passes it to request, which asks the ShortcutManager and
 * reports a refusal with a toast. Both icon builders draw on a 432-pixel square bitmap so the
 * image fills the whole adaptive icon face. played captures the application context and does all
 * its shortcut work on its own thread.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Home-screen shortcuts that open one game directly, identified by title id.
 * Tapping a pinned one runs {@link FrontendLaunch}.
 */
final class Shortcuts {
    private Shortcuts() {}

    /** Id of the pinned shortcut for a game. */
    static String id(Game g) {
        // Upper-casing with Locale.ROOT gives differently cased title ids one id, e.g. "abc" and
        // "ABC" both become "game-ABC", and the result does not depend on the device locale.
        return "game-" + g.titleId.toUpperCase(Locale.ROOT);
    }

    /** The launchable intent a pinned shortcut fires. */
    static Intent intent(Context ctx, Game g) {
        // The extra is upper-cased the same way as id, so the shortcut id and the title it opens
        // always agree.
        return new Intent(Intent.ACTION_MAIN)
                .setClassName(ctx, FrontendLaunch.class.getName())
                .putExtra("title_id", g.titleId.toUpperCase(Locale.ROOT));
    }

    /** Whether the current launcher accepts pinned shortcuts at all. */
    static boolean supported(Context ctx) {
        ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
        return sm != null && sm.isRequestPinShortcutSupported();
    }

    /** The activity a "recent games" shortcut fires. */
    static String recentActivity(Context ctx) {
        return ctx.getPackageName() + ".RecentGame";
    }

    /**
     * Records a launch as a dynamic "recent-" shortcut and keeps only the
     * three lowest-ranked recent-game shortcuts. The cover is the icon when
     * there is one, otherwise a lettermark. Runs on a background thread.
     */
    static void played(Context ctx, String titleId, String name, File gameDir, File packDir) {
        // A null from Frontend.titleId ends the call before any thread starts, so nothing is
        // recorded for an unusable id.
        String id = Frontend.titleId(titleId);
        if (id == null) return;
        // Only the application context reaches the thread, so the worker never holds on to the
        // caller's context.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            ShortcutManager sm = app.getSystemService(ShortcutManager.class);
            if (sm == null) return;
            // A null or empty name falls back to the title id, so the label is never blank.
            String label = name == null || name.isEmpty() ? id : name;

            try {
                Bitmap art = Covers.bitmap(app, new Game(id, label, gameDir.getPath(), packDir.getPath()));

                ShortcutInfo si = new ShortcutInfo.Builder(app, "recent-" + id)
                        .setShortLabel(label)
                        .setIcon(art != null ? icon(art) : icon(app, label))
                        .setIntent(new Intent(Intent.ACTION_MAIN)
                                .setClassName(app, recentActivity(app))
                                .putExtra("title_id", id))
                        .build();
                // Pushing first and trimming afterwards means the new entry takes part in the rank
                // sort below.
                sm.pushDynamicShortcut(si);
                List<ShortcutInfo> recents = new ArrayList<>();
                // Only ids starting with "recent-" are collected, so other dynamic shortcuts are
                // never trimmed here.
                for (ShortcutInfo s : sm.getDynamicShortcuts())
                    if (s.getId().startsWith("recent-")) recents.add(s);
                // Sorting by rank ascending and skipping three removes everything after the three
                // lowest ranks; e.g. five recent entries ranked 0 to 4 lose ranks 3 and 4.
                recents.sort(Comparator.comparingInt(ShortcutInfo::getRank));
                sm.removeDynamicShortcuts(recents.stream().skip(3).map(ShortcutInfo::getId)
                        .collect(Collectors.toList()));
            } catch (RuntimeException e) {
                // A refused shortcut is not a reason to fail the launch.
                Log.w("daltavik", "Could not update recent games", e);
            }
        }, "nx-recent-games").start();
    }

    /**
     * Asks the launcher to pin a shortcut. Prefers the cover, then the game's
     * control icon, then a lettermark.
     */
    static void pin(Context ctx, Game g) {
        ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
        // On a launcher without pin support the user gets a toast and no request is made.
        if (sm == null || !sm.isRequestPinShortcutSupported()) {
            Toast.makeText(ctx, Tx.s(R.string.settings_this_launcher_cannot_pin_shortcuts),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap art = Covers.bitmap(ctx, g);
        // With a cover at hand a single request goes out at once and the slower paths below never
        // start.
        if (art != null) { request(ctx, sm, g, icon(art)); return; }

        // No cover at hand: load the control icon, but after ICON_WAIT_MS send
        // the lettermark instead. Whichever comes first is the only request.
        AtomicBoolean sent = new AtomicBoolean();
        // The delayed lettermark runs on the main looper; compareAndSet lets only the first of it
        // and the icon callback send, and the later one sees true and does nothing.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> { if (sent.compareAndSet(false, true)) request(ctx, sm, g, icon(ctx, g.name)); },
                        ICON_WAIT_MS);
        GameMeta.loadControl(new File(g.gameDir), Edition.control(ctx, g), m -> {
            if (!sent.compareAndSet(false, true)) return;
            // A control result without an icon still ends in a lettermark, so exactly one request
            // is made in every case.
            request(ctx, sm, g, m.icon != null ? icon(m.icon) : icon(ctx, g.name));
        });
    }

    /** How long pin waits for the control icon before using the lettermark. */
    private static final long ICON_WAIT_MS = 1500;

    private static void request(Context ctx, ShortcutManager sm, Game g, Icon art) {
        // Names longer than 25 characters become 24 characters plus an ellipsis, e.g. 30
        // characters give a 25-character label; a 25-character name stays whole.
        ShortcutInfo si = new ShortcutInfo.Builder(ctx, id(g))
                .setShortLabel(g.name.length() > 25 ? g.name.substring(0, 24) + "…" : g.name)
                .setLongLabel(g.name)
                .setIcon(art)
                .setIntent(intent(ctx, g))
                .build();
        try {
            // A false return is a refusal: the user is told and the update below is skipped.
            if (!sm.requestPinShortcut(si, null)) {
                Toast.makeText(ctx, Tx.s(R.string.settings_the_launcher_did_not_accept),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Only after acceptance is the shortcut with this id updated, so one already pinned
            // under it takes the new label and icon.
            sm.updateShortcuts(Collections.singletonList(si));
        } catch (RuntimeException e) {
            // Some launchers throw rather than refuse.
            Log.w("daltavik", "Shortcuts: pin " + g.titleId + " failed: " + e);
            Toast.makeText(ctx, Tx.s(R.string.settings_could_not_add_shortcut, e.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static final float FACE = 432f;    // 108dp at 4x, the full adaptive canvas

    /** The cover, centre-cropped to fill the whole adaptive icon face. */
    static Icon icon(Bitmap art) {
        Bitmap out = Bitmap.createBitmap((int) FACE, (int) FACE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // centre-crop preserves aspect
        int s = Math.min(art.getWidth(), art.getHeight());
        Rect src = new Rect((art.getWidth() - s) / 2, (art.getHeight() - s) / 2,
                (art.getWidth() + s) / 2, (art.getHeight() + s) / 2);
        Rect dst = new Rect(0, 0, (int) FACE, (int) FACE);
        // FILTER_BITMAP_FLAG smooths the scaling from the cropped square to the icon size.
        c.drawBitmap(art, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return Icon.createWithAdaptiveBitmap(out);
    }

    /** Fallback tile: the name's first letter, or "?" when there is none. */
    static Icon icon(Context ctx, String name) {
        Bitmap out = Bitmap.createBitmap((int) FACE, (int) FACE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(ctx.getColor(R.color.bn_banana));
        String initial = (name == null ? "" : name.trim());
        // Cutting at one code point keeps a surrogate-pair letter whole; e.g. "  zelda " trims to
        // "zelda" and gives "Z".
        initial = initial.isEmpty() ? "?" : initial.substring(0, initial.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ctx.getColor(R.color.bn_on_banana));
        p.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        // 0.36 of the 432-pixel face is about 155 pixels of text.
        p.setTextSize(FACE * 0.36f);
        p.setTextAlign(Paint.Align.CENTER);
        // visual centre by measuring ink, so digits and capitals sit true
        Rect bounds = new Rect();
        p.getTextBounds(initial, 0, initial.length(), bounds);
        // exactCenterY is negative for ink above the baseline, so subtracting it moves the
        // baseline down until the glyph's ink is centred on 216.
        c.drawText(initial, FACE / 2f, FACE / 2f - bounds.exactCenterY(), p);
        return Icon.createWithAdaptiveBitmap(out);
    }
}
