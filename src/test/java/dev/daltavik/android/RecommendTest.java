/*
 * Checks how Recommend turns a rule string and the phone's recorded GL facts into setting values
 * and a driver choice. It also checks that frame caps survive a round trip through Prefs' stored
 * form, and how change rows are counted and joined. The last test writes every per-game setting
 * and then removes only the keys Recommend.prefKeys names, so a setter writing a key that prefKeys
 * omits makes it fail. All tests share NxApp.app's preferences under Robolectric.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Recommend derives for this phone's driver, and the keys Recommended puts back. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * Title id the per-game keys are scoped to; the last test looks for stored keys ending in "@"
     * + T.
     */
    static final String T = "0100000000010000";
    /**
     * Semicolon-separated rules: "key=value" sets a default, and "condition?key=value" overrides
     * it when the facts match. The driver entry's value is itself a condition: values() leaves it
     * out and driver() returns it.
     */
    static final String RULES = "res_preset=p720; upscaler=fsr1; driver~Adreno&vulkan>=1.3?res_preset=p1080;"
            + " driver=driver~Turnip&driver_version>=24; fps_cap=own";

    @Test
    public void recommendationFollowsThePhonesDriverFacts() {
        Context c = NxApp.app;
        // The report is read as key=value lines, and the ":system" facts then give the driver word
        // "Adreno 512.762", which is name and version joined by a space.
        Prefs.rememberGlFacts(c, "GL report\ndriver=Adreno\ndriver_version=512.762\nvulkan=1.3.128\n");
        Map<String, String> facts = Prefs.facts(c, ":system");
        assertEquals("Adreno 512.762", Readiness.driverWord(facts));
        // Trace: res_preset starts as p720, then driver~Adreno holds and vulkan 1.3.128 >= 1.3, so
        // it becomes p1080. upscaler and fps_cap pass through unchanged, and no "driver" key
        // appears.
        Map<String, String> v = Recommend.values(Recommend.parse(RULES), facts);
        assertEquals(Map.of("res_preset", "p1080", "upscaler", "fsr1", "fps_cap", "own"), v);
        // The facts map can be changed in place; with vulkan 1.1 the condition fails, so
        // res_preset stays at the p720 default.
        facts.put("vulkan", "1.1");
        assertEquals("p720", Recommend.values(Recommend.parse(RULES), facts).get("res_preset"));

        String wanted = Recommend.driver(Recommend.parse(RULES), facts);
        Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
        drivers.put("old", Map.of("driver", "Turnip", "driver_version", "23.9"));
        drivers.put("b", Map.of("driver", "Mesa Turnip", "driver_version", "24.1"));
        drivers.put("c", Map.of("driver", "Turnip", "driver_version", "25"));
        // "old" fails driver_version >= 24 with 23.9, and "Mesa Turnip" still matches
        // driver~Turnip. Both b and c match; with no current choice b is expected, but a current
        // choice that matches ("c") is kept. "system" maps to ":system", and a condition nothing
        // meets gives null.
        assertEquals("b", Recommend.resolveDriver(wanted, facts, drivers, ""));
        assertEquals("c", Recommend.resolveDriver(wanted, facts, drivers, "c"));
        assertEquals(":system", Recommend.resolveDriver("system", facts, drivers, "c"));
        assertNull(Recommend.resolveDriver("driver~Turnip&driver_version>=26", facts, drivers, "c"));
    }

    @Test
    public void recommendedCapsNameThemselvesBack() {
        // Each cap name, encoded for the pacing (true) or the plain cap (false) and decoded by
        // Prefs, must name itself back.
        for (String v : new String[] {"own", "45", "30", "20"})
            assertEquals(v, Recommend.capName(Prefs.paceOf(Recommend.cap(v, true)), true));
        for (String v : new String[] {"own", "60", "30", "15"})
            assertEquals(v, Recommend.capName(Prefs.capOf(Recommend.cap(v, false)), false));
        assertNull(Recommend.cap("fast", false));
        assertEquals(-1, Recommend.index(Recommend.UPSCALERS, null));
        // "on" reads true, "0" reads false even with default true, and an unknown word like "x"
        // falls back to the default.
        assertTrue(Recommend.bool("on", false) && !Recommend.bool("0", true) && Recommend.bool("x", true));

        // Only the first state has a non-null last argument; the assertions below expect it to be
        // the one change counted and joined, while the second alone yields a null line and tag.
        List<Recommend.State> states = List.of(new Recommend.State("hold60", "Hold", "off", true, "on"),
                new Recommend.State("drs", "DRS", "40", false, null));
        assertEquals(1, Recommend.changedCount(states));
        assertEquals("hold60=on", Recommend.line(states, (s, r) -> s + "=" + r));
        assertNull(Recommend.line(states.subList(1, 2), (s, r) -> s));
        assertNull(Recommend.tag(states.get(1)));
        assertNull(Recommend.changedLine(0));
    }

    @Test
    public void backToRecommendedClearsEveryKeyARowIsStoredUnder() {
        Context c = NxApp.app;
        Prefs.hold60(c, T, true);
        Prefs.fpsCap(c, T, 30);
        Prefs.drs(c, T, 2);
        Prefs.fullVegetation(c, T, false);
        Prefs.keepGpuUp(c, T, true);
        Prefs.psoAsync(c, T, false);
        Prefs.predictPipelines(c, T, true);
        Prefs.skipLayers(c, T, true);
        Prefs.gameOption(c, T, "DM_X", true);
        Prefs.resPreset(c, T, "advanced");
        Prefs.gameWindow(c, T, "1280x720");
        Prefs.sceneRes(c, T, "half");
        GameUpscaler.mode(c, T, 2);
        GameUpscaler.dlssMode(c, T, 1);
        GpuDriver.choice(c, T, ":system");
        // Collects the keys each setting is stored under through prefKeys and removes them in one
        // editor.
        SharedPreferences.Editor editor = Prefs.of(c).edit();
        for (String setting : new String[] {"res_preset", "driver", "hold60", "fps_cap", "drs", "vegetation",
                "keep_gpu_up", "pso_async", "predict_pipelines", "skip_layers", "option.DM_X"})
            for (String key : Recommend.prefKeys(setting, false)) editor.remove(Prefs.gameKey(key, T));
        // The upscaler keys are gathered with the flag both false and true, because mode and
        // dlssMode were both written above.
        for (boolean dlss : new boolean[] {false, true})
            for (String key : Recommend.prefKeys("upscaler", dlss)) editor.remove(Prefs.gameKey(key, T));
        // commit() writes synchronously, so getAll below already sees the removals.
        editor.commit();
        for (String key : Prefs.of(c).getAll().keySet()) assertFalse(key, key.endsWith("@" + T));
    }
}
