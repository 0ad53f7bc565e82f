/*
 * Finds a Lossless.dll among fixed storage paths and the app's external files dir, keeps one
 * private copy of it, and serves frame-generation settings stored in preferences. The multiplier
 * and target getters query the display's modes and peak refresh on every call, so their results
 * follow the current screen. env() and push() send the same settings to the native side, one as
 * environment strings and one as direct calls. rows() builds controls that write preferences and
 * then run a caller callback. follow() pushes again when display changes alter the values, until
 * its returned runnable is run.
 */
package dev.daltavik.android;

import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Lossless Scaling frame generation: locates Lossless.dll, keeps a private
 * copy of it, holds the frame-gen settings, builds their controls and hands
 * them to the native side. */
final class Lsfg {
    private Lsfg() {}

    /** Candidate locations: first hit wins. */
    static final String[] KNOWN = {
        "/storage/emulated/0/Documents/Emulation/bios/Lossless.dll",
        "/storage/emulated/0/Switch2/Lossless.dll",
        "/storage/emulated/0/Download/Lossless.dll",
    };

    /** Frame-gen flow scale as offered in the config UI; 0 or less == 100. */
    static final int[] FLOWS = {25, 50, 75, 100};

    /** Human-readable result of the last find() or install(). */
    static String note = "";

