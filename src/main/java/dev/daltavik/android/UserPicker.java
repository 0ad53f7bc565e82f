/*
 * Lets a worker thread ask for a user choice and wait. ask publishes a Request as the one pending
 * request and posts show to the main thread; show builds a dialog on the registered GameActivity,
 * and every way out of the dialog goes through finish, which stores the result and wakes the
 * waiting thread. pending is guarded by the class lock, result and done by the Request's own
 * monitor. A request survives a screen being replaced and reappears on the next one, and is
 * cancelled only when the screen is finishing.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The user selector: shows the offered users as a dialog on the game screen and hands the chosen
 * index, or -1 for a cancel, back to the thread that asked. */
final class UserPicker {
    private UserPicker() {}

    private static final class Request {
        final String[] names;
        final int[] offered; // non-zero where the user is offered
        final int def;       // index of the current user
        /**
         * Stays -1 until finish sets it, which is also what ask returns after an interrupt with no
         * answer.
         */
        int result = -1;
        boolean done;
        AlertDialog dialog; // UI thread only
        Request(String[] names, int[] offered, int def) {
            this.names = names; this.offered = offered; this.def = def;
        }
    }

    /**
     * Bound to the main looper, so posted shows run on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    // The request awaiting an answer; a new request replaces it.
    private static Request pending;

    // The game screen that can host the dialog.
    private static GameActivity screen;

    /** Called off the UI thread with newline-separated names; blocks until the request is settled
     * or the thread is interrupted. */
    static int ask(byte[] namesUtf8, int[] offered, int def) {
        // A null name array or flag list is read as empty, and show then lists no users but still
        // offers cancel.
        String raw = new String(namesUtf8 == null ? new byte[0] : namesUtf8, StandardCharsets.UTF_8);
        Request r = new Request(raw.split("\n"), offered == null ? new int[0] : offered, def);
        synchronized (UserPicker.class) {
            // Replacing pending means show only ever displays the newest request.
            pending = r;
        }
        UI.post(UserPicker::show);
        synchronized (r) {
            // The loop absorbs spurious wakeups; an interrupt restores the thread's interrupt flag
            // and returns whatever result is set, -1 if none.
            while (!r.done) {
                try {
                    r.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Nobody waits any more, so the dialog, if shown, is closed on the UI thread.
                    UI.post(() -> {
                        if (!r.done) {
                            finish(r, -1);
                        }
                    });
                    break;
                }
            }
        }
        // A newer request may already have replaced this one.
        synchronized (UserPicker.class) {
            if (pending == r) {
                pending = null;
            }
        }
        return r.result;
    }

    /** UI thread: closes the request's dialog and hands the result to the waiting thread. */
    private static void finish(Request r, int index) {
        // Listeners are cleared before dismiss so closing the dialog cannot settle the request a
        // second time.
        if (r.dialog != null) {
            r.dialog.setOnDismissListener(null);
            r.dialog.setOnCancelListener(null);
            r.dialog.dismiss();
            r.dialog = null;
        }
        // pending is cleared before the waiter wakes, so a later show finds nothing to display.
        synchronized (UserPicker.class) {
            if (pending == r) {
                pending = null;
            }
        }
        // Setting result and done under r's monitor and calling notifyAll releases ask's wait
        // loop.
        synchronized (r) {
            r.result = index;
            r.done = true;
            r.notifyAll();
        }
    }

    /** Registers the screen that hosts the dialog and shows any pending request on it. */
    static void screen(GameActivity s) {
        // screen is not locked, so this, gone and show run on the UI thread; registering shows a
        // request posted while no screen was up.
        screen = s;
        show();
    }

