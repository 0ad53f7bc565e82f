/*
 * Plays two short UI sounds through a lazily built static SoundPool, loading either one imported
 * file for both or two generated sine WAVs cached on disk. init builds the pool once and records
 * the sound IDs; play calls init on demand and stays silent until a load has completed; reload
 * releases the pool so init rebuilds it. pick and clearCustom change the imported file and then
 * reload, so the new choice applies at once.
 */
package dev.daltavik.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UI sounds (focus tick, select) via SoundPool: an imported sound file when present,
 * else generated tones.
 */
final class UiSound {
    private UiSound() {}

    /**
     * Written under the class monitor in init and reload; play reads pool and loaded without
     * taking it.
     */
    private static SoundPool pool;
    /**
     * Sound IDs from SoundPool.load; play skips an ID of 0, the value before any load has been
     * assigned.
     */
    private static int tick, select;
    private static boolean loaded;
    /**
     * Uptime of the last tick that played, for the 60 ms throttle.
     */
    private static long lastTick;

    /** Imported sound; when present it replaces both the tick and the select tone. */
    static File custom(Context ctx) {
        return new File(ctx.getFilesDir(), "ui_sound");
    }

    static synchronized void init(Context ctx) {
        // Repeated calls return here, so sounds load once per pool.
        if (pool != null) return;
        // Played as UI sonification.
        pool = new SoundPool.Builder().setMaxStreams(3)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()).build();
        // The first completed load sets loaded for both slots, so play can start before the second
        // sound finishes loading.
        pool.setOnLoadCompleteListener((sp, id, status) -> loaded = true);
        try {
            File custom = custom(ctx);
            if (custom.isFile()) {
                // One custom file serves both slots.
                tick = select = pool.load(custom.getPath(), 1);
            } else {
                // At 22050 Hz the tick is 1500 Hz for 28 ms, 617 samples; select is 660 Hz for 55
                // ms (1212 samples) then 990 Hz for 85 ms (1874 samples).
                tick = pool.load(wav(ctx, "ui_tick.wav", new int[]{1500}, new int[]{28}, 0.35f), 1);
                select = pool.load(wav(ctx, "ui_select.wav", new int[]{660, 990}, new int[]{55, 85}, 0.5f), 1);
            }
        } catch (IOException e) {
            // The pool stays set after a failure, so init does not retry until reload; any ID not
            // yet assigned keeps its previous value.
            Log.w("daltavik", "ui sound: " + e.getMessage());
        }
    }

    /** Rebuilds the pool so a changed custom file takes effect. */
    static synchronized void reload(Context ctx) {
        // pool is nulled so the guard in init lets it rebuild, and loaded is cleared so play waits
        // for the new sounds.
        SoundPool current = pool;
        if (current != null) {
            current.release();
            pool = null;
            loaded = false;
        }
        init(ctx);
    }

    /** Focus tick, at most one every 60 ms. */
    static void tick(Context ctx) {
        if (!Prefs.uiSounds(ctx)) return;
        long now = SystemClock.uptimeMillis();
        // Calls closer than 60 ms are dropped, not queued: ticks at 0, 40 and 70 ms play at 0 and
        // 70.
        if (now - lastTick < 60) return;
        lastTick = now;
        play(ctx, tick, 0.6f);
    }

    static void select(Context ctx) {
        if (Prefs.uiSounds(ctx)) play(ctx, select, 1f);
    }

    private static void play(Context ctx, int id, float gain) {
        // Scaled by the app volume: if AppVolume.gain returns 0.5, a tick at 0.6 plays at 0.3 on
        // both channels.
        gain *= AppVolume.gain(Prefs.volume(ctx));
        if (gain <= 0f) return; // muted
        // init runs before the loaded check, so the first play after a start or reload begins
        // loading and returns silent.
        init(ctx);
        if (!loaded || id == 0) return;
        pool.play(id, gain, gain, 1, 0, 1f);
    }

    /** Size cap for an imported sound; larger files are refused. */
    private static final long MAX_BYTES = 2_000_000;

    /**
     * Copies a picked sound into the custom slot. False when it can't be read, is too
     * large or can't be moved into place.
     */
    static boolean pick(Context ctx, Uri uri) {
        // Copied to a temp file first, so a failed or oversized pick never replaces the current
        // custom sound.
        File tmp = new File(ctx.getFilesDir(), "ui_sound.tmp");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16384];
            long total = 0;
            // The total is checked per chunk, so reading stops after at most one 16 KB buffer
            // beyond 2,000,000 bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > MAX_BYTES) {
                    tmp.delete();
                    return false;
                }
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            return false;
        }
        File custom = custom(ctx);
        // Deleted first so renameTo has no existing target in the way.
        if (custom.exists()) custom.delete();
        if (!tmp.renameTo(custom)) return false;
        reload(ctx);
        return true;
    }

    /** Back to the generated tones. */
    static void clearCustom(Context ctx) {
        // With the file gone, init finds no custom sound and generates the tones.
        custom(ctx).delete();
        reload(ctx);
    }

    /** Generate a short sine blip as a WAV file in cache, reused once written. */
    private static String wav(Context ctx, String name, int[] freqs, int[] msEach, float vol) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        // Reused by name alone, so changing freqs or lengths takes effect only once the cached
        // file is gone.
        if (f.isFile()) return f.getPath();
        int sr = 22050;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int s = 0; s < freqs.length; s++) {
            // Integer arithmetic truncates: 28 ms at 22050 Hz gives 617 samples.
            int n = msEach[s] * sr / 1000;
            for (int i = 0; i < n; i++) {
                // fast attack, exponential fade out so it doesn't click
                double env = Math.pow(1.0 - i / (double) n, 2.0) * Math.min(1.0, i / 40.0);
                // The squared fade reaches 0 at the segment end and the attack ramps over 40
                // samples, about 1.8 ms; vol 0.35 caps the tick near 11468 of 32767.
                short v = (short) (Math.sin(2 * Math.PI * freqs[s] * i / sr)
                        * env * vol * 32767);
                // Low byte first, matching the little-endian 16-bit PCM the header declares.
                pcm.write(v & 0xff); pcm.write((v >> 8) & 0xff);
            }
        }
        byte[] data = pcm.toByteArray();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // Standard 44-byte header: RIFF size is 36 plus the data length, then a 16-byte fmt
            // chunk with PCM format 1, one channel, 22050 Hz, byte rate 44100, block align 2 and
            // 16 bits per sample.
            h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
             .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sr)
             .putInt(sr * 2).putShort((short) 2).putShort((short) 16)
             .put("data".getBytes()).putInt(data.length);
            out.write(h.array());
            out.write(data);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        return f.getPath();
    }
}
