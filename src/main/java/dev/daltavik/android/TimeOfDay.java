/*
 * The clock a game sees in place of the phone's: the row's label and the dialog that sets it.
 * The value is the launcher-wide time_override, a "yyyy-MM-dd HH:mm" text, or empty for the
 * phone's own clock. The dialog offers the phone's clock or a date and time typed in that form; a
 * text that is not a real date and time is refused with a message and nothing is stored.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The in-game clock override. */
final class TimeOfDay {

    private TimeOfDay() {
    }

    /** The form a stored time has. */
    static final String FORMAT = "yyyy-MM-dd HH:mm";

    /** The stored time, or the phone's clock when none is set. */
    static String label(Context context) {
        String time = Prefs.timeOverride(context);
        return time.isEmpty() ? Tx.s(R.string.game_the_phone_s_clock) : time;
    }

    /** The text in the stored form, or null when it is not a real date and time. */
    static String parse(String text) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.ROOT);
        format.setLenient(false);
        try {
            return format.format(format.parse(text.trim()));
        } catch (ParseException e) {
            return null;
        }
    }

    /** The choice of the phone's clock or a typed date and time; again runs after a change. */
    static void dialog(Activity app, Runnable again) {
        String[] items = {Tx.s(R.string.game_the_phone_s_clock), Tx.s(R.string.game_pick_a_date_and_time)};
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.common_time_of_day))
                .setSingleChoiceItems(items, Prefs.timeOverride(app).isEmpty() ? 0 : 1, (d, w) -> {
                    d.dismiss();
                    if (w == 0) {
                        Prefs.timeOverride(app, null);
                        again.run();
                    } else {
                        pick(app, again);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The date and time field, starting from the stored time or now. */
    private static void pick(Activity app, Runnable again) {
        EditText field = new EditText(app);
        field.setInputType(InputType.TYPE_CLASS_DATETIME);
        String stored = Prefs.timeOverride(app);
        field.setText(stored.isEmpty() ? new SimpleDateFormat(FORMAT, Locale.ROOT).format(new Date()) : stored);
        field.setHint(FORMAT);
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_pick_a_date_and_time))
                .setView(field)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String time = parse(field.getText().toString());
                    if (time == null) {
                        Toast.makeText(app, Tx.s(R.string.game_not_a_valid_date_time), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Prefs.timeOverride(app, time);
                    again.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }
}
