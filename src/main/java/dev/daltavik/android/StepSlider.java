/*
 * Builds a slider whose positions are indices into a steps array, with a heading of the form
 * "name: step". view wires a SeekBar ranging from 0 to steps.length-1, keeps the heading on the
 * thumb and reports user moves through onStep. dialog embeds that view, reads the SeekBar back as
 * the layout's first child and can add a checkbox that falls back to a default step, returning the
 * choice only on OK.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * A titled, discretely stepped slider. {@link #view} applies each step as it
 * lands; {@link #dialog} commits the value on OK.
 */
final class StepSlider {
    private StepSlider() {}

    /** The heading every slider wears. */
    static String title(String name, String[] steps, int idx) {
        // idx must be a valid index into steps.
        return name + ": " + steps[idx];
    }

    /**
     * The slider alone: a title that follows the thumb, the track, and optional
     * anchor labels beneath its ends — the same markup however it is shown.
     */
    static LinearLayout view(Context ctx, String name, String[] steps, int idx,
                             String lo, String hi, Consumer<String> setTitle, IntConsumer onStep) {
        LinearLayout v = new LinearLayout(ctx);
        v.setOrientation(LinearLayout.VERTICAL);
        // The first heading is set here because the progress is set below before any listener is
        // attached, so no callback reports it.
        setTitle.accept(title(name, steps, idx));

        SeekBar bar = new SeekBar(ctx);
        // A max of steps.length-1 makes progress the step index itself, e.g. five steps give
        // positions 0 to 4.
        bar.setMax(steps.length - 1);
        bar.setProgress(idx);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                // track the thumb, not the committed value — the user is choosing
                setTitle.accept(title(name, steps, p));
                // Moves made in code, such as the dialog's default checkbox setting the bar, still
                // update the heading but never reach onStep.
                if (fromUser) onStep.accept(p);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        v.addView(bar);

        if (lo != null || hi != null) {
            // Anchor labels beneath both ends of the track
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView tl = new TextView(ctx), th = new TextView(ctx);
            tl.setText(lo == null ? "" : lo);
            th.setText(hi == null ? "" : hi);
            tl.setTextSize(12);
            th.setTextSize(12);
            th.setGravity(Gravity.END);
            // Zero width with equal weight 1 splits the row into halves, so the right-aligned hi
            // label ends under the track's right end.
            row.addView(tl, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(th, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            v.addView(row);
        }
        return v;
    }

    /**
     * The slider in a titled dialog that commits on OK. {@code defaultLabel}
     * non-null adds a "default value" checkbox: while it is checked the slider
     * is disabled and set to that step, and OK passes {@code null} to
     * {@code onConfirm}. The box starts checked unless {@code own} says the
     * game has a value of its own. {@code onClose} runs after {@code onConfirm}.
     */
    static void dialog(Context ctx, String name, String unit, String[] steps, int idx,
                       String lo, String hi, String defaultLabel, boolean own,
                       Consumer<Integer> onConfirm, Runnable onClose) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20);
        box.setPadding(pad, pad / 2, pad, 0);

        // The one-element array lets the title callback reach the dialog, which exists only after
        // the view is built; updates before that are dropped and the builder sets the first title.
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout slider = view(ctx, name, steps, idx, lo, hi,
                s -> { if (dlg[0] != null) dlg[0].setTitle(s + unit); }, v -> {});
        // This cast relies on view adding the SeekBar as its first child.
        SeekBar bar = (SeekBar) slider.getChildAt(0);

        CheckBox inherit = null;
        if (defaultLabel != null) {
            inherit = new CheckBox(ctx);
            inherit.setText(Tx.s(R.string.game_default_value, defaultLabel));
            // def is -1 when defaultLabel is not one of the steps; the checkbox then only disables
            // the bar without moving it.
            int def = Arrays.asList(steps).indexOf(defaultLabel);
            Consumer<Boolean> apply = on -> {
                bar.setEnabled(!on);
                slider.setAlpha(on ? 0.4f : 1f);
                if (on && def >= 0) bar.setProgress(def);
            };
            inherit.setChecked(!own);
            // apply runs once directly because the listener below is attached after setChecked, so
            // the bar's first state would otherwise not follow the box.
            apply.accept(!own);
            inherit.setOnCheckedChangeListener((b, on) -> apply.accept(on));
            box.addView(inherit);
        }
        // An effectively final copy is needed for the OK lambda to read the box.
        CheckBox inheritBox = inherit;
        box.addView(slider);

        dlg[0] = new PadFocus.Builder(ctx)
                .setTitle(title(name, steps, bar.getProgress()) + unit)
                .setView(box)
                .setPositiveButton(android.R.string.ok,
                        (d, w) -> { onConfirm.accept((inheritBox != null && inheritBox.isChecked()) ? null : bar.getProgress()); onClose.run(); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }
}
