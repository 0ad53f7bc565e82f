package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 3D scene presets: parsed, matched to a resolution preset, and found in the pack. */
@RunWith(RobolectricTestRunner.class)
public class SceneResTest {
    @Test
    public void scenePresetsMatchResolutionPresetsAndThePacksOverlays() throws IOException {
        List<SceneRes.Preset> scenes = SceneRes.parse(
                "half|Half|fixed|0.5|overlay; q|Quarter|floor||arg; bad|Bad|wide|1|arg; |x|fixed|1|arg");
        assertEquals(2, scenes.size());
        assertFalse(scenes.get(0).arg());
        assertTrue(scenes.get(1).arg() && Double.isNaN(scenes.get(1).scale));
        assertEquals("Half", SceneRes.label(scenes, "half"));
        assertEquals(Tx.s(R.string.game_game_default_its_own_dynamic), SceneRes.label(scenes, ""));
        assertNull(SceneRes.of(scenes, "nope"));

        List<ResPresets.Preset> presets = ResPresets.parse("p1|720p|1280x720|default|0|1280|720|open;"
                + "p2|720p sharp|1280x720|fixed|360|1280|720|measured");
        // a stored scene of its own is shown as the preset it matches, an unknown one as advanced
        assertEquals("p2", ResPresets.current(presets, null, scenes, "", true, "1280x720", "half"));
        assertEquals("p1", ResPresets.current(presets, null, scenes, "", true, "1280x720", ""));
        assertEquals(ResPresets.ADVANCED, ResPresets.current(presets, null, scenes, "", true, "1280x720", "q2"));
        // the catalog's 0.5 and the profile's 0.5 are one choice; a scene without a scale is left out
        assertEquals(2, ResPresets.scenes(presets, scenes, s -> true).size());

        File pack = Files.createTempDirectory("pack").toFile();
        Map<String, String> declared = Map.of("half", "scenes/half.bin");
        assertNull(SceneRes.overlay(declared, pack, "half"));
        new File(pack, "scenes").mkdirs();
        new File(pack, "scenes/half.bin").createNewFile();
        assertNotNull(SceneRes.overlay(declared, pack, "half"));
        assertNotNull(SceneRes.overlay(scenes, declared, null, "q"));
        assertNull(SceneRes.overlay(scenes, declared, null, "half"));
    }
}
