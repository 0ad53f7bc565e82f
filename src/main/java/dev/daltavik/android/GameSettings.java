/*
 * Builds one game's settings page into a caller's LinearLayout: the header or wide side bar, the
 * tabs, a shader status card, and sections of setting rows, each of which opens a sheet or slider.
 * Every change handler writes its preference and then runs the `again` callback, so the page is
 * rebuilt from the stored preferences rather than patched in place. Static fields keep the chosen
 * tab, the open state of the advanced section and the recommended-or-custom pick across those
 * rebuilds. Whether `Profile.missing` returns null decides the tab set in `open`, `stepTab` and
 * `build` alike. Rows that can carry a recommendation are collected in a map while `build` runs,
 * and the decoration that tags them runs only after every row exists.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** A game's settings page: the tabs, the shader card, the setting
 *  sections and the dialogs behind their rows. */
final class GameSettings {
    /**
     * End labels for the motion clarity slider; `clarity` passes them to `StepSlider.dialog` as
     * its left and right captions.
     */
    static final String CLARITY_LEFT = "Steady";
    static final String CLARITY_RIGHT = "Clear";
    /** Id of the custom row in the resolution sheet; it stores nothing. */
    private static final int CUSTOM_ID = 1000;
    /**
     * Tab keys. The `tab` field holds one of them, and they are compared with `equals`, so a
     * changed spelling must match across `open`, `stepTab`, `build` and `split`.
     */
    static final String GAME = "game";
    static final String PERFORMANCE = "performance";
    static final String SAVES = "saves";
    static final String STORAGE = "storage";

    /** Whether the advanced section is open, kept across re-renders. */
    private static boolean advancedOpen;
    /** Whether the custom side of the recommendation card is picked. */
    private static boolean custom;
    /**
     * The title id whose stored custom pick is loaded in `custom`. `build` rereads that preference
     * only when the game differs, so flipping the segmented control on the same game survives a
     * rebuild without a fresh read.
     */
    private static String customFor;
    /** The game whose render change owes a restart note. */
    private static String renderNoteFor;
    private static String shown = "picture";
    /** The tab, kept across games. */
    private static String tab = "performance";
    /**
     * Stored values for GPU timing, in sheet order. `gpuTiming` maps radio id 2 to index 0 and id
     * 3 to index 1, and `gpuTsName` names any value other than index 0 as per submission.
     */
    static final String[] GPU_TS = {"segment", "submission"};

    /**
     * Only static members are used; the class is never instantiated.
     */
    private GameSettings() {}

    /** Open the screen for a game on the right tab: Performance for
     *  a ready one, Saves for the rest. */
    static void open(MainActivity app, Game g) {
        // A game counts as ready when `Profile.missing` gives null. `build` and `stepTab` use the
        // same test to choose between four tabs and two, so this starting tab is always one of the
        // tabs that will be shown.
        tab = Profile.missing(g.titleId, g.name) == null
                ? PERFORMANCE : SAVES;
        // The activity takes over from here. The page itself is drawn by `build`, which reads the
        // `tab` set just above.
        app.gameSettings(g);
    }