    /** Refresh rates of every mode the default display advertises. Null when
     * the display service or the display is unreachable. */
    static float[] panelModes(android.content.Context c) {
        // Any RuntimeException from the display service is turned into null rather than thrown to
        // the caller.
        try {
            android.hardware.display.DisplayManager dm =
                    c.getSystemService(android.hardware.display.DisplayManager.class);
            android.view.Display d = dm == null ? null
                    : dm.getDisplay(android.view.Display.DEFAULT_DISPLAY);
            if (d == null) return null;
            android.view.Display.Mode[] ms = d.getSupportedModes();
            // There is one entry per mode, so the same rate can appear more than once when modes
            // differ only in resolution.
            float[] hz = new float[ms.length];
            for (int i = 0; i < ms.length; i++) hz[i] = ms[i].getRefreshRate();
            return hz;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The live peak refresh rate setting; 0 when it can't be read. */
    static float peakHz(android.content.Context c) {
        try {
            // A missing setting yields the 0f default, so callers get 0 both when the value is
            // absent and when reading it throws.
            return android.provider.Settings.System.getFloat(c.getContentResolver(),
                    "peak_refresh_rate", 0f);
        } catch (RuntimeException e) { return 0f; }
    }

    /** The panel's refresh cap from its modes and the live peak. Delegates to
     * PanelRates. */
    static int maxHz(android.content.Context c) {
        // This re-queries the display and settings on every call, and the getters below call it
        // each time they run.
        return PanelRates.maxHz(panelModes(c), peakHz(c));
    }

    /** Multipliers allowed by the cap (see PanelRates). */
    static int[] multipliers(android.content.Context c) {
        return PanelRates.multipliers(maxHz(c));
    }

    /** Target rates allowed by the cap (see PanelRates). */
    static int[] targets(android.content.Context c) {
        // panelModes is fetched a second time here, apart from the one inside maxHz, so a mode
        // change between the two reads could mix values.
        return PanelRates.targets(maxHz(c), panelModes(c));
    }

    /** The one place the injected copy lives, so find() and a DLL picked
     * from storage converge on the same file. */
    static java.io.File privateCopy(android.content.Context c) {
        // Because the path is fixed under getFilesDir, find() and install() always read and write
        // the same file.
        return new java.io.File(c.getFilesDir(), "lsfg/Lossless.dll");
    }

    private static android.content.SharedPreferences prefs(android.content.Context c) {
        return Prefs.of(c);
    }

    /**
     * Frame generation is off until the user enables it; the default is false.
     */
    static boolean on(android.content.Context c) { return prefs(c).getBoolean("lsfg", false); }
    static int multiplier(android.content.Context c) {
        // The stored value, or 2 when unset, is passed through PanelRates.clamp against the list
        // the current panel allows.
        return PanelRates.clamp(prefs(c).getInt("lsfg_mult", 2), multipliers(c));
    }
    static int target(android.content.Context c) {
        // The default is 0, which rows() labels as the fixed option and which also makes the
        // multiplier row visible.
        return PanelRates.clamp(prefs(c).getInt("lsfg_target", 0), targets(c));
    }
    static int flow(android.content.Context c) {
        int f = prefs(c).getInt("lsfg_flow", 50);
        // The default is 50. A stored value of 0 or below is reported as 100, so a zero flow never
        // reaches env() or push().
        return f <= 0 ? 100 : f;
    }
    static boolean quality(android.content.Context c) {
        return prefs(c).getBoolean("lsfg_quality", false);
    }

    /** A plausible LSFG dll: big enough and starting with a PE "MZ" header. */
    private static boolean looksLikeDll(java.io.File f) {
        // Files under 100000 bytes are rejected before any read. Only the first two bytes are
        // compared, so this is a plausibility check, not a full parse.
        if (!f.isFile() || f.length() < 100_000) return false;
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            // The && short-circuits, so the second byte is read only when the first matched 'M'; a
            // read of -1 at end of stream fails either comparison.
            return in.read() == 'M' && in.read() == 'Z';
        } catch (java.io.IOException | SecurityException e) {
            return false;
        }
    }

    /** Copies the stream to a ".part" file next to dst, then renames it over dst. */
    private static void copy(java.io.InputStream in, java.io.File dst) throws java.io.IOException {
        java.io.File dir = dst.getParentFile();
        // mkdirs() can return false when another caller created the directory in the meantime,
        // which is why isDirectory() is tested first.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new java.io.IOException("cannot create " + dir);
        // Writing to a sibling .part file means dst is touched only by the final rename, so an
        // interrupted copy leaves any previous dst in place.
        java.io.File tmp = new java.io.File(dst.getPath() + ".part");
        try (java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] b = new byte[1 << 16];
            // The loop stops on -1 at end of stream, and also on a 0-byte read.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        if (!tmp.renameTo(dst)) throw new java.io.IOException("cannot replace " + dst);
    }

    /** Finds a Lossless.dll in the known places (and the app's external files
     * dir), refreshes the private copy from it when size or time differ, and
     * falls back to an existing private copy. Sets note; null when none. */
    static java.io.File find(android.content.Context c) {
        java.io.File priv = privateCopy(c);
        String[] paths = KNOWN;
        java.io.File ext = c.getExternalFilesDir(null);
        if (ext != null) {
            // The array is rebuilt with the external files path appended last, so it is searched
            // only after every KNOWN path.
            String[] with = new String[KNOWN.length + 1];
            System.arraycopy(KNOWN, 0, with, 0, KNOWN.length);
            with[KNOWN.length] = new java.io.File(ext, "Lossless.dll").getPath();
            paths = with;
        }
        for (String p : paths) {
            java.io.File src = new java.io.File(p);
            if (!looksLikeDll(src)) continue;
            try {
                // Staleness is judged by size and modification time, not by content. Two different
                // files with equal length and mtime would not be copied.
                boolean stale = !priv.isFile() || priv.length() != src.length()
                        || priv.lastModified() != src.lastModified();
                if (stale) {
                    try (java.io.InputStream in = new java.io.FileInputStream(src)) {
                        copy(in, priv);
                    }
                    // Stamping the copy with the source's mtime makes the next find() see matching
                    // times and skip the copy.
                    priv.setLastModified(src.lastModified());
                }
                note = Tx.s(R.string.game_dll_from, p);
                return priv;
            } catch (java.io.IOException | SecurityException e) {
                // A failed copy records the error and goes on to the next path. A later success or
                // the fallback overwrites this note.
                note = Tx.s(R.string.game_dll_could_not_be_copied, p, e.getMessage());
            }
        }
        // Reached when no source path worked, so an earlier copy still serves even after the
        // original file was removed.
        if (looksLikeDll(priv)) {
            note = Tx.s(R.string.game_lossless_dll_the_copy_picked);
            return priv;
        }
        // A note describing a copy failure is kept, so the user sees why rather than the generic
        // not-found text.
        if (note.isEmpty() || !note.contains("could not"))
            note = "Lossless.dll not found (looked in Documents/Emulation/bios, Switch2, Download and the app's files)";
        return null;
    }

    /** Install a user-picked Lossless.dll into the app's own storage (same
     * private copy find() settles on). Returns an error message, or null on
     * success. */
    static String install(android.content.Context c, android.net.Uri src) {
        java.io.File got = new java.io.File(privateCopy(c).getPath() + ".new");
        try (java.io.InputStream in = c.getContentResolver().openInputStream(src)) {
            // openInputStream can return null, for example for a provider that has nothing to
            // open, which is handled here before copy().
            if (in == null) return "cannot open " + src;
            copy(in, got);
        } catch (java.io.IOException | SecurityException e) {
            return e.getMessage();
        }
        // validate what was actually copied
        if (!looksLikeDll(got)) {
            got.delete();
            return Tx.s(R.string.game_that_file_is_not_a);
        }
        if (!got.renameTo(privateCopy(c))) {
            got.delete();
            return "cannot replace " + privateCopy(c);
        }
        note = Tx.s(R.string.game_lossless_dll_picked_by_hand);
        return null;
    }

    /** Adds the frame-generation environment variables to env. */
    static void env(android.content.Context c, java.util.List<String> env) {
        // find() runs on every call and may copy the dll. DM_LSFG_DLL is left out when nothing is
        // found, while the other variables are always added.
        java.io.File dll = find(c);
        if (dll != null) env.add("DM_LSFG_DLL=" + dll.getPath());
        env.add("DM_LSFG=" + (on(c) ? "1" : "0"));
        env.add("DM_LSFG_MULT=" + multiplier(c));
        env.add("DM_LSFG_TARGET=" + target(c));
        env.add("DM_LSFG_FLOW=" + flow(c));
        env.add("DM_LSFG_QUALITY=" + (quality(c) ? "1" : "0"));
    }

    /** A horizontal row of radio buttons, one per value; the value matching
     * current starts checked and a pick is passed to set. Button ids are
     * 1000 + index. */
    private static RadioGroup choice(android.content.Context c, int[] values, int current,
            String[] labels, java.util.function.IntConsumer set) {
        RadioGroup g = new RadioGroup(c);
        g.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < values.length; i++) {
            RadioButton b = new RadioButton(c);
            b.setText(labels[i]);
            // Ids are offset from 1000 so that the listener can turn a checked id back into an
            // index into values.
            b.setId(1000 + i);
            g.addView(b);
            // When no value equals current, the group starts with nothing checked.
            if (values[i] == current) b.setChecked(true);
        }
        // values is captured by the lambda, so the pick passed to set is the value, not the index.
        g.setOnCheckedChangeListener((group, id) -> set.accept(values[id - 1000]));
        return g;
    }

