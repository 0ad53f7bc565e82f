/*
 * Covers the shader layer in two ways. In the first, two shader requests are written to the
 * layer's req folder, a LayerWatch is ticked until it asks for a LayerService start, and that
 * start is run until the watch counts both shaders built. In the second, a kept library that
 * already holds shader A is verified while idle: the service is started directly with an Intent
 * whose extras name the game, layer root, generated build, kept folder and idle verify. Both cases
 * take their pack, library and thread joining from ShaderLibsTest.
 */
package dev.daltavik.android;

import static dev.daltavik.android.ShaderLibsTest.CHAIN;
import static dev.daltavik.android.ShaderLibsTest.TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shader layer: LayerWatch asks LayerService to build, and shader_layer.py builds or verifies. */
@RunWith(RobolectricTestRunner.class)
public class LayerServiceTest {
    /**
     * Request keys; each one names a .code and .ctl pair written by request().
     */
    static final String A = "00000000000000a1", B = "00000000000000b2";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A request of the game, as its host leaves it in the layer. */
    private static void request(File layer, String key, String code) throws IOException {
        // Each request is a pair in layer/req: key.code holds the shader text, with an empty
        // key.ctl beside it.
        File req = new File(layer, "req");
        req.mkdirs();
        Files.write(new File(req, key + ".code").toPath(), code.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(req, key + ".ctl").toPath(), new byte[0]);
    }

    /** Runs one start of the service to its end. */
    private static void run(Intent start) throws InterruptedException {
        // The same start Intent goes to buildService and to onStartCommand, with start id 1.
        LayerService service = Robolectric.buildService(LayerService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // Waits through ShaderLibsTest.join on the work named nxlayer before the caller reads
        // results.
        ShaderLibsTest.join("nxlayer");
    }

    /** Lets the watch tick until {@code done} holds. */
    private static void tickUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds, each advancing the main looper by one LayerWatch.TICK_MS and sleeping
        // 100 ms of real time so background threads move; a miss ends quietly and the caller's
        // asserts report it.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LayerWatch.TICK_MS));
            Thread.sleep(100);
        }
    }

    @Test
    public void shadersWhilePlayingLandInTheLayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pack = tmp.newFolder("pack"), layer = new File(pack, "shaders/layer");
        String build = ShaderLibsTest.pack(pack, tmp.newFolder("game"));
        request(layer, A, "shader a");
        request(layer, B, "shader b");
        // The layer environment from Prefs must cover TITLE before the watch starts.
        assertTrue(ShaderLibs.layerCovers(TITLE, Prefs.layerEnv(app, TITLE)));
        Native.load(TITLE);
        LayerWatch watch = new LayerWatch(app, TITLE, layer, text -> { });
        watch.profile(build);
        watch.start();
        // A one-cell array lets the lambda keep the Intent it finds, since getNextStartedService
        // takes it off the shadow's queue.
        Intent[] start = {null};
        tickUntil(() -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        assertNotNull(start[0]);
        // Both requests stay pending until the service runs.
        assertEquals(2, watch.pending());
        run(start[0]);
        tickUntil(() -> watch.built() == 2);
        assertEquals(0, watch.pending());
        // The count LayerPending reads from disk for CHAIN matches the watch's own count of two
        // built.
        assertEquals(2, LayerPending.built(layer, CHAIN));
        watch.stop();
    }

    @Test
    public void idleVerifyChecksThePlayedShadersOfTheKeptLibrary() throws Exception {
        File pack = tmp.newFolder("pack"), layer = new File(pack, "shaders/layer");
        String build = ShaderLibsTest.pack(pack, tmp.newFolder("game"));
        // getParentFile gives the v-CHAIN folder; it is passed as kept and receives
        // sampled-keep.json.
        File kept = ShaderLibsTest.library(new File(pack, "shaders/v-" + CHAIN + "/dmsh_vk.lib"), CHAIN, TITLE,
                Map.of(A, "shader a".getBytes(StandardCharsets.UTF_8))).getParentFile();
        Files.write(new File(kept, "sampled-keep.json").toPath(), "{\"kept\": true}".getBytes(StandardCharsets.UTF_8));
        request(layer, A, "shader a");
        run(new Intent().putExtra("game", TITLE).putExtra("root", layer.getPath()).putExtra("generated_build", build)
                .putExtra("kept", kept.getPath()).putExtra("verify_idle", true));
        // The single request A settles, and the verify-left file for CHAIN counts nothing
        // remaining.
        assertEquals(1, LayerPending.settled(layer, CHAIN));
        assertEquals(0, LayerStatus.verifyLeft(new File(layer, "lib/v-" + CHAIN + "/verify-left.json")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.game_shaders_checked),
                Ondevice.verifyText(pack));
    }
}
