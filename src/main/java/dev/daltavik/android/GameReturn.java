/*
 * Lets a launcher open return to a game still running instead of showing Home. remember stores the
 * title id, name, game and pack in private preferences at launch; back, given the activity's
 * incoming intent, reads them, asks ExitNotice and ExitWatch whether that title's process is still
 * alive, and if so starts GameActivity with the same four values as extras; running names that
 * title while it runs, so that a refused start keeps it remembered. homeInRecents
 * separately shows or hides the Recents card of the task whose base activity is MainActivity.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/** The way back into a game that is still running. Each launch is
 *  remembered, and a launcher open while that game runs goes back to
 *  it instead of showing Home. */
final class GameReturn {

    private GameReturn() {}

    private static final String PREFS = "game_return";
    /**
     * Order matters: index 0 is the title id, 1 the name, 2 the game, 3 the pack, and these same
     * strings become the extra names GameActivity receives.
     */
    private static final String[] KEYS =
            {"title_id", "name", "game", "pack"};
    private static final String TAG = "daltavik";

    /** Records the launch; nothing is recorded when the title id, game
     *  or pack is missing. */
    static void remember(Context context, String titleId, String name,
                         String game, String pack) {
        // Only the name may be null; it is stored as the empty string.
        if (titleId == null || game == null || pack == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEYS[0], titleId)
                .putString(KEYS[1], name == null ? "" : name)
                .putString(KEYS[2], game)
                .putString(KEYS[3], pack).apply();
    }

    /** The recorded title while its game's process is alive, else null. */
    static String running(Context context) {
        String titleId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEYS[0], null);
        int pid = ExitNotice.runningPid(ExitWatch.read(context), titleId);
        return pid > 0 && ExitWatch.alive(context, pid) ? titleId : null;
    }

    /** True when a plain launcher open (main action, launcher category,
     *  no extras) was turned into reopening the recorded game, which
     *  happens only while that game's process is still alive. */
    static boolean back(Activity activity, Intent intent) {
        if (intent == null
                || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            return false;
        }
        // Any extra marks a specific request rather than a plain launcher tap, so it is left to
        // normal handling.
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) return false;
        SharedPreferences prefs = activity.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        // The pid comes from the ExitWatch record matched to the stored title id; a value of zero
        // or below means no running game.
        int pid = ExitNotice.runningPid(ExitWatch.read(activity),
                prefs.getString(KEYS[0], null));
        if (pid <= 0 || !ExitWatch.alive(activity, pid)) return false;
        Intent open = new Intent(activity, GameActivity.class);
        // A value missing from the preferences (nothing ever remembered) returns false before any
        // activity is started.
        for (String key : KEYS) {
            String value = prefs.getString(key, null);
            if (value == null) return false;
            open.putExtra(key, value);
        }
        try {
            activity.startActivity(open);
            Logs.i(TAG, "opened from the launcher while "
                    + prefs.getString(KEYS[1], "a game") + " runs: back to the game");
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "could not go back to the running game: " + e);
            return false;
        }
    }

    /** Shows or hides Home's task card in Recents. */
    static void homeInRecents(Context context, boolean shown) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am == null) return;
        ComponentName home = new ComponentName(context, MainActivity.class);
        try {
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null) continue;
                // The base activity is preferred, with the base intent's component as a fallback
                // when it is absent.
                ComponentName base = info.baseActivity != null ? info.baseActivity
                        : info.baseIntent != null ? info.baseIntent.getComponent() : null;
                // Only tasks rooted at MainActivity are touched; game tasks keep their Recents
                // setting.
                if (home.equals(base)) task.setExcludeFromRecents(!shown);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Home's card in Recents: " + e);
        }
    }
}