    /** Adds the frame-gen controls to col. Returns the status text view. */
    static android.widget.TextView rows(android.content.Context c,
            android.widget.LinearLayout col, String status, Runnable onChange) {
        android.widget.TextView hdr = new android.widget.TextView(c);
        hdr.setText(Tx.s(R.string.game_frame_generation_lossless_scaling_yo));
        hdr.setPadding(0, 24, 0, 0);
        col.addView(hdr);

        // the switch hides the details when off, a set target hides the
        // multiplier
        android.widget.LinearLayout detail = new android.widget.LinearLayout(c);
        android.widget.LinearLayout targetDetail = new android.widget.LinearLayout(c);
        detail.setOrientation(android.widget.LinearLayout.VERTICAL);
        targetDetail.setOrientation(android.widget.LinearLayout.VERTICAL);
        Runnable show = () -> {
            // Preferences are read here rather than captured, so show reflects whatever the
            // listeners just committed.
            detail.setVisibility(on(c) ? android.view.View.VISIBLE : android.view.View.GONE);
            targetDetail.setVisibility(target(c) == 0
                    ? android.view.View.VISIBLE : android.view.View.GONE);
        };
        android.widget.CheckBox en = new android.widget.CheckBox(c);
        en.setText(Tx.s(R.string.game_frame_generation_lsfg));
        en.setChecked(on(c));
        en.setOnCheckedChangeListener((v, b) -> {
            // commit() writes synchronously before show.run, which reads the preference back to
            // decide visibility.
            prefs(c).edit().putBoolean("lsfg", b).commit();
            show.run();
            onChange.run();
        });
        col.addView(en);

        android.widget.TextView statusView = new android.widget.TextView(c);
        statusView.setText(status);
        statusView.setTextSize(12f);
        col.addView(statusView);

        // cap the pickers to what the panel can really produce
        int hz = maxHz(c);
        int[] tgts = targets(c);
        int[] mults = multipliers(c);
        String[] tl = new String[tgts.length];
        String[] ml = new String[mults.length];
        for (int i = 0; i < tgts.length; i++)
            tl[i] = tgts[i] == 0 ? Tx.s(R.string.game_fixed) : String.valueOf(tgts[i]);
        for (int i = 0; i < mults.length; i++) ml[i] = mults[i] + "x";

        android.widget.TextView tLabel = new android.widget.TextView(c);
        tLabel.setText(Tx.s(R.string.game_target_frame_rate));
        detail.addView(tLabel);
        detail.addView(choice(c, tgts, target(c), tl,
                v -> {
                    prefs(c).edit().putInt("lsfg_target", v).commit();
                    // A change of target can hide or show the multiplier row, so visibility is
                    // recomputed before the callback runs.
                    show.run();
                    onChange.run();
                }));

        android.widget.TextView mLabel = new android.widget.TextView(c);
        mLabel.setText(Tx.s(R.string.game_frames_per_game_frame));
        targetDetail.addView(mLabel);
        targetDetail.addView(choice(c, mults, multiplier(c), ml,
                v -> {
                    prefs(c).edit().putInt("lsfg_mult", v).commit();
                    // The multiplier does not affect visibility, so this listener only saves the
                    // value and notifies the caller.
                    onChange.run();
                }));
        detail.addView(targetDetail);

        // explain a shortened list
        if (hz > 0 && (mults.length < PanelRates.MULTS.length
                || tgts.length < PanelRates.TARGETS.length + 1)) {
            android.widget.TextView capped = new android.widget.TextView(c);
            capped.setText(Tx.s(R.string.game_lsfg_screen_limit, hz));
            capped.setTextSize(12f);
            detail.addView(capped);
        }

        android.widget.TextView fLabel = new android.widget.TextView(c);
        fLabel.setText(Tx.s(R.string.game_motion_estimation_resolution_lower_i));
        detail.addView(fLabel);
        detail.addView(choice(c, FLOWS, flow(c),
                new String[] {"25%", "50%", "75%", "100%"},
                v -> {
                    prefs(c).edit().putInt("lsfg_flow", v).commit();
                    onChange.run();
                }));

        android.widget.TextView qLabel = new android.widget.TextView(c);
        qLabel.setText(Tx.s(R.string.game_lsfg_shaders));
        detail.addView(qLabel);
        // The boolean setting is mapped to 0 or 1 so that it can reuse the int-based choice().
        detail.addView(choice(c, new int[] {0, 1}, quality(c) ? 1 : 0,
                new String[] {Tx.s(R.string.game_performance), Tx.s(R.string.game_lsfg_quality)},
                v -> {
                    prefs(c).edit().putBoolean("lsfg_quality", v == 1).commit();
                    onChange.run();
                }));
        col.addView(detail);
        // This sets the initial visibility after all children exist.
        show.run();
        return statusView;
    }