    /** The registered screen goes away: its dialog is closed, and when the screen is finishing the
     * pending request is cancelled. */
    static void gone(GameActivity s) {
        // A late call from a screen that was already replaced changes nothing.
        if (screen != s) {
            return;
        }
        screen = null;
        Request r;
        synchronized (UserPicker.class) {
            r = pending;
        }
        if (r != null) {
            // The cancel listener goes first so this dismissal does not answer the request;
            // clearing r.dialog lets show put it up again on the next registered screen.
            if (r.dialog != null) {
                r.dialog.setOnCancelListener(null);
                r.dialog.dismiss();
                r.dialog = null;
            }
            // Only a finishing screen cancels; one being recreated, as on rotation, leaves the
            // request pending.
            if (s.isFinishing()) {
                Native.note("[RED] user selector: the game's screen closed while it was up: the game gets a cancel");
                finish(r, -1);
            }
        }
    }

    private static void show() {
        Request r;
        synchronized (UserPicker.class) {
            r = pending;
        }
        GameActivity s = screen;
        // Nothing is shown for a settled request, one already on screen, or without a live screen;
        // a later screen call retries.
        if (r == null || r.done || r.dialog != null || s == null || s.isFinishing() || s.isDestroyed()) {
            return;
        }
        List<Integer> idx = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // idx maps dialog rows to the caller's indexes: names A, B, C with offered {1, 0, 1} and
        // def 2 give rows "A" and "C  ·  current", and tapping the second row returns 2. The loop
        // stops at the shorter array.
        for (int i = 0; i < r.names.length && i < r.offered.length; i++) {
            if (r.offered[i] != 0) {
                idx.add(i);
                labels.add(r.names[i] + (i == r.def ? "  \u00b7  current" : ""));
            }
        }
        // A saved photo is used only when the saved user at that index still has the same name.
        List<Users.User> stored = Users.list(s);
        List<Bitmap> photos = new ArrayList<>();
        for (int i : idx) {
            photos.add(i < stored.size() && r.names[i].equals(stored.get(i).name)
                ? UserImages.photo(s, stored.get(i).uid) : null);
        }
        PadFocus.Builder builder = new PadFocus.Builder(s);
        builder.setTitle(Tx.s(R.string.settings_select_a_user));
        // With at least one photo the rows use pictureRows and the current user's label becomes
        // the localized string; otherwise plain text rows keep the inline marker.
        if (photos.stream().anyMatch(b -> b != null)) {
            for (int k = 0; k < idx.size(); k++) {
                if (idx.get(k) == r.def) {
                    labels.set(k, Tx.s(R.string.user_picker_current, r.names[r.def]));
                }
            }
            builder.setAdapter(pictureRows(s, labels, photos),
                (d, which) -> finish(r, idx.get(which)));
        } else {
            builder.setItems(labels.toArray(new String[0]),
                (d, which) -> finish(r, idx.get(which)));
        }
        // The cancel button and back both report -1, back arriving through the cancel listener set
        // below.
        AlertDialog d = builder.setNegativeButton(Tx.s(R.string.common_cancel), (d2, w) -> finish(r, -1))
            .setCancelable(true)
            .create();
        // An outside tap does not cancel; back and the cancel button do.
        d.setCanceledOnTouchOutside(false);
        d.setOnCancelListener(d2 -> finish(r, -1));
        // Stored before showing so finish and gone can close this exact dialog.
        r.dialog = d;
        d.show();
    }

    /** List rows with the user's photo, if any, at the start of each row. */
    static ArrayAdapter<String> pictureRows(Activity a, List<String> labels, List<Bitmap> photos) {
        return new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int pos, View convert, ViewGroup parent) {
                // simple_list_item_1 is a single TextView, so the cast holds.
                TextView tv = (TextView) super.getView(pos, convert, parent);
                Bitmap b = photos.get(pos);
                Drawable img = b == null ? null : new BitmapDrawable(a.getResources(), b);
                int sz = Ui.dp(a, 36.0F);
                // A row with no photo passes null, which also clears an image left on a recycled
                // row view; bounds are set because compound drawables draw at their bounds.
                if (img != null) {
                    img.setBounds(0, 0, sz, sz);
                }
                tv.setCompoundDrawablePadding(Ui.dp(a, 12.0F));
                tv.setCompoundDrawablesRelative(img, null, null, null); // start side, so it follows RTL
                return tv;
            }
        };
    }
}
