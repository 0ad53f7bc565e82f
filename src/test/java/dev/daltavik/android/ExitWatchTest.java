package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The game's run record tells a live game process from a gone one. */
@RunWith(RobolectricTestRunner.class)
public class ExitWatchTest {
    @Test
    public void launcherOpenGoesBackOnlyToALiveGame() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        GameReturn.remember(a, "0100000000010000", "Alpha", "/g/a.nsp", "/p/a");
        // No run recorded yet.
        assertFalse(GameReturn.back(a, launcher));
        // The game process writes its record; here this process stands in for it.
        ShadowProcess.setPid(4321);
        ExitWatch.started(a, "0100000000010000");
        assertEquals(4321, ExitNotice.runningPid(ExitWatch.read(a), "0100000000010000"));
        assertEquals(0, ExitNotice.runningPid(ExitWatch.read(a), "0100000000020000"));
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                a.getPackageName() + ":game", 4321, null);
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        assertTrue(GameReturn.back(a, launcher));
        assertEquals(GameActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The same pid under another process name is no longer the game.
        game.processName = a.getPackageName();
        assertFalse(GameReturn.back(a, launcher));
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        assertFalse(GameReturn.back(a, launcher));
    }
}