    /** The shader card or row that fits the game's pack, if any. */
    private static void shaderUpdateCard(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        // With no profile for the title there is no shader state to report, so no card is added.
        if (Profile.of(g.titleId) == null) return;
        // The game must either pass the `PickedNup` check or have its directory on disk. Otherwise
        // the pack checks below would run against files that are not there.
        if (!PickedNup.is(app, g.gameDir) && !new File(g.gameDir).exists()) return;
        // The branches below are tried in a fixed order, and the first match adds its card and
        // returns. A running on-device sample outranks everything else, because its card polls and
        // rebuilds the page once sampling stops.
        if (Ondevice.sampling(new File(g.packDir))) {
            shaderCheckCard(app, b, g, again);
            return;
        }
        // A pack that builds shaders on demand gets only the Shaders row, ahead of the needed and
        // stale checks.
        if (Pack.shadersOnDemand(new File(g.packDir), g.titleId,
                Prefs.layerEnv(app, g.titleId))) {
            shadersOnDemandRow(app, b, g, again);
            return;
        }
        // A missing or unusable library comes before the layer and update checks. `shadersNeeded`
        // returns false when a module is unfinished or the pack is unreadable, so those cases fall
        // through.
        if (shadersNeeded(new File(g.packDir), g.titleId)) {
            shadersNeededRow(app, b, g, again);
            return;
        }
        // A dump whose library is known to be stale skips this row and
        // gets the update offer below instead.
        if ((!Pack.isDump(new File(g.gameDir))
                || !Pack.shadersKnownStale(new File(g.packDir), g.titleId))
                && Pack.shaderLayerFills(new File(g.packDir), g.titleId,
                Prefs.layerEnv(app, g.titleId))) {
            shadersOnDemandRow(app, b, g, again);
            return;
        }
        // A kept verify result is shown as a polling row. It rebuilds the page once verifying
        // ends.
        if (Ondevice.verifyText(new File(g.packDir)) != null) {
            keptVerifyRow(app, b, g, again);
            return;
        }
        // Only dumps get past this point. Every other game with an older library stops at the
        // older-shaders card, which can offer only an import.
        if (!Pack.isDump(new File(g.gameDir))) {
            olderShadersRow(app, b, g, again);
            return;
        }
        // For a dump with an update available, the skipped-check row is added above the update
        // card rather than instead of it, since that branch does not return.
        if (Pack.shaderUpdateAvailable(new File(g.packDir), g.titleId,
                Prefs.layerEnv(app, g.titleId))) {
            if (Pack.isDump(new File(g.gameDir)) && Ondevice.sampleSkipHolds(new File(g.packDir))
                    && Pack.sampledKeepCandidate(new File(g.packDir),
                    g.titleId, Prefs.layerEnv(app, g.titleId)) != null) {
                shaderCheckSkippedRow(app, b, g, again);
            }
            // `optional` only changes the wording passed to `PrepareText.olderLayerText` when the
            // layer fills. It does not hide the card.
            boolean optional = Pack.shaderUpdateOptional(new File(g.packDir),
                    g.titleId, Prefs.layerEnv(app, g.titleId));
            String version = "ffef6249a256";
            // Once "Not now" is stored under this title and key, the card stops appearing on every
            // later render. `olderShadersRow` checks and writes the same literal key.
            if (Prefs.shaderUpdateDismissed(app, g.titleId, version)) return;
            LinearLayout card = Ui.add(b, Ui.card(app), 12);
            card.setPadding(Ui.dp(app, 14), Ui.dp(app, 12), Ui.dp(app, 14), Ui.dp(app, 12));
            // Decides which title and body the card shows: the layer wording when the shader layer
            // fills, else the generic update wording.
            boolean layer = Pack.shaderLayerFills(new File(g.packDir),
                    g.titleId, Prefs.layerEnv(app, g.titleId));
            card.addView(Ui.text(app, layer ? PrepareText.OLDER_LAYER_TITLE()
                            : Tx.s(R.string.game_shaders_can_be_updated),
                    14, R.color.bn_text, 700));
            Ui.add(card, Ui.small(app, layer ? PrepareText.olderLayerText(optional, true)
                    : Tx.s(R.string.game_older_shaders_update_text)), 4)
                    .setTextSize(12);
            LinearLayout row = Ui.add(card, new LinearLayout(app), 8);
            row.setOrientation(LinearLayout.VERTICAL);
            // The update button only opens a confirmation dialog. `app.updateShaders` runs only
            // from its positive button, and Cancel leaves everything as it was.
            row.addView(Ui.action(app, 0, Tx.s(R.string.game_update_shaders),
                    Ui.Kind.TONAL, v -> Ui.explain(app,
                    Tx.s(R.string.game_update_shaders_2),
                    Tx.s(R.string.game_this_makes_the_whole_shader), null)
                    .setPositiveButton(Tx.s(R.string.game_update_shaders),
                            (d, z) -> app.updateShaders(g))
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show()),
                    new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(app, 6);
            // Stores the dismissal and rebuilds, so the card vanishes at once rather than on the
            // next visit.
            row.addView(Ui.action(app, 0, Tx.s(R.string.game_not_now), Ui.Kind.QUIET, v -> {
                Prefs.dismissShaderUpdate(app, g.titleId, version);
                again.run();
            }), lp);
        }
    }

    /** The card shown while the on-device check samples: its live
     *  text, a progress bar and a skip button, refreshed every two
     *  seconds while attached. */
    private static void shaderCheckCard(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        File pack = new File(g.packDir);
        LinearLayout card = Ui.add(b, Ui.card(app), 12);
        card.setPadding(Ui.dp(app, 14), Ui.dp(app, 12), Ui.dp(app, 14), Ui.dp(app, 12));
        card.addView(Ui.text(app, Tx.s(R.string.game_check_title), 14, R.color.bn_text, 700));
        // The sample view may be null. The text and detail lines then start empty, the detail line
        // is hidden, and the bar keeps its starting state until a tick finds a view.
        Ondevice.SampleView sample = Ondevice.sampleView(pack);
        TextView line = Ui.add(card, Ui.small(app, sample == null ? "" : sample.text), 4);
        line.setTextSize(12);
        TextView detail = Ui.add(card, Ui.small(app, sample != null ? sample.detail : ""), 2);
        detail.setTextSize(12);
        // An empty detail collapses its line so it takes no space. Each tick repeats this test
        // with the fresh detail.
        detail.setVisibility(detail.getText().length() == 0 ? View.GONE : View.VISIBLE);
        ProgressBar bar = Ui.progress(app);
        // With a maximum of 1000, a sample bar value of 500 fills half the bar, and values above
        // the maximum fill it completely.
        bar.setMax(1000);
        Ui.add(card, bar, 8, new LinearLayout.LayoutParams(-1, Ui.dp(app, 8)));
        Ui.add(card, Ui.small(app, Tx.s(R.string.game_check_text)), 8).setTextSize(12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(app, 8);
        card.addView(Ui.action(app, 0, Tx.s(R.string.game_check_skip), Ui.Kind.QUIET, v -> {
            Ondevice.sampleSkip(app, pack);
            again.run();
        }), lp);
        // The signature at build time. If a later tick sees a different one, the page is rebuilt
        // instead of this card being updated, so the card never shows data from a different
        // sampling run.
        String sig = Ondevice.sampleSignature();
        // One-element array so the anonymous classes can flip it. The attach listener sets it, and
        // the tick stops as soon as it is false or the card is off the window.
        boolean[] on = {true};
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!on[0] || !card.isAttachedToWindow()) return;
                // While the signature is unchanged and sampling continues, only the texts and the
                // bar are refreshed, and the tick reschedules itself two seconds later.
                if (Ondevice.sampleSignature().equals(sig) && Ondevice.sampling(pack)) {
                    Ondevice.SampleView now = Ondevice.sampleView(pack);
                    if (now != null) {
                        line.setText(now.text);
                        detail.setText(now.detail);
                        detail.setVisibility(now.detail.isEmpty() ? View.GONE : View.VISIBLE);
                        // The bar spins while the sample is running and has reported no progress
                        // yet. Once progress arrives it switches to a fixed fill.
                        bar.setIndeterminate(now.running && now.bar == 0);
                        bar.setProgress(now.bar);
                    }
                    card.postDelayed(this, 2000);
                    return;
                }
                // Sampling stopped or the signature changed. The rebuild runs `shaderUpdateCard`
                // again, which then picks whichever card now applies.
                again.run();
            }
        };
        // Polling is tied to attachment. Each attach schedules the first tick two seconds later,
        // and a detach clears the flag and removes the pending tick, so a page that was thrown
        // away stops polling.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View w) {
                on[0] = true;
                card.postDelayed(tick, 2000);
            }

            @Override
            public void onViewDetachedFromWindow(View w) {
                on[0] = false;
                card.removeCallbacks(tick);
            }
        });
        // Sets the bar from the first sample so it is right before the first tick, two seconds
        // later.
        if (sample != null) {
            bar.setIndeterminate(sample.running && sample.bar == 0);
            bar.setProgress(sample.bar);
        }
    }

    /** A row for a skipped check; tapping it samples again. */
    private static void shaderCheckSkippedRow(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        LinearLayout card = Ui.add(b, Ui.listCard(app), 8);
        // A tap starts a new sample from the game and pack directories and then rebuilds, so the
        // card choice in `shaderUpdateCard` is made again with the new sampling state.
        card.addView(new Ui.Setting(app, "\uD83D\uDD0E", Tx.s(R.string.game_check_skipped_title), v -> {
            Ondevice.sampleAgain(app, new File(g.gameDir),
                    new File(g.packDir), g.titleId);
            again.run();
        }).value(Tx.s(R.string.game_check_skipped_text)).chevron(app).view);
    }

    /** The kept verify result on a plain row, refreshed every two
     *  seconds; once verifying ends the page rebuilds. */
    private static void keptVerifyRow(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        File pack = new File(g.packDir);
        LinearLayout card = Ui.add(b, Ui.listCard(app), 8);
        // The row has no click handler. It only shows the verify text, which the tick refreshes.
        Ui.Setting row = new Ui.Setting(app, "\uD83D\uDD0E", Tx.s(R.string.game_shaders), null).value(Ondevice.verifyText(pack));
        card.addView(row.view);
        // Whether verifying was running at the last look. A rebuild fires only on a change from
        // running to stopped; a row that was never verifying just refreshes its text every two
        // seconds while attached.
        boolean[] was = {Ondevice.verifying(pack)};
        Runnable tick = new Runnable() {
            public void run() {
                if (!card.isAttachedToWindow()) return;
                boolean v = Ondevice.verifying(pack);
                // Verifying has just ended, so the page is rebuilt and this row gives way to
                // whatever card now applies. The tick is not rescheduled.
                if (was[0] && !v) {
                    again.run();
                    return;
                }
                was[0] = v;
                row.value(Ondevice.verifyText(pack));
                card.postDelayed(this, 2000);
            }
        };
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View w) {
                card.postDelayed(tick, 2000);
            }
            public void onViewDetachedFromWindow(View w) {
                card.removeCallbacks(tick);
            }
        });
    }

    /** The Shaders row for a layer built while playing: its size or
     *  count; tapping opens the shaders sheet. */
    private static void shadersOnDemandRow(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        // The layer library lives at `<packDir>/shaders/layer`. Both the built count and the
        // storage figures are read from it.
        File dir = new File(new File(g.packDir), "shaders");
        File lib = new File(dir, "layer");
        int n = LayerPending.built(lib, "ffef6249a256");
        boolean dump = Pack.isDump(new File(g.gameDir));
        // `full` may be null. The row then shows the plural count of shaders built so far instead
        // of the storage text made from `full[0]` and `full[1]`.
        long[] full = LayerGuard.full(lib, "ffef6249a256", -1);
        LinearLayout card = Ui.add(b, Ui.listCard(app), 8);
        // The dump flag is taken now and passed on, so the sheet offers "build all" only for a
        // dump.
        Ui.Setting row = new Ui.Setting(app, "\uD83D\uDD28", Tx.s(R.string.game_shaders), v -> shadersDialog(app, g, dump, again)).chevron(app);
        row.value(full != null ? LayerStatus.storageText(full[0], full[1], false, dump)
                : Tx.n(R.plurals.game_n_built_while_you_play, Math.min(n, Integer.MAX_VALUE), n));
        card.addView(row.view);
    }

    /** The shaders sheet: the while-playing switch, building all (for
     *  a dump) and importing a library. */
    private static void shadersDialog(MainActivity app, Game g, boolean dump,
            Runnable again) {
        // `on` is read when the sheet opens. The first item shows the matching wording, and
        // picking it writes `!on`, which inverts the stored value as it stood then.
        boolean on = Prefs.layerBuild(app, g.titleId);
        var lp = Profile.of(g.titleId);
        List<String> items = new ArrayList<>();
        items.add(on ? Tx.s(R.string.game_shaders_while_playing_on_turn)
                     : Tx.s(R.string.game_shaders_while_playing_off_turn));
        // The "build all" item exists only for a dump, and that shifts the indexes. A dump lists
        // toggle, build all, import; any other game lists toggle, import. The handler therefore
        // tests `dump && i == 1` before falling back to import.
        if (dump) items.add(PrepareText.buildAllLabel(
                ShaderLibs.minutes(lp != null ? lp.shaderTotal : 0)));
        items.add(Tx.s(R.string.game_import_a_library));
        new PadFocus.Builder(app).setTitle(Tx.s(R.string.game_shaders))
                .setMessage(on ? Tx.s(R.string.game_shaders_the_game_lacks_are)
                : Tx.s(R.string.game_off_a_game_without_a))
                .setItems(items.toArray(new String[0]), (d, i) -> {
                    if (i == 0) {
                        // Writes the flipped switch and rebuilds, so the Shaders row and the card
                        // choice reflect the new setting.
                        Prefs.layerBuild(app, g.titleId, !on);
                        again.run();
                    } else if (dump && i == 1) {
                        app.prepareShaders(g);
                    } else {
                        PackUi.importLibraryPick(app, g, again);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
    }

    /** The card for a library of an older version, until dismissed. */
    private static void olderShadersRow(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        File pack = new File(g.packDir);
        // Shown only when the pack reports a library problem and still holds a playable or legacy
        // library. A pack with no usable library at all is handled by `shadersNeeded` instead.
        if (Pack.libraryProblem(pack, g.titleId) == null) return;
        if (Pack.playableLibrary(pack, g.titleId) == null
                && Pack.legacyLibrary(pack, g.titleId) == null) return;
        String version = "ffef6249a256";
        // Shares the dismissal key with the update card in `shaderUpdateCard`, so dismissing
        // either one hides both.
        if (Prefs.shaderUpdateDismissed(app, g.titleId, version)) return;
        LinearLayout card = Ui.add(b, Ui.card(app), 12);
        card.setPadding(Ui.dp(app, 14), Ui.dp(app, 12), Ui.dp(app, 14), Ui.dp(app, 12));
        boolean layer = Pack.shaderLayerFills(pack, g.titleId,
                Prefs.layerEnv(app, g.titleId));
        card.addView(Ui.text(app, layer ? PrepareText.OLDER_LAYER_TITLE()
                        : Tx.s(R.string.game_shaders_of_an_older_version),
                14, R.color.bn_text, 700));
        // The second argument is false here and true in the update card, so the same helper words
        // the two cards differently.
        Ui.add(card, Ui.small(app, layer ? PrepareText.olderLayerText(
                        Pack.shaderUpdateOptional(pack, g.titleId,
                        Prefs.layerEnv(app, g.titleId)), false)
                : PrepareText.OLDER_NO_DUMP()), 4).setTextSize(12);
        LinearLayout row = Ui.add(card, Ui.row(app), 8);
        row.addView(Ui.action(app, 0, Tx.s(R.string.game_import_a_library),
                Ui.Kind.TONAL, v -> PackUi.importLibraryPick(app, g, again)),
                Ui.weight());
        // Both buttons share the width by weight, and only the second one gets a start margin to
        // set it apart from the first.
        LinearLayout.LayoutParams lp = Ui.weight();
        lp.setMarginStart(Ui.dp(app, 8));
        row.addView(Ui.action(app, 0, Tx.s(R.string.game_not_now),
                Ui.Kind.QUIET,
                v -> { Prefs.dismissShaderUpdate(app, g.titleId, version); again.run(); }), lp);
    }

    /** Whether the pack lacks a usable library and no module is left
     *  unfinished; an unreadable pack counts as not needing one. */
    private static boolean shadersNeeded(File pack, String titleId) {
        try {
            // A pack with an unfinished module does not count as needing shaders, and neither does
            // an unreadable pack. Both return false, so `shaderUpdateCard` moves on to its later
            // checks.
            if (Pack.read(pack).unfinishedModule() != null) return false;
        } catch (IOException e) {
            return false;
        }
        // No library problem means nothing is needed.
        if (Pack.libraryProblem(pack, titleId) == null) return false;
        // Needed when the pack names its own library, or when it has neither a playable nor a
        // legacy library. A pack with only a playable or legacy library and no own library returns
        // false here and reaches the older-shaders row later.
        return Pack.libraryOf(pack) != null
                || (Pack.playableLibrary(pack, titleId) == null
                    && Pack.legacyLibrary(pack, titleId) == null);
    }

    /** The "shaders needed" card: its text, the layer switch when that
     *  is what is off, and the prepare and import actions. */
    private static void shadersNeededRow(MainActivity app, LinearLayout b,
            Game g, Runnable again) {
        File pack = new File(g.packDir);
        boolean dump = Pack.isDump(new File(g.gameDir));
        // The reason shaders are not made while playing, if any. It changes the text, and it
        // decides whether the switch appears on the card.
        ShaderState.Off off = layerOff(app, pack, g.titleId);
        LinearLayout card = Ui.add(b, Ui.card(app), 12);
        card.setPadding(Ui.dp(app, 14), Ui.dp(app, 12), Ui.dp(app, 14), Ui.dp(app, 12));
        card.addView(Ui.text(app, Tx.s(R.string.game_shaders_needed), 14, R.color.bn_text, 700));
        Ui.add(card, Ui.small(app, neededText(pack, g.titleId, off, dump)), 4).setTextSize(12);
        // The switch appears only when the reason is the switch itself being off and the pack has
        // no library of its own, because turning the switch on is then the way out.
        if (off == ShaderState.Off.SWITCH && Pack.libraryOf(pack) == null) Ui.add(card, Ui.listCard(app), 8).addView(layerSwitch(app, g, again).view);
        LinearLayout row = Ui.add(card, Ui.row(app), 8);
        // Preparing shaders needs the game's own files, so only a dump gets this button.
        if (dump) {
            row.addView(Ui.action(app, 0, Tx.s(R.string.common_prepare_shaders),
                            Ui.Kind.TONAL, v -> app.prepareShaders(g)),
                    Ui.weight());
        }
        LinearLayout.LayoutParams lp = Ui.weight();
        // The start margin is added only when the prepare button is already in the row. Import is
        // quiet beside prepare and tonal when it stands alone.
        if (row.getChildCount() > 0) lp.setMarginStart(Ui.dp(app, 8));
        row.addView(Ui.action(app, 0, Tx.s(R.string.game_import_a_library),
                        dump ? Ui.Kind.QUIET : Ui.Kind.TONAL, v -> PackUi.importLibraryPick(app, g, again)),
                lp);
    }

    /** The switch for building shaders while playing. */
    private static Ui.Setting layerSwitch(MainActivity app, Game g, Runnable again) {
        // Used both on the shaders-needed card and in the Advanced section. A toggle writes the
        // preference and rebuilds, since the shader card depends on it.
        return new Ui.Setting(app, "\uD83D\uDD28", Tx.s(R.string.game_shaders_while_playing), null)
                .toggle(app, Prefs.layerBuild(app, g.titleId), (x, on) -> {
                    Prefs.layerBuild(app, g.titleId, on);
                    again.run();
                })
                .says(Tx.s(R.string.game_shaders_the_game_lacks_are_2), Tx.s(R.string.game_off_a_game_without_a_2));
    }

    /** Why shaders are not made while playing, if they are not. */
    static ShaderState.Off layerOff(Context ctx, File pack, String titleId) {
        // Combines the stored switch, the game's extra environment, and whether the layer can be
        // written in the title's temp location. `ShaderState` decides the reason from these.
        return ShaderState.layerOff(titleId, Prefs.layerBuild(ctx, titleId),
                Prefs.gameEnv(ctx, titleId), ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(titleId)));
    }

    /** The text of the "shaders needed" card. */
    static String neededText(File pack, String titleId, ShaderState.Off off, boolean dump) {
        var p = Profile.of(titleId);
        // With no profile the shader total is 0, and that 0 also feeds the minutes text.
        int total = p == null ? 0 : p.shaderTotal;
        return ShaderState.neededText(off, Pack.libraryOf(pack) != null,
                dump, Pack.deltaShaders(pack, titleId), total, ShaderLibs.minutesText(total));
    }

    /** Move the tab by a pad step; returns whether it moved. */
    static boolean stepTab(Game g, int step) {
        // The same two tab lists as in `build`, so a pad step can only land on a tab the page will
        // show.
        String[] tabs = Profile.missing(g.titleId, g.name) == null
                ? new String[] { PERFORMANCE, GAME, SAVES, STORAGE }
                : new String[] { SAVES, STORAGE };
        // A tab missing from the list, such as Performance on a game that is not ready, counts as
        // index 0.
        int at = Math.max(0, Arrays.asList(tabs).indexOf(tab));
        int next = PadPanel.tab(at, step, tabs.length);
        // Only the field changes here. The new tab appears on the next build, and false tells the
        // caller the step was at an end.
        if (next == at) return false;
        tab = tabs[next];
        return true;
    }

    /** Build the page for the current tab; wide windows get a side bar. */
    static void build(MainActivity app, LinearLayout b, Game g, Runnable again,
            Runnable backToLibrary) {
        String titleId = g.titleId;
        // Reloads the custom pick only when the page moves to another game, so the in-memory value
        // wins across rebuilds of the same game.
        if (!titleId.equals(customFor)) {
            customFor = titleId;
            custom = Prefs.customPicked(app, titleId);
        }
        // At 600 dp or wider, the tabs become a side bar and the cards go into a separate pane.
        boolean wide = app.getResources().getConfiguration()
                .screenWidthDp >= 600;
        // A non-null message means the game is not ready. Only Saves and Storage are offered, and
        // the message itself is printed at the top of the cards.
        String missing = Profile.missing(titleId, g.name);
        String[] tabs = missing == null
                ? new String[] { PERFORMANCE, GAME, SAVES, STORAGE }
                : new String[] { SAVES, STORAGE };
        String[] names = missing == null
                ? new String[] { Tx.s(R.string.game_performance), Tx.s(R.string.game_game), Tx.s(R.string.game_saves), Tx.s(R.string.game_storage) }
                : new String[] { Tx.s(R.string.game_saves), Tx.s(R.string.game_storage) };
        // A stored tab that is not offered falls back to the first, and the fallback is written
        // back. Example: tab "performance" on a game that is not ready gives indexOf -1, max 0, so
        // tab becomes "saves".
        int pick = Math.max(0, Arrays.asList(tabs).indexOf(tab));
        tab = tabs[pick];
        LinearLayout cards;
        // In a wide window `split` draws the header and side bar and returns the pane that
        // receives the cards. In a narrow one the cards go straight into `b` under the header and
        // the tab strip.
        if (wide) {
            cards = split(app, b, g, missing == null,
                    tabs, names, pick, backToLibrary);
        } else {
            cards = b;
            topBar(app, b, g, missing == null, backToLibrary);
            // A tab tap stores the tab and asks the activity to redraw. Nothing on the page
            // changes until that redraw runs `build` again.
            Ui.add(b, Ui.tabs(app, names, pick, i -> {
                tab = tabs[i];
                app.gameSettingsTop();
            }), 4);
        }
        if (missing != null) Ui.add(cards, Ui.small(app, missing), 12);
        // Played time in milliseconds. The row appears only once something has been played.
        long played = Prefs.playedMs(app, titleId);
        if (played > 0) {
            // Hours and minutes, or seconds under a minute.
            long s = played / 60000;
            // Formats with the first locale of the current configuration in the short width, so
            // the units follow the phone's language.
            MeasureFormat mf = MeasureFormat.getInstance(
                    app.getResources().getConfiguration().getLocales().get(0),
                    MeasureFormat.FormatWidth.SHORT);
            String t = s >= 60
                    ? mf.formatMeasures(
                            new Measure(s / 60, MeasureUnit.HOUR),
                            new Measure(s % 60, MeasureUnit.MINUTE))
                    : mf.formatMeasures(s > 0
                            ? new Measure(s, MeasureUnit.MINUTE)
                            : new Measure(played / 1000, MeasureUnit.SECOND));
            LinearLayout psec = Ui.add(cards, Ui.listCard(app), 12);
            var ps = new Ui.Setting(app, "\uD83D\uDD52", Tx.s(R.string.game_played), null).value(t);
            // The played row is information only and cannot be tapped.
            ps.view.setClickable(false);
            psec.addView(ps.view);
        }
        // The edition toggle appears only for games that offer it. Its value text tells which game
        // Play will start.
        if (Edition.offered(g)) {
            LinearLayout isec = Ui.add(cards, Ui.listCard(app), 12);
            boolean edition2 = Edition.on(app, titleId);
            isec.addView(new Ui.Setting(app, "\uD83C\uDFAE", Tx.s(R.string.game_switch_2_edition), null)
                    .value(edition2 ? Tx.s(R.string.game_play_starts_the_switch_2)
                            : Tx.s(R.string.game_play_starts_the_switch_game))
                    .toggle(app, edition2, (x, on) -> {
                        Edition.set(app, titleId, on);
                        again.run();
                    }).view);
        }
        // The shader card is added before the tab split, so it shows on every tab, including Saves
        // and Storage.
        shaderUpdateCard(app, cards, g, again);

        // Saves and Storage are drawn by the activity, and the boolean picks which one. Everything
        // below applies only to Performance and Game.
        if (!tab.equals(PERFORMANCE) && !tab.equals(GAME)) {
            app.gameTab(cards, g, tab.equals(SAVES));
            return;
        }
        boolean perf = tab.equals(PERFORMANCE);
        // The GPU and driver chip appears only on Performance.
        if (perf) Ui.add(cards, Ui.statusChip(app, chipText(app, titleId)), 12, Ui.wrap());
        Ui.add(cards, Ui.small(app, Tx.s(R.string.game_for_this_game_only_default)), 6)
                .setPadding(Ui.dp(app, 4), 0, Ui.dp(app, 4), 0);

        // Rows that can carry a recommendation, by setting key.
        Map<String, Ui.Setting> rows = new HashMap<>();
        // The decoration is held in a one-element array. Toggle handlers created before it exists
        // can then call whatever is stored there when they fire. It starts as a no-op, and it
        // stays one when there is no recommendation line.
        Runnable[] decorate = {() -> {}};
        // A null line means no recommendation card. The decoration stays a no-op, and the reset
        // button is added at the bottom instead.
        String rec = Recommend.line(Prefs.recStates(app, titleId),
                (setting, value) -> Prefs.recCardName(app, titleId, setting, value));
        if (rec != null) {
            // On the Game tab the card is built off screen, so the
            // decoration still has its views to update.
            LinearLayout recAt = Ui.add(perf ? cards : new LinearLayout(app), Ui.card(app), 12);
            recAt.setPadding(Ui.dp(app, 14), Ui.dp(app, 12), Ui.dp(app, 14), Ui.dp(app, 12));
            recAt.addView(Ui.text(app, Tx.s(R.string.game_recommended_for_this_phone), 15, R.color.bn_text, 700));
            // Kept in an array so the control's own listener, and the dialog it opens, can
            // reselect the custom side.
            Ui.Segmented[] seg = new Ui.Segmented[1];
            seg[0] = Ui.add(recAt, new Ui.Segmented(app,
                    new String[] { Tx.s(R.string.game_recommended), Tx.s(R.string.game_custom) },
                    0, choice -> {
                        // Picking Custom only stores the flag and redecorates. No setting changes.
                        if (choice == 1) {
                            custom = true;
                            Prefs.customPicked(app, titleId, true);
                            decorate[0].run();
                            return;
                        }
                        // With nothing changed from the recommendation, going back to Recommended
                        // needs no confirmation, so it also just stores the flag.
                        if (Recommend.changedCount(Prefs.recStates(app, titleId)) == 0) {
                            custom = false;
                            Prefs.customPicked(app, titleId, false);
                            decorate[0].run();
                            return;
                        }
                        // Otherwise the user confirms. Yes resets the game to the recommended
                        // values and rebuilds. Cancel, or dismissing the dialog, reselects Custom,
                        // since the settings still differ.
                        new PadFocus.Builder(app)
                                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_use_recommended), g.name))
                                .setMessage(Tx.s(R.string.game_the_settings_you_changed_for))
                                .setPositiveButton(Tx.s(R.string.game_use_recommended), (d, w) -> {
                                    Prefs.backToRecommended(app, titleId);
                                    custom = false;
                                    again.run();
                                })
                                .setNegativeButton(Tx.s(R.string.common_cancel),
                                        (d, w) -> seg[0].select(1))
                                .setOnCancelListener(d -> seg[0].select(1))
                                .show();
                    }), 10);
            TextView info = Ui.add(recAt, Ui.body(app, rec), 8);
            info.setTextSize(14);
            TextView carry = Ui.add(recAt, Ui.small(app, ""), 2);
            // Tags every tracked row that has a recommendation state, then updates the card's
            // pick, line and carry text. Rows that were not tracked are skipped.
            decorate[0] = () -> {
                List<Recommend.State> states = Prefs.recStates(app, titleId);
                for (Recommend.State s : states) {
                    Ui.Setting r = rows.get(s.setting);
                    if (r != null) decorate(app, titleId, r, s);
                }
                int changed = Recommend.changedCount(states);
                String line = Recommend.line(states, (setting, value) -> Prefs.recCardName(app, titleId, setting, value));
                String changedLine = Recommend.changedLine(changed);
                // A changed setting makes the choice custom.
                if (changed > 0 && !custom) { custom = true; Prefs.customPicked(app, titleId, true); }
                // `showsCustom` decides the pick from the flag and the changed count. The line
                // above has already forced the flag on when anything changed.
                seg[0].select(Recommend.showsCustom(custom, changed) ? 1 : 0);
                // A null line keeps the text the card was built with.
                if (line != null) info.setText(line);
                // Example: with 2 changed settings the carry text is the changed line plus the
                // note that Recommended puts them back. With none changed it shows the own-values
                // note if Custom is picked, else nothing.
                carry.setText(changedLine != null
                        ? changedLine + " " + Tx.s(R.string.game_recommended_puts_them_back)
                        : (custom ? Tx.s(R.string.game_your_own_values_stay_change) : ""));
                // Empty carry text collapses so the card does not leave a blank line.
                carry.setVisibility(carry.length() == 0 ? View.GONE : View.VISIBLE);
            };
        }

        // The section keys are compared only in `column`, where "advanced" alone gets the folding
        // header. The other keys are never compared in the code shown.
        Section sPic = new Section(app, "picture", "\uD83D\uDDBC\uFE0F", Tx.s(R.string.game_picture));
        Section sSpeed = new Section(app, "speed", "\u23F1\uFE0F", Tx.s(R.string.game_speed));
        Section sOpt = new Section(app, "options", "\uD83C\uDF3F", Tx.s(R.string.game_game_options));
        Section sInp = new Section(app, "controls", "\uD83D\uDD79\uFE0F", Tx.s(R.string.common_controls));
        Section sAdv = new Section(app, "advanced", "\uD83E\uDDEA", Tx.s(R.string.settings_advanced));
        sPic.info = Tx.s(R.string.game_the_in_game_panel_changes_2);
        sSpeed.info = Tx.s(R.string.game_the_in_game_panel_changes);
        var lp = Profile.of(titleId);
        // The note that options apply at the next start appears only when no option is live, or
        // when there is no profile.
        if (lp == null || lp.options.stream().noneMatch(o -> o.live))
            sOpt.info = Tx.s(R.string.game_these_apply_at_the_next);
        sAdv.info = Tx.s(R.string.game_for_testing_and_troubleshooting);

        // Picture: a resolution preset where the profile has them, else
        // the window and 3D scene rows.
        List<ResPresets.Preset> lpr = ResPresets.presets(lp);
        // Under the simple resolution, the sheet drops the advanced row, and the advanced window
        // and scene rows are never added here.
        boolean simple = Prefs.simpleRes(app, titleId);
        if (!lpr.isEmpty()) {
            String sel = Prefs.resolutionChoice(app, titleId);
            // Tracked under "res_preset" so the recommendation can tag it. `prepared` moves any
            // "needs prepare again" tail from the value into the row's status.
            sPic.add(track(rows, "res_preset", prepared(new Ui.Setting(app, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.common_resolution), v -> presets(app, g, again)),
                    presetValue(app, g, lpr, sel, simple))
                    .note("Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts.").chevron(app)));
            // The window and 3D scene sub-rows appear only when the stored choice is "advanced"
            // and the game is not on the simple resolution.
            if ("advanced".equals(sel) && !simple) {
                if (lp.hasResolution()) sPic.add(new Ui.Setting(app, "\uD83E\uDE9F", Tx.s(R.string.game_window), v -> resolution(app, g, again)).value(windowLabel(app, titleId)).chevron(app).sub());
                if (!SceneRes.presets(lp).isEmpty()) sPic.add(prepared(new Ui.Setting(app, "\uD83C\uDFAC", Tx.s(R.string.game_3d_scene), v -> scene(app, g, again)), sceneValue(app, g, SceneRes.presets(lp)))
                        .chevron(app).sub());
            }
        } else {
            // Without presets, the window row and the scene row stand on their own, each only if
            // the profile provides it.
            if (lp != null && lp.hasResolution())
                sPic.add(new Ui.Setting(app, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.common_resolution), v -> resolution(app, g, again))
                        .value(windowLabel(app, titleId)).chevron(app));
            if (!SceneRes.presets(lp).isEmpty())
                sPic.add(prepared(new Ui.Setting(app, "\uD83C\uDFAC", Tx.s(R.string.game_3d_scene), v -> scene(app, g, again)),
                        sceneValue(app, g, SceneRes.presets(lp))).chevron(app));
        }
        if (lp != null && lp.renderCfg())
            renderRows(app, g, lp, sPic, again);
        // A DLSS game gets the game upscaler with its clarity, sharpness and screen scaling rows.
        // Every other game gets the plain upscaler row and, for mode index 2 only, the FSR
        // sharpness row.
        if (Prefs.dlssGame(titleId)) {
            // `dm` indexes the DLSS mode names, and `DlssTune` decides from it which sub-rows
            // apply.
            int dm = GameUpscaler.dlssMode(app, titleId);
            sPic.add(track(rows, "upscaler", new Ui.Setting(app, "\uD83D\uDD0D", Tx.s(R.string.common_game_upscaler), v -> dlssMode(app, g, again))
                    .value(shortName(Tx.arr(R.array.arr_dlss_modes)[dm])).chevron(app)));
            if (DlssTune.showsClarity(dm)) {
                sPic.add(new Ui.Setting(app, "\uD83C\uDF00", Tx.s(R.string.game_motion_clarity), v -> clarity(app, g, again))
                        .value(dflt(GameUpscaler.ownClarity(app, titleId),
                                DlssTune.clarityName(GameUpscaler.clarity(app, titleId)))).chevron(app).sub());
            }
            if (DlssTune.showsSharp(dm)) {
                sPic.add(new Ui.Setting(app, "\u2728", DlssTune.sharpTitle(dm), v -> dlssSharp(app, g, again))
                        .value(dflt(GameUpscaler.ownDlssSharp(app, titleId),
                                DlssTune.sharpName(GameUpscaler.dlssSharp(app, titleId)))).chevron(app).sub());
            }
            int sc = GameUpscaler.screen(app, titleId);
            sPic.add(new Ui.Setting(app, "\uD83D\uDCD0", Tx.s(R.string.common_screen_scaling), v -> screenScale(app, g, again))
                    .value(shortName(Tx.arr(R.array.arr_screen_scale)[sc])).chevron(app));
            if (DlssTune.showsScreenSharp(sc)) {
                sPic.add(new Ui.Setting(app, "\u2728", Tx.s(R.string.common_screen_sharpness), v -> screenSharp(app, g, again))
                        .value(dflt(GameUpscaler.ownSharp(app, titleId),
                                GameUpscaler.sharpName(app, titleId))).chevron(app).sub());
            }
        } else {
            sPic.add(track(rows, "upscaler", new Ui.Setting(app, "\uD83D\uDD0D", Tx.s(R.string.common_upscaler), v -> upscaler(app, g, again))
                    .value(shortName(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(app, titleId)])).chevron(app)));
            if (GameUpscaler.mode(app, titleId) == GameUpscaler.MODE_FSR)
                sPic.add(new Ui.Setting(app, "\u2728", Tx.s(R.string.common_fsr_sharpness), v -> sharpness(app, g, again))
                        .value(dflt(GameUpscaler.ownSharp(app, titleId),
                                GameUpscaler.sharpName(app, titleId))).chevron(app).sub());
        }
        // Display index 1 is stretch and 0 is not, matching the sheet in `display`.
        sPic.add(new Ui.Setting(app, "\uD83D\uDCFA", Tx.s(R.string.common_display), v -> display(app, g, again))
                .value(Tx.arr(R.array.arr_display)[Prefs.stretch(app, titleId) ? 1 : 0]).chevron(app));
        // The aspect row appears only when the profile yields at least one ratio in `aspects`.
        if (!aspects(lp).isEmpty())
            sPic.add(new Ui.Setting(app, "\uD83D\uDD33", Tx.s(R.string.game_aspect_ratio), v -> aspect(app, g, again))
                    .value(aspectLabel(app, titleId)).chevron(app));
        sPic.add(new Ui.Setting(app, "\uD83E\uDDF6", Tx.s(R.string.game_texture_detail), v -> texDetail(app, g, again))
                .value(dflt(Prefs.ownTexDetail(app, titleId), Prefs.texDetailNames()[Prefs.texDetail(app, titleId)]))
                .note(Tx.s(R.string.game_texture_detail_note)).chevron(app));

        // Speed: the frame rate cap leads.
        Ui.Setting capRow = sSpeed.add(track(rows, "fps_cap", new Ui.Setting(app, "\u23F1\uFE0F", Tx.s(R.string.common_frame_rate_cap), v -> cap(app, g, again))
                .value(capLabel(app, titleId)).chevron(app)));
        // `&&` binds before `||`, so this reads (limited and present-only) or own rate caps.
        if (Prefs.limited(titleId) && Prefs.presentOnly(titleId)
                || Prefs.ownRateCaps(app, titleId)) {
            // The experimental badge is left off when the cap has a recommendation.
            if (Prefs.rec(app, titleId, "fps_cap") == null) {
                capRow.badge(Tx.s(R.string.game_experimental));
            }
            // The Speed section's note was set earlier, so appending never starts from null.
            sSpeed.info += " " + Prefs.PRESENT_ONLY_NOTE();
        }
        // Untracked toggles such as this one write their preference and do nothing else, because
        // no recommendation row depends on them. Tracked toggles also call the decoration.
        if (Prefs.hasFpsLocker(titleId))
            sSpeed.add(new Ui.Setting(app, "\u23F1\uFE0F", Tx.s(R.string.game_fps_locker), null)
                    .toggle(app, Prefs.fpsLocker(app, titleId), (x, on) -> Prefs.fpsLocker(app, titleId, on)));
        if (Prefs.steps(titleId))
            sSpeed.add(track(rows, "hold60", new Ui.Setting(app, "\uD83C\uDFAF", Tx.s(R.string.game_hold_60_fps), null)
                    .toggle(app, Prefs.hold60(app, titleId),
                            (x, on) -> { Prefs.hold60(app, titleId, on); decorate[0].run(); })
                    .says(Tx.s(R.string.game_never_drops_to_30_less), Tx.s(R.string.game_drops_to_30_when_60))));
        if (Prefs.fullSpeed(titleId))
            sSpeed.add(new Ui.Setting(app, "\uD83C\uDFC3", Tx.s(R.string.game_full_game_speed), null)
                    .toggle(app, Prefs.decouple(app, titleId), (x, on) -> Prefs.decouple(app, titleId, on))
                    .says(Tx.s(R.string.game_normal_speed_when_the_frame),
                            Tx.s(R.string.game_slows_down_with_the_frame)));
        // Under the simple resolution the row hides unless recommended.
        if (Prefs.drsGame(titleId) && (!simple || Prefs.rec(app, titleId, "drs") != null))
            sSpeed.add(track(rows, "drs", new Ui.Setting(app, "\uD83D\uDCCF", Tx.s(R.string.common_dynamic_resolution), v -> drs(app, g, again))
                    .value(drsValue(Prefs.drs(app, titleId))).chevron(app)));
        // Tracked under "keep_gpu_up". A toggle writes and redecorates so the recommendation card
        // updates without a rebuild.
        sSpeed.add(track(rows, "keep_gpu_up", new Ui.Setting(app, "\uD83C\uDF21\uFE0F", Tx.s(R.string.game_keep_gpu_clock_up), null)
                .toggle(app, Prefs.keepGpuUp(app, titleId),
                        (x, on) -> { Prefs.keepGpuUp(app, titleId, on); decorate[0].run(); })
                .says(Tx.s(R.string.game_keep_gpu_clock_up_on), Tx.s(R.string.game_keep_gpu_clock_up_off))));
        sSpeed.add(track(rows, "predict_pipelines", new Ui.Setting(app, "\uD83D\uDD2E", Tx.s(R.string.game_predict_pipelines), null)
                .toggle(app, Prefs.predictPipelines(app, titleId),
                        (x, on) -> { Prefs.predictPipelines(app, titleId, on); decorate[0].run(); })
                .says(Tx.s(R.string.game_predict_pipelines_on), Tx.s(R.string.game_predict_pipelines_off))));
        // The driver row shows the game's driver, or the system word when the game has none
        // selected.
        sSpeed.add(track(rows, "driver", new Ui.Setting(app, "\uD83C\uDFAE", Tx.s(R.string.common_gpu_driver), v -> driver(app, g, again))
                .value(driverShort(app, titleId)).chevron(app)));

        // Game options.
        if (lp != null && lp.vegetationDetail) {
            // The vegetation switch is tracked so the recommendation can tag it, and toggling it
            // redecorates the card.
            Ui.Setting veg = new Ui.Setting(app, "\uD83C\uDF3F", Tx.s(R.string.game_full_vegetation), null)
                    .toggle(app, Prefs.fullVegetation(app, titleId),
                            (x, on) -> { Prefs.fullVegetation(app, titleId, on); decorate[0].run(); });
            veg.says(Tx.s(R.string.game_all_grass_and_foliage), Tx.s(R.string.game_less_grass_and_foliage_less));
            sOpt.add(track(rows, "vegetation", veg));
        }
        if (Prefs.skipLayersGame(titleId)) {
            Ui.Setting skip = new Ui.Setting(app, "\uD83D\uDE80", Tx.s(R.string.game_hidden_layers_off), null)
                    .toggle(app, Prefs.skipLayers(app, titleId),
                            (x, on) -> { Prefs.skipLayers(app, titleId, on); decorate[0].run(); });
            // As with the cap row, the experimental badge is skipped when there is a
            // recommendation for it.
            if (Prefs.rec(app, titleId, "skip_layers") == null) {
                skip.badge(Tx.s(R.string.game_experimental));
            }
            skip.says(Tx.s(R.string.game_skips_layers_drawn_over_later), Tx.s(R.string.game_draws_every_layer));
            sOpt.add(track(rows, "skip_layers", skip));
        }
        if (lp != null && !lp.options.isEmpty()) {
            // The pack directory may be null. The option support check receives that null as it
            // is.
            File pack = g.packDir != null ? new File(g.packDir) : null;
            // Rows kept by environment name in insertion order, so the refresh can find each
            // option's row.
            Map<String, Ui.Setting> optionRows = new LinkedHashMap<>();
            // Set while the rows are refreshed, so their toggles do not
            // write back.
            boolean[] refreshing = new boolean[1];
            // Recomputes every option row from the stored values. An option implied by another one
            // is shown checked, disabled and faded. Support is checked against the pack, and the
            // "needs prepare again" status takes priority over the implied-by status.
            Runnable refresh = () -> {
                refreshing[0] = true;
                try {
                    for (Profile.Option o : lp.options) {
                        Ui.Setting row = optionRows.get(o.env);
                        if (row == null) continue;
                        Profile.Option by = Profile.findImpliedBy(lp.options, o,
                                env -> Prefs.gameOption(app, titleId, env));
                        boolean supported = o.isSupported(pack);
                        row.value(o.description);
                        row.status(!supported ? Tx.s(R.string.game_needs_prepare_again_patches_the)
                                : by != null ? Tx.s(R.string.game_turned_on_by, by.label) : null);
                        if (by != null) {
                            // Turned on by another option: shown on and locked.
                            row.toggle.setChecked(true);
                            row.toggle.setEnabled(false);
                            row.view.setAlpha(0.6F);
                            continue;
                        }
                        // Not implied, so the row follows its own stored value and is enabled and
                        // fully opaque again, undoing an earlier lock.
                        row.toggle.setChecked(Prefs.gameOption(app, titleId, o.env));
                        row.toggle.setEnabled(true);
                        row.view.setAlpha(1.0F);
                    }
                } finally {
                    refreshing[0] = false;
                }
            };
            // One row per profile option. A toggle is ignored while a refresh is setting checks.
            // Otherwise it writes its value, refreshes every option because one option can imply
            // others, and then redecorates.
            for (Profile.Option o : lp.options) {
                Ui.Setting row = new Ui.Setting(app, optionIcon(o.env), o.label, null)
                        .toggle(app, Prefs.gameOption(app, titleId, o.env), (x, on) -> {
                            if (refreshing[0]) return;
                            Prefs.gameOption(app, titleId, o.env, on);
                            refresh.run();
                            decorate[0].run();
                        });
                optionRows.put(o.env, row);
                sOpt.add(track(rows, "option." + o.env, row));
            }
            // The first refresh applies the implied locks and statuses before the page is shown.
            refresh.run();
        }
        // Cheat and mod rows go through the section's add, so their titles are collected like any
        // other row.
        CheatsUi.rows(app, g, sOpt::add, again);
        ModsUi.row(app, g, sOpt::add, again);
        if (LinkPlay.has(titleId)) {
            sOpt.add(new Ui.Setting(app, "\uD83D\uDD17", Tx.s(R.string.game_link_play), v -> LinkPlay.dialog(app, g, again))
                    .value(LinkPlay.label(app, titleId)).chevron(app));
        }
        sOpt.add(Covers.row(app, g, again));
        // The console mode row appears only when there is no profile or the profile gives no
        // modes. A profile with modes handles them through the window sheet instead.
        if (lp == null || lp.modes() == null)
            sOpt.add(new Ui.Setting(app, "\uD83D\uDCFA", Tx.s(R.string.game_console_mode), v -> consoleMode(app, g, again))
                    .value(Profile.modeName(modeIndex(app, lp, titleId))).chevron(app));
        sOpt.add(new Ui.Setting(app, "\uD83C\uDF10", Tx.s(R.string.game_game_language), v -> language(app, g, again))
                .value(GameLanguage.label(Prefs.gameLang(app, titleId), phoneTag())).chevron(app));
        sOpt.add(new Ui.Setting(app, "\uD83D\uDD0A", Tx.s(R.string.common_volume), v -> volume(app, g, again))
                .value(ownLabel(Prefs.ownVolume(app, titleId), AppVolume.label(Prefs.volume(app, titleId)))).chevron(app));
        if (lp != null && lp.timeOfDay) {
            sOpt.add(new Ui.Setting(app, "\uD83D\uDD52", Tx.s(R.string.common_time_of_day), v -> TimeOfDay.dialog(app, again))
                    .value(TimeOfDay.label(app)).chevron(app));
        }

        // Controls: each row follows the app setting unless the game
        // has its own.
        sInp.add(new Ui.Setting(app, "\uD83D\uDCF3", Tx.s(R.string.common_rumble), v -> ownChoice(app, g, Tx.s(R.string.common_rumble),
                new String[] { Tx.s(R.string.game_on), Tx.s(R.string.game_off) },
                Prefs.ownRumble(app, titleId) ? (Prefs.rumble(app, titleId) ? 0 : 1) : -1,
                Prefs.rumble(app) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off),
                i -> Prefs.rumbleOwn(app, titleId, i < 0 ? null : i == 0), again))
                .value(ownLabel(Prefs.ownRumble(app, titleId),
                        Prefs.rumble(app, titleId) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off))).chevron(app));
        sInp.add(new Ui.Setting(app, "\uD83C\uDFAE", Tx.s(R.string.common_on_screen_controls), v -> ownChoice(app, g, Tx.s(R.string.common_on_screen_controls),
                Tx.arr(R.array.arr_touch_mode),
                TouchControls.ownMode(app, titleId) ? TouchControls.mode(app, titleId) : -1,
                Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(app)],
                i -> TouchControls.mode(app, titleId, i < 0 ? null : i), again))
                .value(ownLabel(TouchControls.ownMode(app, titleId),
                        Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(app, titleId)])).chevron(app));
        // Rotation index 1 means automatic. So `i == 1` stores true, any other pick stores false,
        // and -1 clears the game's own value.
        sInp.add(new Ui.Setting(app, "\uD83D\uDD04", Tx.s(R.string.common_screen_rotation), v -> ownChoice(app, g,
                Tx.s(R.string.common_screen_rotation), Tx.arr(R.array.arr_rotation),
                Prefs.ownRotationAuto(app, titleId) ? (Prefs.rotationAuto(app, titleId) ? 1 : 0) : -1,
                Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(app) ? 1 : 0],
                i -> Prefs.rotationAuto(app, titleId, i < 0 ? null : i == 1), again))
                .value(ownLabel(Prefs.ownRotationAuto(app, titleId),
                        Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(app, titleId) ? 1 : 0])).chevron(app));
        sInp.add(new Ui.Setting(app, "\uD83C\uDF9B\uFE0F", Tx.s(R.string.settings_controller_in_game_panel), v -> ownChoice(app, g,
                Tx.s(R.string.common_open_the_in_game_panel), Tx.arr(R.array.arr_pad_open),
                Prefs.ownPanelPad(app, titleId) ? Prefs.panelPad(app, titleId) : -1,
                Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(app)],
                i -> Prefs.panelPad(app, titleId, i < 0 ? null : i), again))
                .value(ownLabel(Prefs.ownPanelPad(app, titleId),
                        Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(app, titleId)])).chevron(app));
        sInp.add(new Ui.Setting(app, "\uD83D\uDD79\uFE0F", Tx.s(R.string.common_button_mapping), v -> PadMapUi.forGame(app, g, again))
                .value(PadMapUi.label(app, titleId)).chevron(app));
        sInp.add(new Ui.Setting(app, "\uD83C\uDFAF", Tx.s(R.string.game_motion_sensitivity), v -> motionSens(app, g, again))
                .value(Prefs.MOTION_NAMES[Prefs.motionSens(app, titleId)])
                .note(Tx.s(R.string.game_how_far_the_phone_s))
                .chevron(app));
        sInp.add(new Ui.Setting(app, "\uD83C\uDD70\uFE0F", Tx.s(R.string.game_xbox_button_labels), v -> xbox(app, g, again))
                .value(Prefs.xboxLabel(Prefs.xboxButtons(app, titleId)))
                .chevron(app));

        // Advanced.
        sAdv.add(new Ui.Setting(app, "\u23F2\uFE0F", Tx.s(R.string.game_gpu_timing), v -> gpuTiming(app, g, again))
                .value(gpuTsLabel(app, titleId)).note(Tx.s(R.string.game_what_the_game_s_gpu)).chevron(app));
        // These advanced toggles write their preference and never redecorate, since none of them
        // is tracked.
        sAdv.add(new Ui.Setting(app, "\uD83E\uDDE9", Tx.s(R.string.game_instanced_draws), null)
                .toggle(app, Prefs.instancedDraws(app, titleId), (x, on) -> Prefs.instancedDraws(app, titleId, on))
                .says(Tx.s(R.string.game_repeated_meshes_drawn_as_one), Tx.s(R.string.game_one_draw_per_mesh)));
        sAdv.add(new Ui.Setting(app, "\uD83E\uDDF1", Tx.s(R.string.game_classic_render_passes), null)
                .toggle(app, Prefs.classicPasses(app, titleId), (x, on) -> Prefs.classicPasses(app, titleId, on))
                .says(Tx.s(R.string.game_less_cpu_a_pass_on), Tx.s(R.string.game_dynamic_rendering)));
        sAdv.add(new Ui.Setting(app, "\u26A1", Tx.s(R.string.game_fast_fp16_shader_math), null)
                .toggle(app, Prefs.fp16(app, titleId), (x, on) -> Prefs.fp16(app, titleId, on))
                .says(Tx.s(R.string.game_fp16_on_turnip_faster),
                        Tx.s(R.string.game_fp16_default_precision)));
        // Background pipelines are tracked under "pso_async", so a toggle also redecorates the
        // recommendation card.
        sAdv.add(track(rows, "pso_async", new Ui.Setting(app, "\uD83E\uDDF5", Tx.s(R.string.game_background_pipelines), null)
                .toggle(app, Prefs.psoAsync(app, titleId),
                        (x, on) -> { Prefs.psoAsync(app, titleId, on); decorate[0].run(); })
                .says(Tx.s(R.string.game_a_short_pop_in_not), Tx.s(R.string.game_made_when_first_drawn_may))));
        // The shaders-while-playing switch is repeated here only for titles the layer covers.
        if (ShaderLibs.layerCovers(titleId, null)) sAdv.add(layerSwitch(app, g, again));
        sAdv.add(new Ui.Setting(app, "\uD83D\uDCBE", Tx.s(R.string.game_ram_saver), null)
                .toggle(app, Prefs.ramSaver(app, titleId), (x, on) -> Prefs.ramSaver(app, titleId, on))
                .says(Tx.s(R.string.game_texture_data_in_a_file), Tx.s(R.string.game_texture_data_in_compressed_ram)));
        sAdv.add(new Ui.Setting(app, "\u26A1", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(app, Prefs.pinThreads(app, titleId), (x, on) -> Prefs.pinThreads(app, titleId, on))
                .says(Tx.s(R.string.game_busy_threads_off_the_small), Tx.s(R.string.game_android_places_the_threads)));
        sAdv.add(new Ui.Setting(app, "\u23F8\uFE0F", Tx.s(R.string.game_pause_on_return), null)
                .toggle(app, Prefs.pauseOnReturn(app, titleId),
                        (x, on) -> Prefs.pauseOnReturn(app, titleId, on))
                .says(Tx.s(R.string.game_back_from_the_background_paused),
                        Tx.s(R.string.game_back_from_the_background_runs)));
        // Stored directly under a per-game key in the shared preferences, with true as the default
        // when nothing is stored.
        if (ThorLowerScreen.supported()) {
            String kq = Prefs.gameKey("quiet_lower_screen", titleId);
            sAdv.add(new Ui.Setting(app, "\u25A3",
                            Tx.s(R.string.thor_quiet_screen), null)
                            .toggle(app, Prefs.of(app).getBoolean(kq, true),
                                    (x, on) -> Prefs.of(app).edit()
                                            .putBoolean(kq, on).apply())
                            .says(Tx.s(R.string.thor_quiet_detail),
                                    Tx.s(R.string.thor_lower_screen_default)));
        }
        // Created without a click handler, and then given one that opens the advanced page for
        // this title.
        Ui.Setting adv = new Ui.Setting(app, "\uD83D\uDEE0\uFE0F", Tx.s(R.string.game_advanced_switches), null).chevron(app);
        adv.view.setOnClickListener(v -> AdvancedPage.show(app, titleId, g.name, again));
        // With no switches set, the value shows the search hint. Otherwise it shows the plural
        // count of switches set.
        adv.value(AdvancedSettings.count(app, titleId) == 0
                ? Tx.s(R.string.common_search_every_switch_each_starts) : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(app, titleId), AdvancedSettings.count(app, titleId)));
        sAdv.add(adv);

        String extra = Prefs.gameEnv(app, titleId);
        // Example: "A=1\nB=2" counts 2 lines and shows them joined by a space. "A=1\n" counts 1,
        // because `split` drops trailing empty strings.
        int lines = extra.isEmpty() ? 0 : extra.split("\n").length;
        sAdv.add(new Ui.Setting(app, "\uD83D\uDCDD", Tx.s(R.string.game_extra_environment), v -> env(app, g, again))
                        .value(lines == 0 ? Tx.s(R.string.game_none)
                                : Tx.n(R.plurals.game_n_lines, lines, lines, extra.replace('\n', ' '))).chevron(app));

        // Reset is offered only when there is no recommendation card.
        column(app, cards,
                perf
                        ? new Section[] { sPic, sSpeed, sAdv }
                        : new Section[] { sOpt, sInp },
                rec == null
                        ? Ui.button(app, Tx.s(R.string.game_reset_to_defaults), Ui.Kind.SOFT,
                                v -> new PadFocus.Builder(app)
                                        .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_reset_to_defaults), g.name))
                                        .setMessage(Tx.s(R.string.game_the_game_will_follow_global))
                                        .setPositiveButton(Tx.s(R.string.game_reset), (d, w) -> {
                                            // The reset runs only from the dialog's positive
                                            // button, and the page is then rebuilt from the
                                            // cleared preferences.
                                            Prefs.resetGame(app, titleId);
                                            again.run();
                                        })
                                        .setNegativeButton(Tx.s(R.string.common_cancel), null).show())
                        : null);
        // Running it now also switches the card to Custom and stores that pick when any tracked
        // setting already differs from its recommendation.
        decorate[0].run(); // rows exist now
    }

    /** The sections one under another; the advanced one folds behind
     *  a header that counts its rows. */
    private static void column(MainActivity app, LinearLayout cards,
                               Section[] all, View trailing) {
        // Sections are drawn in the order passed in. Empty ones are skipped entirely, heading
        // included.
        for (Section s : all) {
            if (s.empty()) continue;
            // A plain section is its heading, its rows, and its note when one is set.
            if (!s.key.equals("advanced")) {
                Ui.add(cards, Ui.section(app, s.label), 20);
                Ui.add(cards, s.rows, 6);
                if (s.info != null) info(app, cards, s.info);
                continue;
            }
            // The advanced section gets a clickable header with its label, a count or "hide" text,
            // and a chevron. The rows below it fold.
            LinearLayout head = Ui.row(app);
            head.setMinimumHeight(Ui.dp(app, 44));
            head.setBackground(Ui.ripple(app,
                    Ui.round(0, Ui.dp(app, 12), 0, 0)));
            head.addView(Ui.section(app, s.label),
                    Ui.weight());
            TextView count = Ui.text(app, "", 13, R.color.bn_accent, 700);
            count.setPadding(Ui.dp(app, 8), 0, Ui.dp(app, 4), 0);
            head.addView(count);
            ImageView chev = new ImageView(app);
            chev.setImageDrawable(Ui.icon(app, R.drawable.ic_chevron,
                    R.color.bn_accent));
            // Hidden from accessibility, since the header's content description already says show
            // or hide.
            chev.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            head.addView(chev, new LinearLayout.LayoutParams(
                    Ui.dp(app, 20), Ui.dp(app, 20)));
            head.setClickable(true);
            head.setFocusable(true);
            Ui.add(cards, head, 12);
            // The first note lists the section's row titles, because the section starts closed
            // unless `advancedOpen` is already set. `apply` then sets the matching text.
            TextView note = info(app, cards,
                    s.info + " " + String.join(", ", s.titles) + ".");
            Ui.add(cards, s.rows, 6);
            // Brings rows, note, count, chevron and description in line with `advancedOpen`.
            // Example: closed with 9 rows, the count reads the show text for 9 and the chevron
            // turns 90 degrees; open, it reads hide and the chevron turns -90.
            Runnable apply = () -> {
                // Closed, the note lists what the section holds.
                s.rows.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
                note.setText(advancedOpen ? s.info
                        : s.info + " " + String.join(", ", s.titles)
                                + ".");
                count.setText(advancedOpen ? Tx.s(R.string.common_hide) : Tx.s(R.string.game_show_n, s.titles.size()));
                chev.setRotation(advancedOpen ? -90 : 90);
                head.setContentDescription(advancedOpen
                        ? Tx.s(R.string.game_hide_advanced)
                        : Tx.n(R.plurals.game_show_advanced_n_settings, s.titles.size(), s.titles.size()));
            };
            // The flag is static, so an open advanced section stays open across rebuilds and
            // across games.
            head.setOnClickListener(v -> {
                advancedOpen = !advancedOpen;
                apply.run();
            });
            apply.run();
        }
        // The reset button, when given, goes after all sections at its natural width.
        if (trailing != null) Ui.add(cards, trailing, 20, Ui.wrap());
    }

    /** The header: back, icon, name, a line from the game's metadata
     *  and, for a ready game, a play button. */
    private static void topBar(MainActivity app, LinearLayout outer, Game g,
            boolean ready, Runnable back) {
        LinearLayout bar = Ui.row(app);
        bar.addView(Ui.back(app, v -> back.run()),
                new LinearLayout.LayoutParams(Ui.dp(app, 44), Ui.dp(app, 44)));
        TextView icon = Ui.tile(app, g.name, 40);
        icon.setTextSize(18);
        ((LinearLayout.LayoutParams) icon.getLayoutParams())
                .setMarginStart(Ui.dp(app, 12));
        bar.addView(icon);
        LinearLayout labels = new LinearLayout(app);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(Ui.dp(app, 10), 0, 0, 0);
        // A ready game's title is slightly smaller and may take two lines, leaving room for the
        // play button.
        TextView title = Ui.text(app, g.name,
                ready ? 16 : 17, R.color.bn_text, 800);
        title.setMaxLines(ready ? 2 : 1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        labels.addView(title);
        TextView metaLine = Ui.small(app, "");
        metaLine.setTextSize(11);
        metaLine.setSingleLine(true);
        // The metadata line stays hidden until the metadata load provides a line.
        metaLine.setVisibility(View.GONE);
        labels.addView(metaLine);
        bar.addView(labels, Ui.weight());
        // Only a ready game gets the round play button. `split` always passes false and puts its
        // own play button in the side bar.
        if (ready) {
            ImageView play = new ImageView(app);
            play.setImageDrawable(Ui.icon(app, R.drawable.ic_play,
                    R.color.bn_on_banana));
            play.setPadding(Ui.dp(app, 10), Ui.dp(app, 10), Ui.dp(app, 6), Ui.dp(app, 10));
            play.setBackground(Ui.round(Ui.col(app, R.color.bn_banana),
                    Ui.dp(app, 999), 0, 0));
            play.setContentDescription(Tx.s(R.string.common_play));
            play.setTooltipText(Tx.s(R.string.common_play));
            play.setClickable(true);
            play.setFocusable(true);
            play.setOnClickListener(Ui.clickFeedback(v -> app.launch(g)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(app, 44), Ui.dp(app, 44));
            lp.setMarginStart(Ui.dp(app, 8));
            bar.addView(play, lp);
        }
        outer.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(app, 48)));
        // A shown cover keeps its icon; the metadata icon is used only
        // without one.
        boolean covered = Covers.show(icon, g);
        // When a cover is shown, the title id is passed as null and the metadata icon is ignored.
        // The callback can still fill the metadata line.
        GameMeta.loadControl(new File(g.gameDir), Edition.control(app, g),
                covered ? null : g.titleId, meta -> {
            if (meta.icon != null && !covered) Ui.tileIcon(icon, meta.icon);
            String line = meta.line();
            // With no metadata line, the line stays hidden and takes no space.
            if (line != null) {
                metaLine.setText(line);
                metaLine.setVisibility(View.VISIBLE);
            }
        });
    }

    /** A wide window: a side bar with play and the tabs, the cards in
     *  a pane beside it, which is returned. */
    private static LinearLayout split(MainActivity app, LinearLayout outer,
            Game g, boolean ready, String[] tabs, String[] names, int pick,
            Runnable backToLibrary) {
        // The wide header never has a play button. Play lives in the side bar so it does not
        // appear twice.
        topBar(app, outer, g, false, backToLibrary);
        LinearLayout two = new LinearLayout(app);
        two.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1, so the two-column area fills whatever height the header leaves.
        Ui.add(outer, two, 8, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout nav = new LinearLayout(app);
        nav.setOrientation(LinearLayout.VERTICAL);
        ScrollView navScroll = new ScrollView(app);
        navScroll.setVerticalScrollBarEnabled(false);
        navScroll.addView(nav);
        // The tab list scrolls on its own at a fixed 180 dp width, with the scroll bar hidden.
        two.addView(navScroll, new LinearLayout.LayoutParams(Ui.dp(app, 180), -1));

        if (ready) {
            Button play = Ui.button(app, Tx.s(R.string.common_play),
                    Ui.Kind.PRIMARY, v -> app.launch(g));
            play.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    Ui.icon(app, R.drawable.ic_play, R.color.bn_on_banana),
                    null, null, null);
            play.setCompoundDrawablePadding(Ui.dp(app, 4));
            nav.addView(play, new LinearLayout.LayoutParams(
                    -1, Ui.dp(app, 44)));
        }

        for (int i = 0; i < tabs.length; i++) {
            // The icon is chosen by tab key. Anything other than Performance, Game or Saves, which
            // here means Storage, gets the last icon.
            String icon = tabs[i].equals(PERFORMANCE) ? "\u26A1"
                    : tabs[i].equals(GAME) ? "\uD83C\uDFAE"
                    : tabs[i].equals(SAVES) ? "\uD83D\uDCBE" : "\uD83D\uDCE6";
            // An effectively final copy of the index for the click handler.
            int n = i;
            TextView item = Ui.navItem(app, icon, names[i], i == pick, v -> {
                tab = tabs[n];
                app.gameSettingsTop();
            });
            item.setMinHeight(Ui.dp(app, 38));
            // Only the first item gets a top margin, which separates the tabs from the play button
            // above them.
            Ui.add(nav, item, i == 0 ? 10 : 0);
        }

        // The activity wraps the two-column layout in a pane and returns the container that
        // `build` fills with cards.
        return app.newPane(two);
    }

    /** Explain text under a section. */
    private static TextView info(MainActivity app, LinearLayout b, String s) {
        // Returned so the advanced header can rewrite the note when it folds and unfolds.
        TextView t = Ui.add(b, Ui.small(app, s), 6);
        t.setTextSize(12);
        t.setPadding(Ui.dp(app, 4), 0, Ui.dp(app, 4), 0);
        return t;
    }

    /** A section of rows with its heading and note. */
    private static final class Section {
        /**
         * May be null. `column` prints it only when set, and `renderRows` prepends its restart
         * note to it.
         */
        String info;
        /**
         * Filled by `add` in row order. The folded advanced section lists these titles and counts
         * them.
         */
        final List<String> titles = new ArrayList<>();
        final String key;
        final String emoji;
        final String label;
        final LinearLayout rows;

        Section(MainActivity app, String key, String emoji, String label) {
            this.key = key;
            this.emoji = emoji;
            this.label = label;
            rows = Ui.listCard(app);
        }

        /**
         * Counts child views, so a section to which nothing was added is skipped entirely by
         * `column`.
         */
        boolean empty() { return rows.getChildCount() == 0; }

        /**
         * Returns the same row, so `add` and `track` can be nested around a single constructor
         * call.
         */
        Ui.Setting add(Ui.Setting s) {
            rows.addView(s.view);
            titles.add(s.title.getText().toString());
            return s;
        }
    }

    /** Remember a row under its setting key, for the recommendation
     *  decoration. */
    private static Ui.Setting track(Map<String, Ui.Setting> map, String key,
                                    Ui.Setting row) {
        // A second row under the same key replaces the first, and only the latest row gets
        // decorated.
        map.put(key, row);
        return row;
    }

    /** An option's icon, by words in its variable name. */
    static String optionIcon(String env) {
        // Matched in order on the upper-cased name, so the first word found wins. "RES_POOL" gets
        // the telescope, "MEM_LIMIT" the brain, "FPS_RATE" the fast-forward, and anything else the
        // slider. The check is `contains`, so "PRESET" also matches "RES".
        String E = env.toUpperCase(Locale.ROOT);
        if (E.contains("RES")) return "\uD83D\uDD2D"; // telescope
        if (E.contains("POOL") || E.contains("MEM")) return "\uD83E\uDDE0"; // brain
        if (E.contains("FPS") || E.contains("RATE")) return "\u23E9"; // fast-forward
        return "\uD83C\uDF9A\uFE0F"; // slider
    }

    /** Set a value that may end in the "needs prepare again" tail: the
     *  tail moves to the row's status. */
    private static Ui.Setting prepared(Ui.Setting st,
                                       String value) {
        // When the value ends with the tail, the tail is cut off, and the row gets the "needs
        // prepare again" status instead. Otherwise the status is cleared to null.
        String tail = Tx.s(R.string.game_needs_prepare_again_tail);
        boolean stale = value.endsWith(tail);
        st.value(stale ? value.substring(0, value.length() - tail.length())
                : value);
        return st.status(stale
                ? Tx.s(R.string.game_needs_prepare_again_makes_this) : null);
    }

    /** The dynamic resolution value: off, or its range. */
    static String drsValue(int pct) {
        // Zero or less means off. Any other value is used directly as an index into
        // `Prefs.DRS_NAMES`, so `pct` must stay within that array.
        if (pct <= 0) return Tx.s(R.string.game_off);
        return Tx.s(R.string.game_drs_between, Prefs.DRS_NAMES[pct]);
    }

    /** A label cut before its parenthesis. */
    static String shortName(String label) {
        // Cuts at the first " (" only past position 0. "Balanced (default)" becomes "Balanced",
        // and a label that starts with " (" is kept whole.
        int i = label.indexOf(" (");
        return i > 0 ? label.substring(0, i) : label;
    }

    /** The game's driver, or "System". */
    static String driverShort(MainActivity app, String titleId) {
        // No driver selected for the game gives the system word.
        GpuDriver.Info d = GpuDriver.selected(app, titleId);
        if (d == null) return Tx.s(R.string.common_system);
        return d.label();
    }

    /** The chip under the header: the GPU name and the driver. */
    static String chipText(MainActivity app, String titleId) {
        var info = GpuDriver.selected(app, titleId);
        // Fallback chain: the game's selected driver, then the system driver word from the stored
        // ":system" facts, then a fixed string. The GPU name is prefixed with a middle dot when it
        // is known.
        String driver = info != null
                ? info.label()
                : Readiness.driverWord(Prefs.facts(app, ":system"));
        if (driver == null) driver = Tx.s(R.string.game_system_driver_2);
        String gl = GpuGl.name();
        return gl != null ? gl + " \u00B7 " + driver : driver;
    }

    /** The render rows of a profile with a render config: output,
     *  upscale percent and graphics quality. */
    private static void renderRows(MainActivity app, Game g,
            Profile lp, Section body, Runnable again) {
        String titleId = g.titleId;
        // The current output, percent and quality. Each sheet changes one field and carries the
        // other two over from here.
        Profile.Render cur = Prefs.render(app, lp, titleId);
        RenderLabels L = new RenderLabels(app);
        String[] outs = lp.renderOutputs();
        String[] outLabels = new String[outs.length];
        String[] pcts = new String[Profile.RENDER_PCTS.length];
        for (int i = 0; i < outs.length; i++) outLabels[i] = L.out(lp, outs[i]);
        for (int i = 0; i < pcts.length; i++) pcts[i] = L.pct(Profile.RENDER_PCTS[i]);
        Consumer<Profile.Render> commit = new GameSettingsRenderConsumer(lp, cur, app, titleId, again);
        // When the current output is not in the list, indexOf gives -1 and the radio dialog opens
        // with nothing checked.
        body.add(new Ui.Setting(app, "\uD83D\uDDBC\uFE0F", L.resTitle,
                v -> radio(app, L.resTitle + " \u00B7 " + g.name, outLabels,
                        Arrays.asList(outs).indexOf(cur.out),
                        i -> commit.accept(new Profile.Render(outs[i], cur.pct, cur.quality))))
                .value(L.out(lp, cur.out)).chevron(app));
        // An unknown percent falls back to the first entry, both for the value shown and for the
        // checked item.
        int pi = Math.max(0, indexOfPct(cur.pct));
        body.add(new Ui.Setting(app, "\uD83D\uDD0D", L.upscaleTitle,
                v -> radio(app, L.upscaleTitle + " \u00B7 " + g.name, pcts, pi,
                        i -> commit.accept(new Profile.Render(cur.out, Profile.RENDER_PCTS[i], cur.quality))))
                .value(pcts[pi]).chevron(app));
        // Quality true is item 0 and false is item 1, both for the checked item and for the value
        // shown.
        body.add(new Ui.Setting(app, "\u2728", L.gfxTitle,
                v -> radio(app, L.gfxTitle + " \u00B7 " + g.name, L.gfx,
                        cur.quality ? 0 : 1,
                        i -> commit.accept(new Profile.Render(cur.out, cur.pct, i == 0))))
                .value(L.gfx[cur.quality ? 0 : 1]).chevron(app));
        // The restart note shows once, after the change that needs it.
        if (titleId.equals(renderNoteFor)) {
            // The note goes in front of any existing section note, and the marker is cleared so it
            // shows on this build only.
            body.info = body.info == null ? L.restartNote
                    : L.restartNote + " " + body.info;
            renderNoteFor = null;
        }
    }

    /** Saves a render row's pick. Asks the profile whether moving from `cur` to `r` needs a
     *  restart note, taking low RAM into account, before saving. It marks this title so the next
     *  build shows the note once, then stores and rebuilds. */
    static void renderRowsAction(Profile lp, Profile.Render cur, MainActivity app, String titleId,
            Runnable again, Profile.Render r) {
        renderNoteFor = lp.renderRestartNote(r, null, cur, Prefs.lowRam(app))
                ? titleId : null;
        Prefs.render(app, titleId, r);
        again.run();
    }

    static int indexOfPct(int pct) {
        // Linear search of the fixed percent list. It returns -1 when `pct` is not one of them.
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++)
            if (Profile.RENDER_PCTS[i] == pct) return i;
        return -1;
    }

    /** The value, marked as the app setting when the game has none. */
    static String ownLabel(boolean own, String global) {
        // A game with its own value shows it plainly. Otherwise the global value is wrapped as "as
        // in settings".
        return own ? global : Tx.s(R.string.game_as_in_settings, global);
    }

    /** A choice with the app setting first; the picked index less one
     *  goes to the consumer, -1 meaning the app setting. */
    private static void ownChoice(MainActivity app, Game g, String title,
            String[] entries, int game, String global,
            IntConsumer set, Runnable again) {
        // The entries are shifted down by one behind the global row. Example: a game whose own
        // rumble is off passes 1 and opens on item 2. Picking item 0 passes -1, which the callers
        // turn into null.
        String[] items = new String[entries.length + 1];
        items[0] = Tx.s(R.string.game_default_settings_value, global);
        System.arraycopy(entries, 0, items, 1, entries.length);
        new PadFocus.Builder(app)
                .setTitle(title + " \u00B7 " + g.name)
                .setSingleChoiceItems(items, game + 1, (d, w) -> {
                    // The consumer runs before the dismiss and the rebuild, so the rebuilt page
                    // already reads the new value.
                    set.accept(w - 1);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** A plain radio dialog. */
    private static void radio(MainActivity app, String title, String[] items,
                              int checked, IntConsumer pick) {
        // A plain dialog with no pad focus handling. Picking an item dismisses it first and then
        // hands the index to the callback, which in `renderRows` saves and rebuilds.
        new AlertDialog.Builder(app)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, (d, w) -> {
                    d.dismiss();
                    pick.accept(w);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The window row's value: the profile's mode label, else the
     *  window name. */
    static String windowLabel(MainActivity app, String titleId) {
        String code = Prefs.gameWindow(app, titleId);
        Profile lp = Profile.of(titleId);
        // A code that is one of the profile's modes shows that mode's label. Anything else,
        // including a code the profile lacks, shows the generic window name.
        if (lp != null && lp.modeOf(code) >= 0) return lp.modeLabel(lp.modeOf(code));
        return Prefs.windowName(code, false);
    }

    /** The frame rate cap's value. */
    static String capLabel(MainActivity app, String titleId) {
        // A game with its own rate caps shows its pace, or the note that it picks its own. A
        // limited game shows its pace cap. Any other game shows the app's cap label.
        if (Prefs.ownRateCaps(app, titleId)) {
            return Prefs.ownFpsCap(app, titleId)
                    ? Prefs.paceLabel(titleId, Prefs.paceCap(app, titleId))
                    : Tx.s(R.string.game_this_game_picks_its_own);
        }
        if (Prefs.limited(titleId))
            return Prefs.paceLabel(titleId, Prefs.paceCap(app, titleId));
        return MainActivity.capLabel(Prefs.fpsCap(app, titleId));
    }

    /** Mark a row with its recommendation state, and name the
     *  recommended value when the row was changed. */
    static void decorate(MainActivity app, String titleId,
            Ui.Setting row, Recommend.State st) {
        // The tag marks the row as changed or not. The note names the recommended value only for a
        // changed row and is cleared otherwise.
        row.tag(app, Recommend.tag(st), st.changed());
        row.note(st.changed() ? Tx.s(R.string.game_recommended_colon,
                Prefs.recName(app, titleId, st.setting, st.recommended)) : null);
    }

    private static String gpuTsName(String v) {
        // Only `GPU_TS[0]` is named per segment. Every other value, including an unexpected one,
        // reads as per submission.
        return v.equals(GPU_TS[0])
                ? "Per segment" : "Per submission";
    }

    static String gpuTsLabel(MainActivity app, String titleId) {
        // A stored choice is named plainly. Otherwise the profile's default is named, or
        // "submission" when there is no profile, inside the game-default wording.
        String c = Prefs.gpuTs(app, titleId);
        Profile lp = Profile.of(titleId);
        if (c != null) return gpuTsName(c);
        return Tx.s(R.string.game_game_default_dot, gpuTsName(lp == null ? "submission" : lp.gpuTs));
    }

    /** The GPU timing sheet: game default, per segment, per submission. */
    private static void gpuTiming(MainActivity app, Game g,
            Runnable again) {
        Profile lp = Profile.of(g.titleId);
        String[] items = { Tx.s(R.string.game_game_default_name, gpuTsName(lp == null ? "submission" : lp.gpuTs)),
                           Tx.s(R.string.game_per_segment), Tx.s(R.string.game_per_submission) };
        String cur = Prefs.gpuTs(app, g.titleId);
        // Item 0 is the game default. Example: null checks 0, "segment" checks 1, "submission"
        // checks 2, and an unknown stored value also checks 1.
        int checked = cur == null ? 0
                : Math.max(0, Arrays.asList(GPU_TS).indexOf(cur)) + 1;
        LinearLayout b = new LinearLayout(app);
        b.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] holder = new AlertDialog[1];
        b.addView(Ui.small(app, Tx.s(R.string.game_gpu_timing_explain)));
        RadioGroup g2 = new RadioGroup(app);
        for (int i = 0; i < 3; i++) {
            RadioButton r = new RadioButton(app);
            r.setText(items[i]);
            // Radio ids run from 1 to 3, so each id is its item index plus one, and `check(checked
            // + 1)` selects the right button.
            r.setId(i + 1);
            g2.addView(r);
        }
        // Checked before the listener is attached, so the starting selection writes nothing.
        g2.check(checked + 1);
        g2.setOnCheckedChangeListener((group, id) -> {
            // Id 1 clears to the game default, and ids 2 and 3 store `GPU_TS[0]` and `GPU_TS[1]`.
            // The holder is filled once the sheet is shown, before any tap can reach this
            // listener.
            Prefs.gpuTs(app, g.titleId, id <= 1 ? null : GPU_TS[id - 2]);
            holder[0].dismiss();
            again.run();
        });
        Ui.add(b, g2, 8);
        holder[0] = Ui.sheet(app, Tx.s(R.string.game_title_for, Tx.s(R.string.game_gpu_timing), g.name), b)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The pack's declared scenes; empty when there is no pack or it
     *  cannot be read. */
    private static Map<String, String> packScenes(Game g) {
        File pack = g.packDir != null ? new File(g.packDir) : null;
        try {
            // Any IO or runtime failure while reading the pack yields an empty map, just as a
            // missing pack does. Callers then treat every overlay as absent.
            return pack != null
                    ? Pack.read(pack).scenes
                    : Map.of();
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }

    /** The custom resolution's value: its label and, when both the
     *  window and the scene are known, their detail. */
    private static String customValue(MainActivity app, Game g,
                                      List<ResPresets.Preset> lpr) {
        var lp = Profile.of(g.titleId);
        // The stored start window, mapped to the profile's row name so it can be matched against
        // the preset windows.
        String w = lp.windowRow(Prefs.startWindow(app, g.titleId));
        String scene = Prefs.startScene(app, g.titleId);
        // Only the first line of the custom string becomes the label.
        String custom = Tx.s(R.string.game_res_custom).split("\n")[0];
        var win = ResPresets.windows(lpr).stream()
                .filter(p -> p.window.equals(w)).findFirst().orElse(null);
        var sc = ResPresets.scenes(lpr, SceneRes.presets(lp),
                x -> true).stream()
                .filter(s -> s.name.equals(scene)).findFirst().orElse(null);
        // The detail is added only when both the stored window and the stored scene match a
        // preset. A partial match shows the bare label.
        return win == null || sc == null ? custom
                : custom + " \u00B7 " + ResPresets.customDetail(win, sc);
    }

    /** The resolution row's value: the preset's label, with the
     *  "needs prepare again" tail when its overlay is not in the pack. */
    private static String presetValue(MainActivity app, Game g,
                                      List<ResPresets.Preset> lpr,
                                      String sel, boolean simple) {
        // A game on the simple resolution stores its custom pick as "advanced", so under simple
        // that choice shows the custom label and detail instead of the advanced label.
        if ("advanced".equals(sel)) {
            return simple ? customValue(app, g, lpr) : Tx.s(R.string.game_advanced_window_and_3d_scene);
        }
        // An unknown stored choice gives an empty value.
        var p = ResPresets.of(lpr, sel);
        if (p == null) return "";
        String v = ResPresets.label(lpr, sel);
        File pack = g.packDir != null ? new File(g.packDir) : null;
        // An overlay preset whose scene the pack lacks gets the tail, and `prepared` moves it into
        // the row's status.
        if (p.overlay() && SceneRes.overlay(packScenes(g), pack, p.id) == null) {
            return v + Tx.s(R.string.game_needs_prepare_again_tail);
        }
        return v;
    }

    /** The resolution sheet: the presets, the custom row and, unless
     *  the game uses the simple resolution, the advanced row. */
    private static void presets(MainActivity app, Game g, Runnable again) {
        List<ResPresets.Preset> lpr = ResPresets.presets(Profile.of(g.titleId));
        // With no presets there is nothing to offer, and the tap does nothing.
        if (lpr.isEmpty()) return;
        var scenes = packScenes(g);
        File pack = g.packDir != null ? new File(g.packDir) : null;
        // The recommended preset, if any, is marked in its item text.
        String best = Prefs.rec(app, g.titleId, "res_preset");

        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] holder = new AlertDialog[1];
        boolean simpleT = Prefs.simpleRes(app, g.titleId);
        box.addView(Ui.small(app, "Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts. " + Tx.s(R.string.game_window_note_tail)));
        RadioGroup group = new RadioGroup(app);
        // Presets, then Custom, then Advanced unless simple. Example: 3 presets and not simple
        // runs i from 0 to 4: ids 1 to 3 for the presets, `CUSTOM_ID` at i = 3, and id 4 for
        // Advanced at i = 4. Under simple the loop stops at Custom.
        for (int i = 0; i <= lpr.size() + (simpleT ? 0 : 1); i++) {
            RadioButton r = new RadioButton(app);
            if (i == lpr.size()) {
                r.setText(Tx.s(R.string.game_res_custom));
                r.setId(CUSTOM_ID);
                // A click handler and not the group listener, so tapping Custom opens the custom
                // panel even when Custom is already checked.
                r.setOnClickListener(v -> {
                    holder[0].dismiss();
                    custom(app, g, again);
                });
            } else if (i > lpr.size()) {
                r.setText(Tx.s(R.string.game_advanced_for_testers_nwindow_and));
                r.setId(lpr.size() + 1);
            } else {
                var p = lpr.get(i);
                boolean stale = p.overlay() && SceneRes.overlay(scenes, pack, p.id) == null;
                r.setText(ResPresets.itemText(p, i == 0, p.id.equals(best))
                        + (stale ? Tx.s(R.string.game_needs_prepare_again) : ""));
                r.setId(i + 1);
            }
            group.addView(r);
        }
        String sel = Prefs.resolutionChoice(app, g.titleId);
        var hit = ResPresets.of(lpr, sel);
        // A stored preset is checked by its id. Anything else, which means "advanced", checks
        // Custom under simple and Advanced otherwise. This happens before the listener is
        // attached, so the starting check saves nothing.
        if (hit != null) group.check(lpr.indexOf(hit) + 1);
        else group.check(simpleT ? CUSTOM_ID : lpr.size() + 1);
        group.setOnCheckedChangeListener((rg, id) -> {
            if (id == CUSTOM_ID) return; // the custom row stores nothing
            holder[0].dismiss();
            // Ids up to the preset count store that preset's id, and the one id above them stores
            // "advanced".
            Prefs.resPreset(app, g.titleId, id <= lpr.size() ? lpr.get(id - 1).id : "advanced");
            again.run();
        });
        Ui.add(box, group, 8);
        holder[0] = Ui.sheet(app, Tx.s(R.string.game_title_for, Tx.s(R.string.common_resolution), g.name), box)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The custom resolution panel: a window slider and a 3D scene
     *  slider, with the detail of the pair beneath. */
    private static void custom(MainActivity app, Game g, Runnable again) {
        var lp = Profile.of(g.titleId);
        List<ResPresets.Preset> wins =
                ResPresets.windows(ResPresets.presets(lp));
        // A profile with no preset windows gives no panel.
        if (wins.isEmpty()) return;
        var scenes = packScenes(g);
        File packdir = g.packDir != null ? new File(g.packDir) : null;
        // Only scenes whose overlay the pack declares.
        var scns = ResPresets.scenes(ResPresets.presets(lp),
                SceneRes.presets(lp),
                s -> SceneRes.overlay(scenes, packdir, s) != null);
        String curW = lp.windowRow(Prefs.startWindow(app, g.titleId));
        String curS = Prefs.startScene(app, g.titleId);
        // The picked window and scene indexes; the scene starts on the last.
        int[] at = {0, scns.size() - 1};
        // When several windows match, the last match wins. The same holds for scenes below.
        for (int i = 0; i < wins.size(); i++)
            if (wins.get(i).window.equals(curW)) at[0] = i;
        for (int i = 0; i < scns.size(); i++)
            if (scns.get(i).name.equals(curS)) at[1] = i;

        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        int m = Ui.dp(app, 20);
        box.setPadding(m, m / 2, m, 0);
        TextView detail = Ui.small(app, "");
        // Rewrites the detail from the two current indexes. It runs on every slider move and once
        // before the dialog shows.
        Runnable show = () -> detail.setText(ResPresets.customDetail(
                wins.get(at[0]), scns.get(at[1])));
        box.addView(Ui.small(app, Tx.s(R.string.game_window)));
        box.addView(slider(app, wins.size(), at[0], i -> { at[0] = i; show.run(); }));
        box.addView(Ui.small(app, Tx.s(R.string.game_3d_scene)));
        box.addView(slider(app, scns.size(), at[1], i -> { at[1] = i; show.run(); }));
        box.addView(detail);
        show.run();
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_res_custom_title), g.name))
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // OK stores the window and the scene, with an empty scene name stored as null,
                    // and sets the preset choice to "advanced". `presetValue` then shows the
                    // custom label when the game is simple.
                    var chosen = wins.get(at[0]);
                    Prefs.gameWindow(app, g.titleId, chosen.window);
                    var sc = scns.get(at[1]);
                    Prefs.sceneRes(app, g.titleId, sc.name.isEmpty() ? null : sc.name);
                    Prefs.resPreset(app, g.titleId, "advanced");
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** A seek bar over count steps; disabled with a single step. */
    private static SeekBar slider(MainActivity app, int count, int start,
                                  IntConsumer onPick) {
        SeekBar s = new SeekBar(app);
        // The maximum is the count minus one. A single step gives a maximum of 0 and a disabled
        // bar, and a count of 0 is kept at 0.
        s.setMax(Math.max(0, count - 1));
        // Set before the listener is attached, so the starting position reports no pick.
        s.setProgress(start);
        s.setEnabled(count > 1);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean u) { onPick.accept(p); }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });
        return s;
    }

    /** The 3D scene's value, with the "needs prepare again" tail when
     *  an overlay preset is not in the pack. */
    private static String sceneValue(MainActivity app, Game g,
                                     List<SceneRes.Preset> p) {
        String sel = Prefs.sceneRes(app, g.titleId);
        String v = SceneRes.label(p, sel);
        var pick = SceneRes.of(p, sel);
        // Only a preset that is not an arg preset needs an overlay in the pack, so only such a
        // preset can get the tail.
        if (pick != null && !pick.arg()) {
            File pack = g.packDir != null ? new File(g.packDir) : null;
            if (SceneRes.overlay(p, packScenes(g), pack, sel) == null)
                return v + Tx.s(R.string.game_needs_prepare_again_tail);
        }
        return v;
    }

    /** The 3D scene sheet: the game's default, then the presets. */
    private static void scene(MainActivity app, Game g, Runnable again) {
        List<SceneRes.Preset> p = SceneRes.presets(Profile.of(g.titleId));
        if (p.isEmpty()) return;
        String[] items = new String[p.size() + 1];
        items[0] = Tx.s(R.string.game_game_default_its_own_dynamic);
        for (int i = 0; i < p.size(); i++) {
            items[i + 1] = p.get(i).label;
        }
        var cur = SceneRes.of(p, Prefs.sceneRes(app, g.titleId));
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] holder = new AlertDialog[1];
        // The arg explanation is shown only when every preset is an arg preset. One overlay preset
        // switches the text to the overlay explanation.
        box.addView(Ui.small(app, p.stream().allMatch(SceneRes.Preset::arg)
                ? Tx.s(R.string.game_scene_args_explain)
                : Tx.s(R.string.game_scene_overlay_explain)));
        RadioGroup group = new RadioGroup(app);
        for (int i = 0; i < items.length; i++) {
            RadioButton r = new RadioButton(app);
            r.setText(items[i]);
            r.setId(i + 1);
            group.addView(r);
        }
        // Id 1 is the game default, and preset k has id k + 2. A stored scene that is unknown
        // checks the default.
        group.check(cur != null ? p.indexOf(cur) + 2 : 1);
        group.setOnCheckedChangeListener((rg, id) -> {
            // Id 1 clears the scene. Any other id stores `p.get(id - 2)`, and `keepAdvanced` then
            // moves a preset game to the advanced resolution.
            Prefs.sceneRes(app, g.titleId, id <= 1 ? null : p.get(id - 2).name);
            keepAdvanced(app, g);
            holder[0].dismiss();
            again.run();
        });
        Ui.add(box, group, 8);
        holder[0] = Ui.sheet(app, Tx.s(R.string.game_title_for, Tx.s(R.string.game_3d_scene), g.name), box)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The phone's language tag. */
    static String phoneTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /** The game language sheet: the default first, then the languages. */
    static void language(Activity app, Game g, Runnable again) {
        String[] items = new String[GameLanguage.CODES.length + 1];
        // The default row is labelled from the phone's language tag, because no game language is
        // set.
        items[0] = GameLanguage.label(null, phoneTag());
        System.arraycopy(GameLanguage.NAMES, 0, items, 1,
                GameLanguage.NAMES.length);
        String cur = Prefs.gameLang(app, g.titleId);
        // Null selects the default. A stored code that is not in the list selects item 1, the
        // first language.
        int sel = cur == null ? 0
                : Math.max(0, Arrays.asList(GameLanguage.CODES).indexOf(cur)) + 1;
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_game_language), g.name))
                .setSingleChoiceItems(items, sel, (d, w) -> {
                    Prefs.gameLang(app, g.titleId,
                            w == 0 ? null : GameLanguage.CODES[w - 1]);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** A window or scene picked by hand switches a preset game to
     *  the advanced resolution. */
    private static void keepAdvanced(MainActivity app, Game g) {
        // Only games with resolution presets have a preset choice to switch. For other games
        // nothing is stored.
        if (!ResPresets.presets(Profile.of(g.titleId)).isEmpty()) {
            Prefs.resPreset(app, g.titleId, "advanced");
        }
    }

    /** The window sheet's title: "Window" for a preset game, else the
     *  resolution title. */
    private static String windowTitle(Game g) {
        // A game without presets uses the resolution title, because for it this sheet is the whole
        // resolution setting.
        return ResPresets.presets(Profile.of(g.titleId)).isEmpty()
                ? Tx.s(R.string.render_res_title) : Tx.s(R.string.game_window);
    }

    /** The window sheet: the profile's two modes where it has them,
     *  else the default and the window sizes. */
    private static void resolution(MainActivity app, Game g, Runnable again) {
        var lp = Profile.of(g.titleId);
        String[] modes = lp != null ? lp.modes() : null;
        // A profile with modes offers just its two mode labels and stores the matching mode code.
        // There is no default row in this sheet.
        if (modes != null) {
            new PadFocus.Builder(app)
                    .setTitle(windowTitle(g) + " \u00B7 " + g.name)
                    .setSingleChoiceItems(new String[]
                            { lp.modeLabel(0), lp.modeLabel(1) },
                        lp.modeOf(Prefs.gameWindow(app, g.titleId)), (d, w) -> {
                        Prefs.gameWindow(app, g.titleId, modes[w]);
                        keepAdvanced(app, g);
                        d.dismiss();
                        again.run();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
            return;
        }
        // Otherwise item 0 is the default window, named after the default for this title, and the
        // rest are the fixed window list with profile labels where the profile has them.
        String[] items = new String[Prefs.WINDOWS.length + 1];
        items[0] = Tx.s(R.string.game_default_value,
                Prefs.windowName(Prefs.defaultWindow(app, g.titleId), false));
        var lpw = Profile.of(g.titleId);
        for (int i = 0; i < Prefs.WINDOWS.length; i++)
            items[i + 1] = lpw != null
                    ? lpw.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i])
                    : Prefs.WINDOW_NAMES[i];
        // A game's own window checks its index plus one, and an own window missing from the list
        // checks 1. No own window checks the default.
        int cur = Prefs.ownWindow(app, g.titleId)
                ? Math.max(0, Arrays.asList(Prefs.WINDOWS)
                                    .indexOf(Prefs.gameWindow(app, g.titleId))) + 1 : 0;
        new PadFocus.Builder(app)
                .setTitle(windowTitle(g) + " \u00B7 " + g.name)
                .setSingleChoiceItems(items, cur, (d, w) -> {
                    Prefs.gameWindow(app, g.titleId,
                            w == 0 ? null : Prefs.WINDOWS[w - 1]);
                    keepAdvanced(app, g);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The display sheet; the second choice stretches the picture. */
    private static void display(MainActivity app, Game g, Runnable again) {
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_display), g.name))
                .setSingleChoiceItems(Tx.arr(R.array.arr_display),
                        Prefs.stretch(app, g.titleId) ? 1 : 0, (d, w) -> {
                            // Item 1 stores stretch and item 0 stores no stretch.
                            Prefs.stretch(app, g.titleId, w == 1);
                            d.dismiss();
                            again.run();
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The controller button labels sheet. */
    private static void xbox(MainActivity app, Game g, Runnable again) {
        String[] wired = Tx.arr(R.array.arr_xbox);
        String[] items = new String[wired.length + 1];
        items[0] = Tx.s(R.string.game_default_settings_value,
                Prefs.xboxLabel(Prefs.xboxButtons(app)));
        System.arraycopy(wired, 0, items, 1, wired.length);
        // Item 0 follows the app setting. A game's own label set checks its index plus one, and
        // picking w stores w - 1, or null for item 0.
        int cur = Prefs.ownXboxButtons(app, g.titleId)
                ? Prefs.xboxButtons(app, g.titleId) + 1 : 0;
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_xbox_button_labels), g.name))
                .setSingleChoiceItems(items, cur, (d, w) -> {
                    Prefs.xboxButtons(app, g.titleId, w == 0 ? null : w - 1);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The frame rate cap sheet: pace caps for limited games and games
     *  with their own rate caps, else the app's cap list. */
    private static void cap(MainActivity app, Game g, Runnable again) {
        // Games with own rate caps, and limited games, choose from pace tiers. The tiers come
        // first and, for a profile with an fps profile, one more "game's own" row comes last.
        if (Prefs.limited(g.titleId) || Prefs.ownRateCaps(app, g.titleId)) {
            int[] tiers = Prefs.paceCaps(app, g.titleId);
            boolean profile = Prefs.fpsProfile(g.titleId);
            String[] items = new String[tiers.length + (profile ? 2 : 1)];
            int def = Prefs.profileLimit(g.titleId);
            Integer rec = Prefs.recCap(app, g.titleId);
            // The first row's label, in priority order: the game picks its own, then the
            // recommended cap, then this game's default limit, then the app cap. Picking it always
            // clears the game's value.
            items[0] = Prefs.ownRateCaps(app, g.titleId)
                    ? Tx.s(R.string.game_this_game_picks_its_own)
                    : rec != null
                    ? Tx.s(R.string.game_recommended_value, Prefs.paceLabel(g.titleId, rec))
                    : def > 0 ? Tx.s(R.string.game_default_this_games,
                                    Prefs.paceLabel(g.titleId, Prefs.paceOf(def)))
                            : Tx.s(R.string.game_default_settings_value,
                                    Prefs.paceLabel(g.titleId,
                                                    Prefs.paceOf(Prefs.fpsCap(app))));
            int cur = Prefs.paceCap(app, g.titleId);
            // With an fps profile and a stored pace of 0, the last row starts checked. An own cap
            // equal to a tier then moves the check to that tier.
            int sel = profile && cur == 0 ? items.length - 1 : 0;
            // The last row leaves the rate to the game.
            if (profile) items[items.length - 1] = Tx.s(R.string.game_the_game_s_own);
            for (int i = 0; i < tiers.length; i++) {
                items[i + 1] = Prefs.paceLabel(g.titleId, tiers[i]);
                if (Prefs.ownFpsCap(app, g.titleId) && tiers[i] == cur) sel = i + 1;
            }
            new PadFocus.Builder(app)
                    .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_frame_rate_cap), g.name))
                    .setSingleChoiceItems(items, sel, (d, w) -> {
                        // Mapping back: item 0 stores null, the last row under a profile stores
                        // -1, and any other item w stores `tiers[w - 1]`. Example: two tiers with
                        // a profile gives items first, tier 0, tier 1, own, and w = 3 stores -1.
                        Prefs.fpsCap(app, g.titleId,
                                w == 0 ? null
                                        : profile && w == items.length - 1
                                                ? -1 : tiers[w - 1]);
                        d.dismiss();
                        again.run();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
            return;
        }
        // The app list has the first row, then the -1 row, then the fixed caps, so cap i sits at
        // item i + 2.
        String[] items = new String[Prefs.FPS_CAPS.length + 2];
        Integer rec = Prefs.recCap(app, g.titleId);
        items[0] = firstLabel(rec != null ? MainActivity.capLabel(rec) : null,
                MainActivity.capLabel(Prefs.fpsCap(app)));
        items[1] = MainActivity.capLabel(-1);
        boolean ownCap = Prefs.ownFpsCap(app, g.titleId);
        int saved = Prefs.fpsCap(app, g.titleId);
        // A stored negative own cap checks the -1 row. An own cap equal to a listed cap checks
        // that cap, and anything else checks the first row.
        int sel = ownCap && saved < 0 ? 1 : 0;
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            items[i + 2] = MainActivity.capLabel(Prefs.FPS_CAPS[i]);
            if (ownCap && Prefs.FPS_CAPS[i] == saved) sel = i + 2;
        }
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_frame_rate_cap), g.name))
                .setSingleChoiceItems(items, sel, (d, w) -> {
                    Prefs.fpsCap(app, g.titleId,
                            w == 0 ? null : w == 1 ? -1 : Prefs.FPS_CAPS[w - 2]);
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The GPU driver sheet: recommended or default, the system
     *  driver, then the installed drivers. */
    private static void driver(MainActivity app, Game g, Runnable again) {
        List<GpuDriver.Info> installed = GpuDriver.installed(app);
        GpuDriver.Info global = GpuDriver.selected(app);
        List<String> items = new ArrayList<>();
        String rec = Prefs.recommendedDriver(app, g.titleId);
        // The recommended driver, if any, heads the list, with ":system" turned into "system" for
        // its name. Otherwise the first row names the app's driver. Either way, picking it clears
        // the game's choice.
        items.add(rec != null
                ? Tx.s(R.string.game_recommended_value,
                        Prefs.recName(app, g.titleId, "driver", ":system".equals(rec) ? "system" : rec))
                : Tx.s(R.string.game_default_main_screens,
                        global == null ? Tx.s(R.string.common_system) : global.label()));
        items.add(Tx.s(R.string.game_system_the_phone_s_own));
        String choice = GpuDriver.choice(app, g.titleId);
        // ":system" checks item 1, and an installed driver whose folder name matches checks its
        // row. A null or unknown choice checks item 0.
        int sel = choice != null && choice.equals(":system") ? 1 : 0;
        for (int i = 0; i < installed.size(); i++) {
            items.add(installed.get(i).label());
            if (choice != null && installed.get(i).dir.getName().equals(choice)) sel = i + 2;
        }
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_gpu_driver), g.name))
                .setSingleChoiceItems(items.toArray(new String[0]), sel, (d, w) -> {
                    // Item 0 clears the choice, item 1 stores ":system", and any later item stores
                    // the installed driver's folder name.
                    GpuDriver.choice(app, g.titleId,
                            w == 0 ? null : w == 1 ? ":system" : installed.get(w - 2).dir.getName());
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The extra environment sheet: one variable per line. */
    private static void env(MainActivity app, Game g, Runnable again) {
        EditText text = new EditText(app);
        // Multi-line plain text without suggestions, so variable names are not autocorrected.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        text.setMinLines(4);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(13);
        text.setHint("DM_WATCH_STALL=25");
        text.setText(Prefs.gameEnv(app, g.titleId));
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.small(app, Tx.s(R.string.game_extra_env_explain, g.name)));
        Ui.add(box, text, 8);
        Ui.sheet(app, Tx.s(R.string.game_title_for, Tx.s(R.string.game_extra_environment), g.name), box)
                .setPositiveButton(Tx.s(R.string.game_save), (d, w) -> {
                    // Save stores the text as typed, and Clear stores null. Both rebuild so the
                    // row's line count updates.
                    Prefs.gameEnv(app, g.titleId, text.getText().toString());
                    again.run();
                })
                .setNeutralButton(Tx.s(R.string.game_clear), (d, w) -> {
                    Prefs.gameEnv(app, g.titleId, null);
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The first row of a choice: the recommended value if any, else
     *  the app setting. */
    private static String firstLabel(String recommended, String effective) {
        // The recommended value wins the first row's label. Without one, the row shows the app
        // setting.
        return recommended != null
                ? Tx.s(R.string.game_recommended_value, recommended) : Tx.s(R.string.game_default_settings_value, effective);
    }

    /** The name of a recommended choice, or null. */
    private static String recLabel(String[] names, String[] choices,
            String choice) {
        // Null when the choice is not found or its index falls outside the names, so a missing
        // recommendation falls back to the app setting in `firstLabel`.
        int i = Recommend.index(choices, choice);
        return i >= 0 && i < names.length ? names[i] : null;
    }

    /** A choice with a default row first; null goes to the consumer
     *  for the default, else the picked index. */
    private static void choose(MainActivity app, String title, String[] names,
            String global, boolean ownSet, int own,
            Consumer<Integer> set, Runnable again) {
        String[] items = new String[names.length + 1];
        items[0] = global;
        System.arraycopy(names, 0, items, 1, names.length);
        new PadFocus.Builder(app)
                .setTitle(title)
                .setSingleChoiceItems(items,
                        ownSet ? own + 1 : 0, (d, w) -> {
                            set.accept(w == 0 ? null : w - 1);
                            d.dismiss();
                            again.run();
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The console mode index in use: the game's own, else the default. */
    private static int modeIndex(MainActivity app, Profile lp, String titleId) {
        int own = Prefs.opMode(app, titleId);
        // The stored mode is flipped into an index. Example: opMode 0 gives index 1, and opMode 1
        // gives index 0. A negative value means none is stored.
        if (own >= 0) return 1 - own;
        return defaultModeIndex(app, lp, titleId);
    }

    /** The console mode index the profile starts in. */
    private static int defaultModeIndex(MainActivity app, Profile lp,
            String titleId) {
        // With no profile the default is index 0. Otherwise the profile's start mode for the
        // stored start window is flipped the same way.
        if (lp == null) return 0;
        return 1 - lp.startMode(Prefs.startWindow(app, titleId));
    }

    /** The console mode sheet. */
    private static void consoleMode(MainActivity app, Game g, Runnable again) {
        var lp = Profile.of(g.titleId);
        // The consumer flips back when storing. Picking index 0 stores opMode 1, and the default
        // row stores -1.
        int own = Prefs.opMode(app, g.titleId);
        choose(app, Tx.s(R.string.game_title_for, Tx.s(R.string.game_console_mode), g.name),
                new String[] { Profile.modeName(0), Profile.modeName(1) },
                Tx.s(R.string.game_default_value,
                        Profile.modeName(defaultModeIndex(app, lp, g.titleId))),
                own >= 0, own >= 0 ? 1 - own : 0,
                w -> Prefs.opMode(app, g.titleId, w == null ? -1 : 1 - w), again);
    }

    private static void upscaler(MainActivity app, Game g, Runnable again) {
        // The first row names the recommended upscaler when there is one, else the app's mode.
        String[] names = Tx.arr(R.array.arr_upscaler_modes);
        choose(app, Tx.s(R.string.game_title_for, Tx.s(R.string.common_upscaler), g.name), names,
                firstLabel(recLabel(names, Recommend.UPSCALERS,
                        Prefs.rec(app, g.titleId, "upscaler")),
                        names[GameUpscaler.mode(app)]),
                GameUpscaler.ownMode(app, g.titleId),
                GameUpscaler.mode(app, g.titleId),
                i -> GameUpscaler.mode(app, g.titleId, i), again);
    }

    private static void sharpness(MainActivity app, Game g, Runnable again) {
        // FSR sharpness and screen sharpness read and write the same sharpness value, so changing
        // one also changes the other.
        String[] names = Tx.arr(R.array.arr_fsr_sharp);
        choose(app, Tx.s(R.string.game_title_for, Tx.s(R.string.common_fsr_sharpness), g.name), names,
                firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(app))),
                GameUpscaler.ownSharp(app, g.titleId),
                GameUpscaler.sharpIndex(
                        GameUpscaler.sharp(app, g.titleId)),
                i -> GameUpscaler.sharp(app, g.titleId,
                        i == null ? null : GameUpscaler.SHARPS[i]), again);
    }

    private static void screenScale(MainActivity app, Game g,
            Runnable again) {
        String[] names = Tx.arr(R.array.arr_screen_scale);
        // The first row names this title's default screen scaling, not an app-wide value.
        choose(app, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_scaling), g.name), names,
                Tx.s(R.string.game_default_value, Tx.arr(R.array.arr_screen_scale)[GameUpscaler.screenDefault(app, g.titleId)]),
                GameUpscaler.ownScreen(app, g.titleId), GameUpscaler.screen(app, g.titleId),
                i -> GameUpscaler.screen(app, g.titleId, i), again);
    }

    private static void screenSharp(MainActivity app, Game g,
            Runnable again) {
        String[] names = Tx.arr(R.array.arr_fsr_sharp);
        choose(app, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_sharpness), g.name), names,
                firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(app))),
                GameUpscaler.ownSharp(app, g.titleId),
                GameUpscaler.sharpIndex(
                        GameUpscaler.sharp(app, g.titleId)),
                i -> GameUpscaler.sharp(app, g.titleId,
                        i == null ? null : GameUpscaler.SHARPS[i]), again);
    }

    private static void dlssMode(MainActivity app, Game g, Runnable again) {
        String[] names = Tx.arr(R.array.arr_dlss_modes);
        // Without a recommendation, the first row is labelled with the first DLSS mode name.
        choose(app, Tx.s(R.string.game_title_for, Tx.s(R.string.common_game_upscaler), g.name), names,
                firstLabel(recLabel(names, Recommend.DLSS_MODES,
                        Prefs.rec(app, g.titleId, "upscaler")),
                        names[0]),
                GameUpscaler.ownDlssMode(app, g.titleId), GameUpscaler.dlssMode(app, g.titleId),
                i -> GameUpscaler.dlssMode(app, g.titleId, i), again);
    }

    private static void clarity(MainActivity app, Game g, Runnable again) {
        StepSlider.dialog(app,
                Tx.s(R.string.game_motion_clarity), " \u00B7 " + g.name, DlssTune.clarityNames(),
                GameUpscaler.clarity(app, g.titleId), CLARITY_LEFT, CLARITY_RIGHT,
                DlssTune.clarityName(DlssTune.CLARITY_DEFAULT),
                GameUpscaler.ownClarity(app, g.titleId),
                i -> GameUpscaler.clarity(app, g.titleId, i), again);
    }

    /** The sharpening slider; its title follows the upscaler mode. */
    private static void dlssSharp(MainActivity app, Game g,
            Runnable again) {
        StepSlider.dialog(app,
                DlssTune.sharpTitle(GameUpscaler.dlssMode(app, g.titleId)),
                " \u00B7 " + g.name, DlssTune.sharpNames(), GameUpscaler.dlssSharp(app, g.titleId),
                Tx.s(R.string.game_softer), Tx.s(R.string.game_sharper),
                DlssTune.sharpName(DlssTune.SHARP_DEFAULT),
                GameUpscaler.ownDlssSharp(app, g.titleId),
                i -> GameUpscaler.dlssSharp(app, g.titleId, i), again);
    }

    private static void texDetail(MainActivity app, Game g, Runnable again) {
        // Texture detail has no end labels. Its default row names this title's default detail.
        StepSlider.dialog(app,
                Tx.s(R.string.game_texture_detail), " \u00B7 " + g.name, Prefs.texDetailNames(),
                Prefs.texDetail(app, g.titleId), null,
                null, Prefs.texDetailNames()[
                        Prefs.texDetailDefault(g.titleId)],
                Prefs.ownTexDetail(app, g.titleId),
                i -> Prefs.texDetail(app, g.titleId, i), again);
    }

    private static void motionSens(MainActivity app, Game g, Runnable again) {
        StepSlider.dialog(app,
                Tx.s(R.string.game_motion_sensitivity), " \u00B7 " + g.name, Prefs.MOTION_NAMES,
                Prefs.motionSens(app, g.titleId), "Slower", "Faster",
                Prefs.MOTION_NAMES[Prefs.MOTION_DEFAULT],
                Prefs.ownMotionSens(app, g.titleId),
                i -> Prefs.motionSens(app, g.titleId, i), again);
    }

    /** The game volume slider; steps are stored as percent. */
    private static void volume(MainActivity app, Game g, Runnable again) {
        // The slider works in steps and the preference in percent. The stored value is converted
        // to a step for display, and a picked step back to percent, with null clearing the game's
        // own volume.
        StepSlider.dialog(app,
                Tx.s(R.string.common_volume), " \u00B7 " + g.name, AppVolume.names(),
                AppVolume.stepOf(Prefs.volume(app, g.titleId)),
                AppVolume.label(AppVolume.MIN), AppVolume.label(AppVolume.MAX),
                AppVolume.label(Prefs.volume(app)),
                Prefs.ownVolume(app, g.titleId),
                i -> Prefs.volumeOwn(app, g.titleId,
                        i == null ? null : AppVolume.pctOfStep(i)), again);
    }

    private static void drs(MainActivity app, Game g, Runnable again) {
        DrsSlider.dialog(app, " \u00B7 " + g.name,
                Prefs.drs(app, g.titleId),
                firstLabel(recLabel(Prefs.DRS_NAMES, Recommend.DRS_VALUES,
                        Prefs.rec(app, g.titleId, "drs")),
                        Prefs.DRS_NAMES[Prefs.drs(app)]),
                Prefs.ownDrs(app, g.titleId), i -> Prefs.drs(app, g.titleId, i), again);
    }

    /** The aspect ratios a profile offers: the W:H values of its
     *  variants, its camera aspects, and "screen" when either is
     *  there. */
    static List<String> aspects(Profile lp) {
        List<String> a = new ArrayList<>();
        // No profile offers no ratios, so the aspect row is hidden.
        if (lp == null) return a;
        // Variants are "key=W:H" pairs. Example: "a=4:3,b=wide" adds only "4:3". The key must be
        // non-empty, and the value must be digits, a colon and digits.
        for (String s : lp.variants.split(",")) {
            int eq = s.indexOf('=');
            if (eq > 0 && s.substring(eq + 1).matches("[0-9]+:[0-9]+"))
                a.add(s.substring(eq + 1));
        }
        // Camera aspects are added unless already listed. An empty list splits to one empty
        // string, which fails the pattern.
        for (String s : lp.cameraAspects.split(",")) {
            if (s.matches("[0-9]+:[0-9]+") && !a.contains(s))
                a.add(s);
        }
        // "screen" comes last and only when camera aspects exist or the profile has a "screen"
        // variant.
        if (!lp.cameraAspects.isEmpty() || lp.aspectVariant("screen") != null)
            a.add("screen");
        return a;
    }

    /** The aspect row's value. */
    static String aspectLabel(Context c, String titleId) {
        String ratio = Prefs.aspect(c, titleId);
        var lp = Profile.of(titleId);
        // A stored ratio counts only if the profile still offers it. Anything else, including
        // null, shows the shipped 16:9 label.
        if ("screen".equals(ratio) && aspects(lp).contains(ratio))
            return "Screen shape";
        if (ratio != null && aspects(lp).contains(ratio))
            return ratio + (lp.aspectVariant(ratio) != null
                    ? Tx.s(R.string.game_aspect_native) : Tx.s(R.string.game_aspect_3d_view));
        return "16:9 (as shipped)";
    }

    private static void aspect(MainActivity app, Game g, Runnable again) {
        var ratios = aspects(Profile.of(g.titleId));
        String[] items = new String[ratios.size() + 1];
        items[0] = Tx.s(R.string.game_16_9_as_shipped);
        for (int i = 0; i < ratios.size(); i++)
            items[i + 1] = "screen".equals(ratios.get(i))
                    ? "Screen shape (the picture fills the window; applies at the next start)"
                    : ratios.get(i) + (Profile.of(g.titleId)
                            .aspectVariant(ratios.get(i)) != null
                                ? Tx.s(R.string.game_aspect_native_laid_out, ratios.get(i)) : Tx.s(R.string.game_aspect_3d_follows));
        String cur = Prefs.aspect(app, g.titleId);
        // Null checks the shipped row. A stored ratio at list index k checks k + 1, and one no
        // longer offered also checks the shipped row.
        int sel = cur == null ? 0 : Math.max(0, ratios.indexOf(cur) + 1);
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_aspect_ratio), g.name))
                .setSingleChoiceItems(items, sel, (d, w) -> {
                    Prefs.aspect(app, g.titleId,
                            w == 0 ? null : ratios.get(w - 1));
                    d.dismiss();
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The value as it is; whether the game has its own is not shown. */
    static String dflt(boolean own, String value) {
        return own ? value : value;
    }
}
