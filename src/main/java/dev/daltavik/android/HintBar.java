/*
 * Shows a horizontal, pill-backed strip of hints, each an optional key badge followed by a
 * one-line label. set() rebuilds every child view from its rows and shows the strip, or hides it
 * when given no rows. The bar starts hidden and never takes focus, clicks or accessibility
 * attention. hasPad is a separate static check over the currently attached input devices.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InputDevice;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HintBar extends LinearLayout {
    static final int ROOM_DP = 44;

    HintBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        int dp = Ui.dp(context, 1);
        setPadding(12 * dp, 6 * dp, 12 * dp, 6 * dp);
        // Keeps the red, green and blue of the card color and replaces its alpha byte with a fixed
        // one, so the strip is a translucent version of the card color.
        setBackground(Ui.round(0xd8000000 | (Ui.col(context, R.color.bn_card) & 0xffffff), Ui.dp(context, 999), 0, 0));
        setVisibility(GONE);
    }

    /**
     * Each row needs at least two entries: row[0] is the badge text, or null for no badge, and
     * row[1] is the label. A shorter row throws ArrayIndexOutOfBoundsException. Calling it again
     * replaces all earlier hints.
     */
    void set(String[]... rows) {
        removeAllViews();
        if (rows.length == 0) {
            setVisibility(GONE);
            return;
        }
        Context context = getContext();
        int dp = Ui.dp(context, 1);
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            String key = row[0];
            String label = row[1];
            if (key != null) {
                TextView badge = Ui.text(context, key, 11, R.color.bn_on_banana, 800);
                badge.setGravity(Gravity.CENTER);
                badge.setIncludeFontPadding(false);
                badge.setBackground(Ui.round(Ui.col(context, R.color.bn_banana), Ui.dp(context, 999), 0, 0));
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, 20 * dp);
                badge.setMinWidth(20 * dp);
                int padding = 5 * dp;
                badge.setPadding(padding, 0, padding, 0);
                addView(badge, params);
            }

            TextView text = Ui.text(context, label, 12, R.color.bn_text_2, 600);
            text.setMaxLines(1);
            text.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The start margin separates label from badge only when a badge was added. The end
            // margin below goes between rows but not after the last one, so the strip has no
            // trailing gap.
            params.setMarginStart(key != null ? 5 * dp : 0);
            if (i < rows.length - 1) {
                params.setMarginEnd(14 * dp);
            }
            addView(text, params);
        }
        setVisibility(VISIBLE);
    }

    static boolean hasPad(Context context) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            // A device that disappears between listing its id and looking it up comes back null
            // and is skipped.
            if (dev == null) continue;
            int s = dev.getSources();
            // Requires every bit of the mask, not just one. A keyboard shares only the low button
            // bit, so it does not count.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        }
        return false;
    }
}
