/*
 * Draws either an animated star field (mode 0) or a center-cropped, dimmed background photo (mode
 * 2), and draws nothing in mode 1. Choreographer frame callbacks advance a shared phase in
 * seconds, and onDraw derives every star position, twinkle and shooting star from it. setLook,
 * setRunning, attach and detach all go through update, which keeps at most one frame callback
 * pending. popAt hit-tests the same scrolling grid with the same offsets as onDraw, and records
 * popped stars by grid key with their uptime.
 */
package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

/**
 * Fond animé : étoiles pixelisées semées sur une grille tournée, qui
 * défilent, scintillent par éclats, avec une étoile filante ; un tap fait
 * éclater une étoile. En mode photo, l'image est recadrée et assombrie
 * pour la lisibilité.
 */
public final class BananaBackgroundView extends View implements Choreographer.FrameCallback {

    private static final double TWINKLE_S = 4.8;
    private static final double SHOOT_EVERY_S = 9;
    private static final double SHOOT_S = 1.25;
    private static final float SHOOT_DP = 160;
    private static final float PIXEL_DP = 2;
    private static final float JITTER = 0.18f;
    private static final int SPARKS = 8;
    /**
     * A popped star shows sparks for 260 ms, stays hidden until 5000 ms, then fades back in over
     * 380 ms, so its key is blocked for 5380 ms in total.
     */
    private static final long POP_MS = 260, GROW_MS = 380, RESPAWN_MS = 5000;
    /**
     * Phase only advances when at least 15 ms have passed, so redraws stay under about 66 per
     * second; on a 120 Hz display roughly every second frame redraws.
     */
    private static final long MIN_FRAME_NS = 15_000_000L;

    /** Alphas de la traînée de l'étoile filante et des étoiles, nuit et jour. */
    private static final int[] WAKE = { 230, 191, 153, 115, 82, 51, 26 };
    /**
     * Each star picks its entry from its hash; the day table is brighter throughout.
     */
    private static final int[] ALPHA_NIGHT = { 64, 90, 115, 140, 165, 180 };
    private static final int[] ALPHA_DAY = { 90, 115, 140, 165, 190, 210 };

    private final Paint paint = new Paint();
    /**
     * Maps BananaGrid.key values to the uptime in milliseconds of the pop.
     */
    private final HashMap<Long, Long> popped = new HashMap<>();
    private final Paint scrim = new Paint();
    private final Paint picPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * A pixel square is 2 dp rounded and at least 1 physical pixel, e.g. density 2.625 gives
     * round(5.25) = 5.
     */
    private final int px = Math.max(1, Math.round(PIXEL_DP * density));
    private final boolean night;
    private final int lilac, pink, mint, head;

    private int mode;
    private Bitmap picture;
    /**
     * posted mirrors whether a frame callback is pending, so update never posts twice and never
     * removes one that is absent.
     */
    private boolean wanted, attached, posted;
    private Runnable onPop;
    /**
     * Animated seconds, accumulated only while running, so pausing freezes the scroll and the
     * shooting-star cycle.
     */
    private double phase;
    private long lastNs;