    /** Hand the saved settings to the native side. */
    static void push(android.content.Context c) {
        // Quality and the remaining settings are sent in two calls, quality first.
        Native.frameGenQuality(quality(c));
        Native.frameGenSet(on(c), multiplier(c), target(c), flow(c));
    }

    /** Watches the peak refresh setting and the default display; when the
     * clamped multiplier or target changes, notes it and pushes the settings
     * again. Returns a runnable that stops watching. */
    static Runnable follow(android.content.Context c, android.os.Handler h) {
        // A one-slot-per-value array so that the lambda can update the last seen multiplier and
        // target.
        int[] last = {multiplier(c), target(c)};
        Runnable check = () -> {
            int m = multiplier(c), t = target(c);
            // Display or settings events that leave both values unchanged are ignored, so push()
            // runs only on a real change.
            if (m == last[0] && t == last[1]) return;
            last[0] = m;
            last[1] = t;
            Native.note("frame generation: the screen now runs at up to " + maxHz(c)
                    + " Hz: " + m + "x, target " + (t == 0 ? "fixed" : t + " fps"));
            push(c);
        };
        android.database.ContentObserver peak =
                new android.database.ContentObserver(h) {
                    @Override public void onChange(boolean selfChange) { check.run(); }
                };
        try {
            // If registration throws, only display changes are watched; the stop runnable still
            // tries to unregister and ignores any failure.
            c.getContentResolver().registerContentObserver(
                    android.provider.Settings.System.getUriFor("peak_refresh_rate"),
                    false, peak);
        } catch (RuntimeException e) { /* no observer */ }
        // only the default display matters
        android.hardware.display.DisplayManager dm = c.getSystemService(
                android.hardware.display.DisplayManager.class);
        android.hardware.display.DisplayManager.DisplayListener dl =
                new android.hardware.display.DisplayManager.DisplayListener() {
                    @Override public void onDisplayAdded(int id) {}
                    @Override public void onDisplayRemoved(int id) {}
                    @Override public void onDisplayChanged(int id) {
                        // Events for other displays are dropped. Callbacks for both watchers
                        // arrive on h's thread.
                        if (id == android.view.Display.DEFAULT_DISPLAY) check.run();
                    }
                };
        if (dm != null) dm.registerDisplayListener(dl, h);
        // The caller must run this to stop callbacks; until then both listeners keep c and check
        // reachable.
        return () -> {
            try {
                c.getContentResolver().unregisterContentObserver(peak);
            } catch (RuntimeException e) { /* ignored */ }
            if (dm != null) dm.unregisterDisplayListener(dl);
        };
    }
}
