package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controls hidden in the layout editor are stored and read back by the next view. */
@RunWith(RobolectricTestRunner.class)
public class TouchHiddenTest {
    private static TouchControls editor() {
        TouchControls view = new TouchControls(NxApp.app, true);
        view.layout(0, 0, 2400, 1080);
        view.startEditLayout();
        return view;
    }

    private static void tap(TouchControls view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void hiddenSetIsStoredAndReadBack() {
        // The view reports to the game host (Native.note); its stand-in is loaded as Native.load would.
        System.loadLibrary("nxhost_generic");
        SharedPreferences prefs = Prefs.open(NxApp.app, "touch_controls");
        TouchControls first = editor();
        assertTrue(first.editing());
        // Taps across the screen until one lands on a control and hides it.
        String hidden = "";
        float x = 0, y = 0;
        for (y = 60; y < 1080 && hidden.isEmpty(); y += 120) {
            for (x = 60; x < 2400 && hidden.isEmpty(); x += 120) {
                tap(first, x, y);
                for (String k : prefs.getAll().keySet())
                    if (k.startsWith("hidden@")) hidden = prefs.getString(k, "");
            }
        }
        assertNotEquals("", hidden);
        // A new view reads the set back: the same tap shows the control again.
        tap(editor(), x - 120, y - 120);
        for (String k : prefs.getAll().keySet())
            if (k.startsWith("hidden@")) assertEquals("", prefs.getString(k, ""));
    }
}
