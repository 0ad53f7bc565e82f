/*
 * Runs GpuPrepareService.run on a worker thread against a pack and library laid out by
 * ShaderLibsTest helpers, with the service reached through Robolectric's bindService registration.
 * The test thread pumps the main looper so binding and callbacks proceed. Each time the service
 * has killed its own process, it fires the Remote binder's death notices, as a client in another
 * process would see them. The result must report complete, and its message is shown if it does
 * not.
 */
package dev.daltavik.android;

import static dev.daltavik.android.ShaderLibsTest.CHAIN;
import static dev.daltavik.android.ShaderLibsTest.TITLE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The GPU preparation in its own service, through the game host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GpuPrepareServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The service's binder as its client in another process holds it: it dies when the service's
     * process is killed, which a local binder never does.
     */
    static final class Remote extends Binder {
        /**
         * The binder the service returned from onBind; interface lookups go to it, so the caller
         * still reaches the real service object.
         */
        private final IBinder local;
        /**
         * Recipients the client registered; die() notifies and then clears them, so a later round
         * notifies only those linked since.
         */
        private final List<DeathRecipient> deaths = new ArrayList<>();

        Remote(IBinder local) {
            this.local = local;
        }

        @Override public IInterface queryLocalInterface(String descriptor) {
            return local.queryLocalInterface(descriptor);
        }

        /**
         * Overrides Binder's own linkToDeath, which a local binder would not hold on to, so that
         * die() has recipients to call.
         */
        @Override public synchronized void linkToDeath(DeathRecipient recipient, int flags) {
            deaths.add(recipient);
        }

        synchronized void die() {
            for (DeathRecipient d : deaths) d.binderDied();
            deaths.clear();
        }
    }

    @Test
    public void preparationRunsToCompleteAndTheServiceEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pack = tmp.newFolder("pack");
        ShaderLibsTest.pack(pack, tmp.newFolder("game"));
        // Placed at shaders/v-CHAIN/dmsh_vk.lib inside the pack, built with an empty map of
        // shaders.
        ShaderLibsTest.library(new File(pack, "shaders/v-" + CHAIN + "/dmsh_vk.lib"), CHAIN, TITLE, Map.of());
        GpuPrepareService service = Robolectric.buildService(GpuPrepareService.class).create().get();
        Remote remote = new Remote(service.onBind(new Intent()));
        // From here on, bindService from app for GpuPrepareService hands out the Remote wrapper
        // instead of the service's own binder, so death links land in Remote.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpuPrepareService.class), remote);
        Bundle request = new Bundle();
        request.putString("title", TITLE);
        request.putString("pack", pack.getPath());
        request.putString("log", new File(tmp.getRoot(), "gpu.log").getPath());
        // run blocks until it has a result, so it goes on its own thread while this thread drives
        // the main looper.
        FutureTask<GpuPrepareService.Result> run = new FutureTask<>(
                () -> GpuPrepareService.run(app, request, () -> false, null));
        new Thread(run).start();
        // At most 3000 rounds of idle plus a 10 ms sleep, about 30 seconds, before get gives a
        // last 10 seconds.
        for (int i = 0; i < 3000 && !run.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The service ends its process; the client then sees its binder die.
            if (ShadowProcess.wasKilled(Process.myPid())) remote.die();
            // ShadowProcess only records the kill and the JVM goes on, so the check repeats every
            // round.
            Thread.sleep(10);
        }
        GpuPrepareService.Result result = run.get(10, TimeUnit.SECONDS);
        assertTrue(result.message, result.complete);
    }
}
