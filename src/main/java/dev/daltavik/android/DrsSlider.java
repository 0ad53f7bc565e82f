/*
 * The dynamic resolution dialog of a game: a slider over the levels of Prefs.DRS_NAMES whose title
 * says how far the resolution may drop, and a box that leaves the game on its default level. The
 * box's text arrives ready to show ("Recommended: ..." or "Default (Settings): ..."). OK stores the
 * level, or null while the box is ticked, then runs again.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.function.Consumer;

/** The dynamic resolution slider dialog. */
final class DrsSlider {

    private DrsSlider() {
    }

    /** The title for a level: native resolution when off, else up to 100 % from the level's share. */
    static String title(int level) {
        return level <= 0 ? Tx.s(R.string.game_drs_title_native)
                : Tx.s(R.string.game_drs_title_to_100) + " \u00B7 " + Prefs.DRS_NAMES[level];
    }

    /**
     * Shows the dialog. {@code own} tells whether the game has a level of its own; without one the
     * default box starts ticked and the slider disabled.
     */
    static void dialog(Context app, String unit, int level, String defaultLabel, boolean own,
                       Consumer<Integer> set, Runnable again) {
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(app, 20);
        box.setPadding(pad, pad / 2, pad, 0);
        AlertDialog[] dlg = new AlertDialog[1];
        int[] at = {level};
        // The title follows the user's moves with the level's own wording, not StepSlider's heading.
        LinearLayout slider = StepSlider.view(app, "", Prefs.DRS_NAMES, level, Prefs.DRS_NAMES[0],
                Prefs.DRS_NAMES[Prefs.DRS_NAMES.length - 1], s -> { }, i -> {
                    at[0] = i;
                    if (dlg[0] != null) dlg[0].setTitle(title(i) + unit);
                });
        SeekBar bar = (SeekBar) slider.getChildAt(0);
        CheckBox inherit = new CheckBox(app);
        inherit.setText(defaultLabel);
        Consumer<Boolean> apply = on -> {
            bar.setEnabled(!on);
            slider.setAlpha(on ? 0.4f : 1f);
        };
        inherit.setChecked(!own);
        apply.accept(!own);
        inherit.setOnCheckedChangeListener((b, on) -> apply.accept(on));
        box.addView(inherit);
        box.addView(slider);
        dlg[0] = new PadFocus.Builder(app)
                .setTitle(title(level) + unit)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    set.accept(inherit.isChecked() ? null : at[0]);
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }
}
