package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rows the settings pages rest on: switches, their lines, and the two-way choice. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private final Context c = NxApp.app;

    @Test
    public void rowTapFlipsTheSwitchAndItsLineFollows() {
        List<Boolean> heard = new ArrayList<>();
        Ui.Setting row = new Ui.Setting(c, "*", "Hold", null)
                .toggle(c, false, (b, on) -> heard.add(on)).says("on text", "off text");
        assertEquals("off text", row.value.getText().toString());
        row.view.performClick();
        assertTrue(row.toggle.isChecked());
        assertEquals("on text", row.value.getText().toString());
        // A change made by code is heard too.
        row.toggle.setChecked(false);
        assertEquals(List.of(true, false), heard);
        row.value(null).status("stale").tag(c, "Changed", false).tag(c, null, false);
        assertEquals(View.GONE, row.value.getVisibility());
    }

    @Test
    public void segmentedReportsOnlyTheUsersTap() {
        List<Integer> picks = new ArrayList<>();
        Ui.Segmented seg = new Ui.Segmented(c, new String[] {"Recommended", "Custom"}, 0, picks::add);
        seg.select(1);
        assertTrue(picks.isEmpty());
        assertTrue(seg.getChildAt(1).isSelected());
        seg.getChildAt(1).performClick();
        assertTrue(picks.isEmpty());
        seg.getChildAt(0).performClick();
        assertEquals(List.of(0), picks);
        assertFalse(seg.getChildAt(1).isSelected());
    }
}
