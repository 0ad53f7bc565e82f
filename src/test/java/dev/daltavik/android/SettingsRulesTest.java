/*
 * Checks the rules behind the per-game settings rows: how the clock override, link-play mode and
 * game language are stored and labelled, and how the pad panel, refresh-rate and build-kind
 * helpers limit or sort their inputs. The first test writes preferences through NxApp.app, so its
 * steps depend on their order: the clock label is read before and after an override is set, and
 * the link-play mode is set, read and then cleared with Prefs.resetGame. The second test passes
 * values straight to the helpers.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the per-game rows rest on: stored values, their labels and their ranges. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * Game key for the link-play value; Prefs.resetGame with the same key later clears it.
     */
    static final String T = "0100000000010000";

    @Test
    public void clockLinkPlayAndLanguageValues() {
        Context c = NxApp.app;
        // With no override stored, the label is the phone-clock string.
        assertEquals(Tx.s(R.string.game_the_phone_s_clock), TimeOfDay.label(c));
        // February 30 does not exist, so parse gives null.
        assertNull(TimeOfDay.parse("2024-02-30 10:00"));
        // The input has outer spaces and a one-digit hour, yet the label reads 2024-02-29 07:05,
        // so the input is trimmed, the hour is padded and the leap day is accepted.
        Prefs.timeOverride(c, TimeOfDay.parse(" 2024-02-29 7:05 "));
        assertEquals("2024-02-29 07:05", TimeOfDay.label(c));

        // The three-argument mode stores the value and returns true, and the label ends with the
        // code after the last colon.
        assertTrue(LinkPlay.mode(c, T, "host:internet:ABCD-EFGH"));
        assertTrue(LinkPlay.label(c, T).endsWith("ABCD-EFGH"));
        Prefs.resetGame(c, T);
        // After the reset the stored mode is the empty string and the label shows the off text.
        assertEquals("", LinkPlay.mode(c, T));
        assertEquals(Tx.s(R.string.game_off), LinkPlay.label(c, T));
        assertTrue(LinkPlay.newCode().matches(LinkPlay.CODE));

        assertEquals("Deutsch", GameLanguage.label("de", "en-US"));
        // closest returns an index into CODES, and these regional tags resolve to one even though
        // they are not listed as given.
        assertEquals(11, GameLanguage.closest("zh-Hant-HK"));
        assertEquals(17, GameLanguage.closest("pt-BR"));
        assertEquals(1, GameLanguage.closest("sv-SE"));
        // An index from closest is used with both arrays, so they must be the same length.
        assertEquals(GameLanguage.CODES.length, GameLanguage.NAMES.length);
    }

    @Test
    public void rangesAndKinds() {
        // The array's length is one past the last option, and it falls back to 0.
        assertEquals(0, PadPanel.open(Tx.arr(R.array.arr_pad_open).length));
        // -1 is out of range and maps to 1.
        assertEquals(1, PanelLook.of(-1));
        // (0, -1, 4) gives 0 and (3, 1, 4) gives 3, so the result stays within 0..3 and does not
        // wrap.
        assertEquals(0, PadPanel.tab(0, -1, 4));
        assertEquals(3, PadPanel.tab(3, 1, 4));

        // With 60 as the second argument the result is 60 despite the 120 entry; with 0 it is the
        // highest rate, with 119.9 rounded to 120.
        assertEquals(60, PanelRates.maxHz(new float[] {59.94f, 120f}, 60f));
        assertEquals(120, PanelRates.maxHz(new float[] {60f, 119.9f}, 0f));
        assertArrayEquals(new int[] {2}, PanelRates.multipliers(60));
        assertArrayEquals(new int[] {0, 60, 90}, PanelRates.targets(90, null));
        // clamp lowers 120 to the largest offered value, 90, and raises 1 to the smallest, 2.
        assertEquals(90, PanelRates.clamp(120, new int[] {0, 60, 90}));
        assertEquals(2, PanelRates.clamp(1, new int[] {2, 3}));

        // A preview suffix wins over the second argument, hotfix passes through on a plain
        // version, and beta gives major.
        assertEquals("preview", BuildKind.of("1.1.0-preview", "hotfix"));
        assertEquals("hotfix", BuildKind.of("1.0.13", "hotfix"));
        assertEquals("major", BuildKind.of("1.0.13", "beta"));
        // base drops everything from the dash onwards.
        assertEquals("1.0.13", BuildKind.base("1.0.13-rc2"));
        assertEquals("", BuildKind.logNote("major"));
    }
}
