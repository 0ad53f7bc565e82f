/*
 * Builds the mapping editor's dialogs. forDefault and forGame hand edit the stored spec, a label
 * layout, and save and reset callbacks that write preferences and then run onChange. edit parses
 * the spec into one PadMap that lives as long as the dialog and lists one row per Switch button.
 * Tapping a row opens capture, and the captured source is applied with PadMap.assign before every
 * row is refreshed. Save stores the spec, Reset clears it, and Cancel leaves the preferences
 * untouched.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The gamepad mapping editor's dialogs, shared by the global mapping and the per-game mapping.
 */
final class PadMapUi {
    private PadMapUi() {}

    /** The global mapping. */
    static void forDefault(Activity act, Runnable onChange) {
        // Save stores the spec as the global mapping; reset stores the empty string, which summary
        // reports as Default and parse reads as the layout's defaults.
        edit(act, Tx.s(R.string.common_button_mapping), Tx.s(R.string.game_for_every_game_without_its),
                Prefs.padMap(act),
                labelled(Prefs.xboxButtons(act)),
                spec -> {
                    Prefs.padMapDefault(act, spec);
                    onChange.run();
                },
                Tx.s(R.string.game_reset_to_default),
                () -> {
                    Prefs.padMapDefault(act, "");
                    onChange.run();
                });
    }

    /** One game's mapping. */
    static void forGame(Activity act, Game g, Runnable onChange) {
        String id = g.titleId;
        edit(act, Tx.s(R.string.game_title_for, Tx.s(R.string.common_button_mapping), g.name),
                Tx.s(R.string.game_mapping_for_game_only, g.name),
                Prefs.padMap(act, id),
                labelled(Prefs.xboxButtons(act, id)),
                spec -> {
                    Prefs.padMap(act, id, spec);
                    onChange.run();
                },
                Tx.s(R.string.game_reset_to_default),
                () -> {
                    // A game's reset stores null rather than an empty string.
                    Prefs.padMap(act, id, null);
                    onChange.run();
                });
    }

    /** The row text: the global mapping when titleId is null, else that game's. */
    static String label(Activity act, String titleId) {
        // Uses the same layout choice as the editor, so the row text and the editor's defaults
        // agree.
        if (titleId == null) return PadMap.summary(Prefs.padMap(act), labelled(Prefs.xboxButtons(act)));
        return PadMap.gameLabel(Prefs.ownPadMap(act, titleId), Prefs.padMap(act, titleId),
                labelled(Prefs.xboxButtons(act, titleId)));
    }

    /**
     * The label layout for the defaults: 2 as chosen, 1 on an "AYN Thor" with a pad that uses
     * the Thor labels, else 0.
     */
    private static int labelled(int xbox) {
        // Only a stored 2 passes straight through; any other value, including 1, goes on to the
        // model and device check.
        if (xbox == 2) return 2;
        if (!"AYN Thor".equals(Build.MODEL)) return 0;
        // Scans every connected input device, and one matching pad is enough, so the result can
        // change as pads connect and disconnect.
        for (int id : InputDevice.getDeviceIds())
            if (GameActivity.usesThorLabels(InputDevice.getDevice(id))) return 1;
        return 0;
    }

    private static void edit(Activity act, String title, String hint, String spec, int xbox,
            Consumer<String> onSave, String resetLabel, Runnable onReset) {
        // One map is shared by all row taps and capture callbacks, so successive captures build on
        // each other until Save.
        PadMap map = PadMap.parse(spec, xbox);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.small(act, hint + " " + Tx.s(R.string.game_tap_a_switch_button)));