    public BananaBackgroundView(Context context) {
        super(context);
        night = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        lilac = context.getColor(R.color.bn_banana);
        pink = context.getColor(R.color.bn_banana_deep);
        mint = context.getColor(R.color.bn_leaf);
        head = night ? 0xFFFFFFFF : context.getColor(R.color.bn_accent);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Mode 2 : photo de fond ; si elle est illisible, retombe en mode 1,
     *  qui ne dessine rien. Mode 0 : champ d'étoiles animé. */
    public void setLook(int newMode) {
        mode = newMode;
        // Cleared on every call so any earlier photo is dropped, even when switching back to
        // stars.
        picture = null;
        if (mode == 2) {
            File file = UiLook.backgroundFile(getContext());
            if (file.isFile()) {
                picture = BitmapFactory.decodeFile(file.getPath());
            }
            // decodeFile yields null for an unreadable image; mode 1 then leaves the view blank.
            if (picture == null) mode = 1;
        }
        scrim.setColor(getContext().getColor(R.color.bn_bg));
        scrim.setAlpha(150); /* image dimme pour la lisibilité */
        // running() depends on mode, so the frame loop must be re-evaluated here.
        update();
        invalidate();
    }

    /** Active ou fige l'animation. */
    public void setRunning(boolean running) {
        wanted = running;
        update();
    }

    private boolean running() {
        // When system animations are disabled, the loop stops and onDraw renders a static, reduced
        // star field.
        return mode == 0 && wanted && attached
                && ValueAnimator.areAnimatorsEnabled();
    }

    private void update() {
        boolean shouldRun = running();
        if (shouldRun && !posted) {
            // Resetting the baseline keeps the paused interval from being added to phase on the
            // first frame after resuming.
            lastNs = 0;
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        } else if (!shouldRun && posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // The callback has just been consumed; returning without reposting below ends the loop.
        posted = false;
        if (!running()) return;
        if (lastNs == 0) lastNs = frameTimeNanos;
        long delta = frameTimeNanos - lastNs;
        // Shorter frames still repost but keep lastNs, so the delta accumulates until it reaches
        // 15 ms.
        if (delta >= MIN_FRAME_NS) {
            // Capped at 100 ms, so a 250 ms stall advances phase by only 0.1 s.
            phase += Math.min(delta, 100_000_000L) / 1e9;
            lastNs = frameTimeNanos;
            invalidate();
        }
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before update so the callback is removed before the view leaves the window.
        attached = false;
        update();
        super.onDetachedFromWindow();
    }

    public void setOnPop(Runnable listener) {
        onPop = listener;
    }

    /** Un tap sur une étoile la fait éclater et prévient onPop ; false si
     *  rien n'est touché ou si l'étoile n'est pas encore revenue. */
    public boolean popAt(float x, float y) {
        // Offsets must match onDraw's offsetX and offsetY exactly (9 and 6 dp per second of phase)
        // so a tap lands on the star drawn there.
        long key = BananaGrid.hit(x, y, getWidth(), getHeight(),
                9 * phase * density, 6 * phase * density, density);
        if (mode != 0 || key == Long.MIN_VALUE) return false;
        long now = SystemClock.uptimeMillis();
        Long popAt = popped.get(key);
        // A star still within its 5380 ms pop window cannot be popped again.
        if (popAt != null && now - popAt < GROW_MS + RESPAWN_MS) return false;
        popped.put(key, now);
        invalidate();
        // With no frame loop, one delayed redraw after the full window brings the star back.
        if (!running()) postInvalidateDelayed(GROW_MS + RESPAWN_MS);
        if (onPop != null) onPop.run();
        return true;
    }

    /**
     * The color is set before the alpha because setColor also replaces the alpha channel.
     */
    private void square(Canvas canvas, int x, int y, int size, int color, int alpha) {
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawRect(x, y, x + size, y + size, paint);
    }

    /** Étoile pixel : un carré, une croix quand elle scintille,
     *  un éclat plus large aux alphas atténués au pic. */
    private void star(Canvas c, int cx, int cy, int s, int col, int a, int glint) {
        square(c, cx, cy, s, col, a);
        if (glint == 0) return;
        square(c, cx - s, cy, s, col, a);
        square(c, cx + s, cy, s, col, a);
        square(c, cx, cy - s, s, col, a);
        square(c, cx, cy + s, s, col, a);
        if (glint == 1) return;
        // Glint 2 adds an outer ring at 45% and diagonals at 30%, e.g. alpha 180 gives 81 and 54.
        int a2 = a * 45 / 100, a3 = a * 30 / 100;
        square(c, cx - 2 * s, cy, s, col, a2);
        square(c, cx + 2 * s, cy, s, col, a2);
        square(c, cx, cy - 2 * s, s, col, a2);
        square(c, cx, cy + 2 * s, s, col, a2);
        square(c, cx - s, cy - s, s, col, a3);
        square(c, cx + s, cy - s, s, col, a3);
        square(c, cx - s, cy + s, s, col, a3);
        square(c, cx + s, cy + s, s, col, a3);
    }

    private void drawStar(Canvas canvas, int cx, int cy, int hash, Long popAt, long now,
            boolean reduced) {
        // Low three bits choose the color: 6 is mint, 4 and 5 are pink, the rest lilac, so 1/8,
        // 2/8 and 5/8 of stars.
        int palette = hash & 7;
        int color = palette == 6 ? mint : palette >= 4 && palette < 6 ? pink : lilac;
        int alpha = (night ? ALPHA_NIGHT : ALPHA_DAY)[(hash >>> 3 & 0x7FFF) % 6];
        if (popAt != null) {
            long popElapsed = now - popAt;
            if (popElapsed < POP_MS && !reduced) {
                float burst = popElapsed / (float) POP_MS, decay = 1 - burst;
                // Ease-out radius reaching 27.2 dp; halfway, decay 0.5 gives 0.75 × 27.2 = 20.4
                // dp.
                float radius = (1 - decay * decay) * (density * 34 * 0.8f);
                // Sparks start at 1.6 times the star alpha, capped at 255 (165 gives 255), and
                // fade linearly.
                int sparkAlpha = Math.round(Math.min(255, alpha * 1.6f) * decay);
                for (int i = 0; i < SPARKS; i++) {
                    // Eight sparks 45 degrees apart, rotated 0.4 rad; odd ones are pink.
                    double angle = i * 2 * Math.PI / SPARKS + 0.4;
                    square(canvas,
                            cx + (int) Math.round(Math.cos(angle) * radius),
                            cy + (int) Math.round(Math.sin(angle) * radius),
                            px, i % 2 == 0 ? color : pink, sparkAlpha);
                }
                return;
            }
            // In reduced mode there are no sparks, and the star stays hidden through the grow
            // phase, then returns at full alpha.
            if (popElapsed < RESPAWN_MS || reduced && popElapsed < RESPAWN_MS + GROW_MS) return;
            // Alpha ramps back linearly, e.g. at 5190 ms it is 190/380 = half.
            alpha = Math.round(alpha * Math.min(1, (popElapsed - RESPAWN_MS) / (float) GROW_MS));
        }
        int glint = 0;
        // About one star in seven twinkles.
        if (!reduced && (hash >>> 6 & 0x7FFF) % 7 == 0) {
            // Ten hash bits shift each star within the 4.8 s cycle; the cross shows for glow
            // 0.7–0.9 (0.96 s) and the burst for 0.76–0.84.
            double glow = ((phase + (double) (hash >>> 9 & 0x3FF) / 1024 * TWINKLE_S) % TWINKLE_S) / TWINKLE_S;
            if (glow >= 0.76 && glow < 0.84) glint = 2;
            else if (glow >= 0.7 && glow < 0.9) glint = 1;
        }
        star(canvas, cx, cy, px, color, alpha, glint);
    }

    private void shootingStar(Canvas canvas, int width, int height) {
        // A new shooting star starts every 9 s and lives for the first 1.25 s; at phase 20, cycle
        // 2 gives life 1.6, so nothing is drawn.
        long cycle = (long) Math.floor(phase / SHOOT_EVERY_S);
        double life = (phase - cycle * SHOOT_EVERY_S) / SHOOT_S;
        if (life >= 1) return;
        // Hashing the cycle gives each cycle one fixed path, starting at 45–85% of the width and
        // 4–16% of the height.
        int hash = hash((int) cycle, 24301);
        // Over its life the head travels 160 dp left and down.
        int trip = Math.round(SHOOT_DP * density * (float) life);
        int startX = Math.round(width * (0.45f + (hash & 255) / 255f * 0.4f)) - trip;
        int startY = Math.round(height * (0.04f + (hash >>> 8 & 255) / 255f * 0.12f)) + trip;
        // Snapping to the px grid keeps head and trail on whole squares; floorMod also handles
        // negative coordinates.
        startX -= Math.floorMod(startX, px);
        startY -= Math.floorMod(startY, px);
        // Fades in over the first 8% of life and out over the last 20%; life 0.04 gives 0.5.
        float fade = (float) Math.min(1, Math.min(life / 0.08, (1 - life) / 0.2));
        square(canvas, startX, startY, px, head, Math.round(255 * fade));
        for (int i = 0; i < WAKE.length; i++) {
            square(canvas, startX + (i + 1) * px, startY - (i + 1) * px, px,
                    lilac, Math.round(WAKE[i] * fade));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (width == 0 || height == 0) return;

        // The larger ratio covers the view: a 1000×500 photo in a 400×800 view scales by 1.6 to
        // 1600×800 and shifts left by 600.
        if (mode == 2 && picture != null) {
            /* center-crop de la photo, dim au-dessus. */
            float scale = Math.max(width / (float) picture.getWidth(),
                    height / (float) picture.getHeight());
            canvas.save();
            canvas.translate((width - picture.getWidth() * scale) / 2,
                    (height - picture.getHeight() * scale) / 2);
            canvas.scale(scale, scale);
            canvas.drawBitmap(picture, 0, 0, picPaint);
            canvas.restore();
            canvas.drawRect(0, 0, width, height, scrim);
            return;
        }
        if (mode != 0) return;

        float cell = 124 * density, cellY = 96 * density;
        double offsetX = 9 * phase * density, offsetY = 6 * phase * density;
        // Counts the cells the scroll has passed so the loop indices follow it; rows step in pairs
        // of cellY.
        int baseColumn = (int) Math.floor(offsetX / cell);
        int baseRow = (int) Math.floor(offsetY / (2 * cellY));
        float centerX = width / 2f, centerY = height / 2f;
        // Half the diagonal plus one cell covers every corner of the rotated grid.
        float needed = (float) Math.hypot(width, height) / 2 + cell;
        int stepsX = (int) Math.ceil(needed / cell) + 1;
        int stepsY = ((int) Math.ceil(needed / cellY / 2) + 1) * 2;
        double angle = Math.toRadians(-14);
        double cosA = Math.cos(angle), sinA = Math.sin(angle);
        // Stars up to three squares outside the edges still draw, so their partly visible glints
        // are not cut off.
        int margin = px * 3;
        long now = SystemClock.uptimeMillis();
        boolean reduced = !running();
        // Entries past 5380 ms are pruned with the same threshold popAt uses, so the map stays
        // small.
        if (!popped.isEmpty()) popped.values().removeIf(t -> now - t >= GROW_MS + RESPAWN_MS);

        for (int r = -stepsY; r <= stepsY; r++) {
            int row = r - baseRow * 2 - 1;
            for (int c = -stepsX; c <= stepsX; c++) {
                int column = c - baseColumn - 1;
                // A deterministic hash gives each star the same color, alpha, jitter and twinkle
                // on every frame.
                int hash = hash(row, column);
                double wx = BananaGrid.centreX(row, column, cell, offsetX)
                        + ((hash >>> 12 & 255) / 255.0 - 0.5) * 2 * JITTER * cell;
                double wy = BananaGrid.centreY(row, cellY, offsetY)
                        + ((hash >>> 20 & 255) / 255.0 - 0.5) * 2 * JITTER * cellY;
                // Rotates around the view center, then subtracts half a square to center the star.
                int sx = (int) Math.round(centerX + wx * cosA - wy * sinA) - px / 2;
                int sy = (int) Math.round(centerY + wx * sinA + wy * cosA) - px / 2;
                if (sx < -margin || sy < -margin || sx > width + margin || sy > height + margin) continue;
                drawStar(canvas, sx, sy, hash, popped.isEmpty() ? null : popped.get(BananaGrid.key(row, column)), now, reduced);
            }
        }
        // The shooting star draws last, on top of the stars, and only while animating.
        if (!reduced) shootingStar(canvas, width, height);
    }

    private static int hash(int a, int b) {
        // Integer products wrap in Java arithmetic, and the xor-shifts mix the high bits into the
        // low bits that drawStar reads.
        int h = (a * 668265261) ^ (b * 374761393);
        h = (h ^ (h >>> 15)) * -2048144789;
        h = (h ^ (h >>> 13)) * -1028477387;
        return h ^ (h >>> 16);
    }
}
