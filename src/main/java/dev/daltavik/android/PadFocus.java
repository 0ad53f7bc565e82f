/*
 * Draws a focus ring for gamepad navigation and adapts alert dialogs to the pad. frame builds the
 * ring drawable, and watch installs one global focus listener per window that moves the ring as
 * the focus moves, putting back each control's former foreground. Builder is an
 * AlertDialog.Builder whose show wires in watch, puts the ring on dialog lists as their selector,
 * adds haptic feedback to buttons and list items, and makes B cancel. The remaining static helpers
 * map pad keys and pick the first view to focus.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The gamepad focus ring, so you can see which control has the focus: a frame is painted onto the
 * focused control itself (its foreground), and onto dialog lists as their selector.
 */
final class PadFocus {

	private PadFocus() {
	}

	/**
	 * The ring painted onto the focused control: a white rim over a translucent accent fill, with a
	 * dark inner line so it stands out on light and dark backgrounds alike.
	 */
	static Drawable frame(Context c) {
		GradientDrawable fill = new GradientDrawable();
		// The accent's RGB is kept and its alpha is replaced with 0x26 (38 of 255, about 15%).
		fill.setColor((c.getColor(R.color.bn_accent) & 0x00FFFFFF) | 0x26000000);
		fill.setStroke(Ui.dp(c, 3f), 0xFFFFFFFF);
		fill.setCornerRadius(Ui.dp(c, 14f));
		// The inner dark line is inset 3dp, matching the white rim's width, so it sits just inside
		// the rim; its 12dp radius follows the smaller rectangle.
		GradientDrawable hole = new GradientDrawable();
		hole.setStroke(Ui.dp(c, 2f), 0xFF1B1208);
		hole.setCornerRadius(Ui.dp(c, 12f));
		LayerDrawable ring = new LayerDrawable(new Drawable[] { fill, hole });
		ring.setLayerInset(1, Ui.dp(c, 3f), Ui.dp(c, 3f), Ui.dp(c, 3f), Ui.dp(c, 3f));
		return ring;
	}

	/**
	 * Make a window's focused control show the ring while not in touch mode. One listener per
	 * window; text fields and lists are skipped (lists wear the ring as their selector).
	 */
	static void watch(Window w) {
		// One-element arrays hold state the lambda can change: the view wearing the ring, and the
		// foreground it had before.
		View[] last = new View[1];
		Drawable[] back = new Drawable[1];
		w.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((from, to) -> {
			// The previous control gets its own foreground back before any new ring is placed, so
			// at most one control per window wears the ring.
			if (last[0] != null) {
				last[0].setForeground(back[0]);
				last[0] = null;
				back[0] = null;
			}
			// In touch mode no ring is drawn, and text fields and lists are skipped.
			if (to != null && !to.isInTouchMode() && !(to instanceof EditText) && !(to instanceof ListView)) {
				last[0] = to;
				back[0] = to.getForeground();
				to.setForeground(frame(to.getContext()));
			}
		});
	}

	static ArrayList<View> focusables(View root) {
		ArrayList<View> out = new ArrayList<>();
		// FOCUSABLES_ALL collects every focusable view, whatever the touch mode, in forward focus
		// order.
		root.addFocusables(out, View.FOCUS_FORWARD, View.FOCUSABLES_ALL);
		return out;
	}

	/** The view that first focus belongs on: the first selected one, else the first of the list, or
	 *  {@code null} when the list is empty. */
	static View first(ArrayList<View> focusables) {
		for (View v : focusables) {
			// A selected view wins over list order, e.g. the current tab rather than the first
			// one.
			if (v.isSelected()) {
				return v;
			}
		}
		return focusables.isEmpty() ? null : focusables.get(0);
	}

	/** The pad's B button backs out. */
	static boolean isBack(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_BUTTON_B;
	}

	/**
	 * The shoulder buttons walk the tabs: returns the step (-1/0/+1) for the key code, L1 going
	 * back and R1 forward.
	 */
	static int tabStep(int keyCode) {
		// L1 gives -1, R1 gives +1, and any other key gives 0.
		return keyCode == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : keyCode == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : 0;
	}

	/**
	 * A dialog builder for pad use: button and list presses give feedback, the pad's B button
	 * cancels, and the focused control shows the ring.
	 */
	static class Builder extends AlertDialog.Builder {

		Builder(Context c) {
			super(c);
		}

		Builder(Context c, int theme) {
			super(c, theme);
		}

		/** Wraps a button listener so the press gives feedback first. */
		private DialogInterface.OnClickListener feedback(DialogInterface.OnClickListener l) {
			// A null listener stays null, so such a button keeps the dialog's default dismiss
			// behaviour.
			if (l == null) {
				return null;
			}
			return (d, w) -> {
				// w is the DialogInterface button constant, so getButton finds the pressed button
				// to vibrate.
				Ui.feedback(((AlertDialog) d).getButton(w), HapticFeedbackConstants.VIRTUAL_KEY);
				l.onClick(d, w);
			};
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
			super.setPositiveButton(text, feedback(l));
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener l) {
			super.setPositiveButton(textId, feedback(l));
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
			super.setNegativeButton(text, feedback(l));
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener l) {
			super.setNegativeButton(textId, feedback(l));
			return this;
		}

		@Override
		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) {
			super.setNeutralButton(text, feedback(l));
			return this;
		}

		@Override
		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener l) {
			super.setNeutralButton(textId, feedback(l));
			return this;
		}

		@Override
		public AlertDialog create() {
			AlertDialog d = super.create();
			// the back button cancels on release, and its press is consumed
			d.setOnKeyListener((dlg, code, ev) -> {
				// Other keys return false so the dialog handles them normally.
				if (!isBack(code)) {
					return false;
				}
				if (ev.getAction() == KeyEvent.ACTION_UP) {
					dlg.cancel();
				}
				// The B press is consumed on both down and up, but the dialog is cancelled only on
				// release.
				return true;
			});
			return d;
		}

		@Override
		public AlertDialog show() {
			AlertDialog d = super.show();
			// the window and its list only exist once the dialog is shown
			Window w = d.getWindow();
			if (w != null) {
				PadFocus.watch(w);
			}
			ListView list = d.getListView();
			if (list != null) {
				// the list shows the ring as its selector
				list.setSelector(frame(d.getContext()));
				// and its item clicks give feedback before the original listener runs
				AdapterView.OnItemClickListener handler = list.getOnItemClickListener();
				if (handler != null) {
					list.setOnItemClickListener((p, v, pos, id) -> {
						Ui.feedback(v != null ? v : p, HapticFeedbackConstants.CLOCK_TICK);
						handler.onItemClick(p, v, pos, id);
					});
				}
			}
			if (w == null) {
				return d;
			}
			View v = d.getCurrentFocus();
			// There is nothing to ring when no view has focus or the device is in touch mode.
			if (v == null || v.isInTouchMode()) {
				return d;
			}
			// clear and request the focus again so the ring is drawn on the control that already has it
			v.clearFocus();
			v.requestFocus();
			return d;
		}
	}
}
