package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The graphics self-test on the host's stand-in: it runs and shows its pass line, or is refused. */
@RunWith(RobolectricTestRunner.class)
public class SelftestActivityTest {
    @Test
    public void theSelfTestRunsToItsGreenPassLine() throws Exception {
        File dump = Files.createTempDirectory("dump").toFile();
        // The team's test title: one process holds one host.
        Profile.register(dump, ShaderLibsTest.TITLE, "Game", 0, Map.of("main", ShaderLibsTest.MAIN + ShaderLibsTest.MAIN));
        SelftestActivity a = Robolectric.buildActivity(SelftestActivity.class).setup().get();
        // The surface a phone's SurfaceView holds once it is created.
        Surface valid = new Surface(new SurfaceTexture(0));
        a.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (h, m, args) -> m.getName().equals("getSurface") ? valid : null));
        TextView status = (TextView) UpdaterTest.find(a.getWindow().getDecorView(), TextView.class, "");
        UpdaterTest.until(() -> status.getText().toString().equals(Tx.s(R.string.ready_selftest_pass, 0)));
        assertEquals(0xff00ff00, status.getCurrentTextColor());
        assertTrue(new File(LogProvider.dir(a).getPath()).list((d, n) -> n.startsWith("selftest-")).length == 1);
    }
}