        // Indexed by Switch button rather than list position, so both refresh and the build loop
        // reach a row by its bit.
        Ui.Setting[] rows = new Ui.Setting[PadMap.SWITCH.length];
        final Runnable refresh = () -> {
            for (int bit : PadMap.EDIT_ORDER)
                rows[bit].value(Tx.s(R.string.game_controller_colon, map.pressedBy(bit)));
        };
        for (int bit : PadMap.EDIT_ORDER) {
            final int which = bit;
            Ui.Setting row = new Ui.Setting(act, "🎮",
                    Tx.s(R.string.game_switch_button, PadMap.SWITCH_NAMES[bit]),
                    v -> capture(act, which, source -> {
                        // assign may also move or free another source, so every row is refreshed,
                        // not only this one.
                        map.assign(source, which);
                        refresh.run();
                    })).chevron(act);
            Ui.add(col, row.view, 0);
            rows[bit] = row;
        }
        // Fills every row's value once before the sheet is shown.
        refresh.run();

        // Save passes the empty string when no source is set, so an untouched map stores the same
        // value as the global reset; any assign sets entries, so after a capture the full spec is
        // saved.
        Ui.sheet(act, title, col)
                .setPositiveButton(Tx.s(R.string.game_save), (d, w) -> onSave.accept(map.edited() ? map.spec() : ""))
                .setNeutralButton(resetLabel, (d, w) -> onReset.run())
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** Captures the next gamepad press for a Switch button and hands its source to onPick once. */
    private static void capture(Activity act, int which, IntConsumer onPick) {
        // The body is made focusable and takes focus once shown, so the joystick motion listener
        // attached to it gets events.
        FrameLayout body = new FrameLayout(act);
        TextView msg = Ui.small(act, Tx.s(R.string.game_press_button_for_switch, PadMap.SWITCH_NAMES[which]));
        msg.setTextSize(16);
        body.addView(msg);
        body.setFocusable(true);
        body.setFocusableInTouchMode(true);

        AlertDialog dialog = Ui.sheet(act,
                Tx.s(R.string.game_switch_button, PadMap.SWITCH_NAMES[which]), body)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .create();
        // A one-element array lets the lambdas change the flag. finish ignores negative sources
        // and every call after the first, so onPick runs once even if a key release and an axis
        // move both arrive.
        final boolean[] done = {false};
        IntConsumer finish = src -> {
            if (!done[0] && src >= 0) {
                done[0] = true;
                onPick.accept(src);
                dialog.dismiss();
            }
        };
        // Keys: only those that map to a source are consumed; the press counts on release.
        dialog.setOnKeyListener((d, code, e) -> {
            int src = PadMap.sourceOfKey(code);
            // Unmapped keys return false, so the dialog's default key handling, such as Back,
            // still runs.
            if (src < 0) return false;
            // The down press is consumed but ignored; the source is picked and the dialog
            // dismissed only on release.
            if (e.getAction() == KeyEvent.ACTION_UP) finish.accept(src);
            return true;
        });
        // Analog triggers and hat axes from joystick motion events.
        body.setOnGenericMotionListener((v, e) -> {
            // Only joystick MOVE events are handled; anything else returns false.
            if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                    || e.getAction() != MotionEvent.ACTION_MOVE) return false;
            // The trigger or brake axis past half travel counts as L2, and it is checked before R2
            // and the hat, so one event picks at most one source; hat X is checked before hat Y.
            if (Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.5f)
                finish.accept(PadMap.source("BUTTON_L2"));
            else if (Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)) > 0.5f)
                finish.accept(PadMap.source("BUTTON_R2"));
            else if (e.getAxisValue(MotionEvent.AXIS_HAT_X) < -0.5f) finish.accept(PadMap.source("DPAD_LEFT"));
            else if (e.getAxisValue(MotionEvent.AXIS_HAT_X) > 0.5f) finish.accept(PadMap.source("DPAD_RIGHT"));
            else if (e.getAxisValue(MotionEvent.AXIS_HAT_Y) < -0.5f) finish.accept(PadMap.source("DPAD_UP"));
            else if (e.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0.5f) finish.accept(PadMap.source("DPAD_DOWN"));
            // Joystick moves below every threshold are still consumed.
            return true;
        });
        dialog.setOnShowListener(d -> body.requestFocus());
        dialog.show();
    }
}
