package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The graphics self-test on the host's stand-in: it runs and shows its pass or fail line. */
@RunWith(RobolectricTestRunner.class)
public class SelftestActivityTest {
    @Test
    public void theSelfTestShowsItsPassOrFailLine() throws Exception {
        File dump = Files.createTempDirectory("dump").toFile();
        // The team's test title: one process holds one host.
        Profile.register(dump, ShaderLibsTest.TITLE, "Game", 0, Map.of("main", ShaderLibsTest.MAIN + ShaderLibsTest.MAIN));
        SelftestActivity a = Robolectric.buildActivity(SelftestActivity.class).setup().get();
        SurfaceView surface = (SurfaceView) UpdaterTest.find(a.getWindow().getDecorView(), SurfaceView.class, null);
        a.surfaceCreated(surface.getHolder());
        List<String> lines = List.of(Tx.s(R.string.ready_fail_this_host_has_no),
                Tx.s(R.string.ready_selftest_pass, 0), Tx.s(R.string.ready_selftest_fail, 1));
        UpdaterTest.until(() -> {
            TextView status = (TextView) UpdaterTest.find(a.getWindow().getDecorView(), TextView.class, "");
            return lines.contains(status.getText().toString());
        });
        assertTrue(new File(LogProvider.dir(a).getPath()).list((d, n) -> n.startsWith("selftest-")).length == 1);
    }
}
