/*
 * Reads and writes the launcher's settings in SharedPreferences stores: launcher-wide values under
 * plain keys, and per-game values under keys built by gameKey as setting@titleId. Most per-game
 * getters try the game's own key first, then a value from the game profile's recommendation (rec,
 * which goes through recommended and Recommend), then a launcher-wide default. The own* checks
 * report whether the game's key exists, and setters that take null remove that key so the fallback
 * applies again. Most writes use commit, so the value is on disk when the call returns. Two static
 * fields hold process-wide state: a driver pinned to one title, and the cached signing digests.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every persisted setting, in one place: the launcher-wide ones and the per-game ones.
 */
final class Prefs {

    /**
     * Set together by pinDriver and read by recommendedDriver. While a lookup is for pinnedFor's
     * title, pinnedDriver is returned as stored, even when it is null. The values last only as
     * long as the process.
     */
    private static String pinnedDriver;
    private static String pinnedFor;
    /**
     * Cache filled by signers(): null means not read yet, and an empty array means the read found
     * no signers or the package lookup failed.
     */
    private static String[] signers;

    private Prefs() {
    }

    /**
     * Every store in this class is opened through here, so all of them share one mode flag:
     * "launcher" through of(), and "play_time" for play time.
     */
    static SharedPreferences open(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    static SharedPreferences of(Context context) {
        return open(context, "launcher");
    }

    /** The update channel; the older hotfix switch is still read when it was stored. */
    static String updateChannel(Context context) {
        // The legacy flag is passed as null when hotfix_updates was never written, so
        // UpdateCheck.channel can tell "absent" from a stored value. The contains check must come
        // first because getBoolean alone would return the default true for an absent key.
        SharedPreferences prefs = of(context);
        return UpdateCheck.channel(prefs.getString("update_channel", null),
                prefs.contains("hotfix_updates") ? prefs.getBoolean("hotfix_updates", true) : null);
    }

    static void updateChannel(Context context, String channel) {
        // Both keys go in one edit, so the legacy hotfix_updates flag is always rewritten to match
        // the channel (the inverse of UpdateCheck.skipsHotfix). A later read of the legacy flag
        // then agrees with the channel.
        of(context).edit().putString("update_channel", channel)
                .putBoolean("hotfix_updates", !UpdateCheck.skipsHotfix(channel))
                .commit();
    }

    /** The last release the user was shown. */
    static String updateSeen(Context context) {
        // An empty string means no release has been marked as seen yet.
        return of(context).getString("update_seen", "");
    }

    /** Copy a game's saves before installing an update. On by default. */
    static boolean backupBeforeUpdate(Context context) {
        return of(context).getBoolean("backup_before_update", true);
    }

    static void updateSeen(Context context, String tag) {
        // Uses apply rather than commit, so the disk write is queued and finishes asynchronously;
        // the new value is visible in memory at once.
        of(context).edit().putString("update_seen", tag).apply();
    }

    static void backupBeforeUpdate(Context context, boolean on) {
        of(context).edit().putBoolean("backup_before_update", on).commit();
    }

    static boolean overlay(Context context) {
        return of(context).getBoolean("overlay", true);
    }

    static void overlay(Context context, boolean on) {
        of(context).edit().putBoolean("overlay", on).commit();
    }

    /** The opt-in diagnostics log; starts off. */
    static boolean startupLog(Context context) {
        return of(context).getBoolean("startup_log", false);
    }

    static void startupLog(Context context, boolean on) {
        of(context).edit().putBoolean("startup_log", on).commit();
    }

    /** The full logs, on top of the startup log. Off by default. */
    static boolean debugLogs(Context context) {
        return of(context).getBoolean("debug_logs", false);
    }

    static void debugLogs(Context context, boolean on) {
        of(context).edit().putBoolean("debug_logs", on).commit();
    }

    /** Upper bound for the shader compile workers. */
    static final int SHADER_WORKERS_MAX = 8;

    static int shaderWorkers(Context context) {
        // The stored value is clamped on every read, because the setter stores it unchanged. With
        // nothing stored the result is 7; a stored 12 reads as 8, and a stored 0 or -3 reads as 1.
        return Math.max(1, Math.min(SHADER_WORKERS_MAX, of(context).getInt("shader_workers", 7)));
    }

    static void shaderWorkers(Context context, int workers) {
        of(context).edit().putInt("shader_workers", workers).commit();
    }

    /** The user's ordering of the games, as titleIds. */
    static java.util.List<String> gameOrder(Context context) {
        // The whole order is kept as one string, encoded and decoded by GameOrder; with nothing
        // stored, decode receives an empty string.
        return GameOrder.decode(of(context).getString("game_order", ""));
    }

    static void gameOrder(Context context, java.util.List<String> order) {
        of(context).edit().putString("game_order", GameOrder.encode(order)).commit();
    }

    static String gameNames(Context context) {
        // Returned as stored, one string of lines; an empty string means nothing stored.
        return of(context).getString("game_names", "");
    }

    static void gameNames(Context context, String lines) {
        of(context).edit().putString("game_names", lines).commit();
    }

    static int homeLayout(Context context) {
        return of(context).getInt("home_layout", 0);
    }

    static void homeLayout(Context context, int layout) {
        of(context).edit().putInt("home_layout", layout).commit();
    }

    static int cardStyle(Context context) {
        return of(context).getInt("card_style", 0);
    }

    static void cardStyle(Context context, int style) {
        of(context).edit().putInt("card_style", style).commit();
    }

    /**
     * The stored ui_theme int is used as an index into these names; theme() returns it as stored,
     * with 0 as the default.
     */
    static final String[] THEME_NAMES = {"Follow the system", "Light", "Dark"};

    static int theme(Context context) {
        return of(context).getInt("ui_theme", 0);
    }

    static void theme(Context context, int theme) {
        of(context).edit().putInt("ui_theme", theme).commit();
    }

    /**
     * The stored ui_background int indexes these names; background() returns it as stored, with 0
     * as the default.
     */
    static final String[] BACKGROUND_NAMES = {"Bananas", "Plain", "My picture"};

    static int background(Context context) {
        return of(context).getInt("ui_background", 0);
    }

    static void background(Context context, int mode) {
        of(context).edit().putInt("ui_background", mode).commit();
    }

    /** UI sound effects - on by default. */
    static boolean uiSounds(Context context) {
        return of(context).getBoolean("ui_sounds", true);
    }

    static void uiSounds(Context context, boolean on) {
        of(context).edit().putBoolean("ui_sounds", on).commit();
    }

    /** Whether the UI sounds also play while a game is running - off by default. */
    static boolean mixAudio(Context context) {
        return of(context).getBoolean("mix_audio", false);
    }

    static void mixAudio(Context context, boolean on) {
        of(context).edit().putBoolean("mix_audio", on).commit();
    }

    /** UI haptics - on by default. */
    static boolean uiHaptics(Context context) {
        return of(context).getBoolean("ui_haptics", true);
    }

    static void uiHaptics(Context context, boolean on) {
        of(context).edit().putBoolean("ui_haptics", on).commit();
    }

    /** How many bananas have been popped. */
    static long bananasPopped(Context context) {
        return of(context).getLong("bananas_popped", 0);
    }

    static long addBananaPopped(Context context) {
        // Reads the count, adds one and writes it back as two separate steps, returning the new
        // total: a stored 41 becomes 42, and 42 is returned.
        long popped = bananasPopped(context) + 1;
        of(context).edit().putLong("bananas_popped", popped).commit();
        return popped;
    }

    /** Play time per game, kept in a store of its own. */
    static long playedMs(Context context, String titleId) {
        // The "play_time" store uses the bare titleId as its key, with no gameKey suffix, since it
        // holds nothing else.
        return open(context, "play_time").getLong(titleId, 0L);
    }

    static void addPlayedMs(Context context, String titleId, long ms) {
        SharedPreferences prefs = open(context, "play_time");
        // Adds to the running total rather than replacing it: a stored 60000 plus ms 30000 stores
        // 90000.
        prefs.edit().putLong(titleId, prefs.getLong(titleId, 0L) + ms).commit();
    }

    static boolean clean(Context context) {
        return of(context).getBoolean("clean", false);
    }

    static void clean(Context context, boolean on) {
        of(context).edit().putBoolean("clean", on).commit();
    }

    /** Each in-game overlay item, on or off; on by default. */
    static boolean overlayItem(Context context, String name) {
        // The key is "overlay_" plus the item name, so the item "fps" is stored as overlay_fps; an
        // item never written counts as on.
        return of(context).getBoolean("overlay_" + name, true);
    }

    static void overlayItem(Context context, String name, boolean on) {
        of(context).edit().putBoolean("overlay_" + name, on).commit();
    }

    /** How much the overlay spells out, 0..2. Without a stored level the old overlay_shaders
     *  switch maps onto it (on -> 1, off -> 0). */
    static int layerLabel(Context context) {
        SharedPreferences prefs = of(context);
        // The legacy overlay_shaders switch is read only while layer_label is absent; once the
        // setter has written a level, the old switch is ignored. Stored levels are clamped, so 5
        // reads as 2 and -1 reads as 0.
        if (!prefs.contains("layer_label")) {
            return prefs.getBoolean("overlay_shaders", true) ? 1 : 0;
        }
        return Math.max(0, Math.min(2, prefs.getInt("layer_label", 1)));
    }

    static void layerLabel(Context context, int level) {
        of(context).edit().putInt("layer_label", level).commit();
    }

    static int companionMode(Context context, String titleId) {
        // Per game, with LOWER_COMPANION (3) as the default; this key is separate from the
        // launcher-wide lower_screen.
        return of(context).getInt(gameKey("companion_screen", titleId), LOWER_COMPANION);
    }

    static void companionMode(Context context, String titleId, int mode) {
        of(context).edit().putInt(gameKey("companion_screen", titleId), mode).commit();
    }

    /**
     * Named values for the lower-screen modes. The launcher-wide lowerScreen getter accepts only
     * 0..2.
     */
    static final int LOWER_STATS = 0, LOWER_COVER = 1, LOWER_OFF = 2, LOWER_COMPANION = 3;

    static int lowerScreen(Context context) {
        int mode = of(context).getInt("lower_screen", LOWER_STATS);
        // Any stored value outside 0..2 reads back as 0 (LOWER_STATS).
        return mode >= LOWER_STATS && mode <= LOWER_OFF ? mode : LOWER_STATS;
    }

    static void lowerScreen(Context context, int mode) {
        of(context).edit().putInt("lower_screen", mode).commit();
    }

    /**
     * WINDOW_DEFAULT is also an element of WINDOWS, at index 2, so the default takes part in the
     * same name lookups as the other entries.
     */
    static final String WINDOW_DEFAULT = "1920x1080";

    /**
     * WINDOWS, WINDOW_NAMES and WINDOW_SHORT are parallel arrays. windowName finds the index in
     * WINDOWS and reads the label at that same index, so all three must keep the same order and
     * length.
     */
    static final String[] WINDOWS = {"original", "2560x1440", WINDOW_DEFAULT, "1280x720", "960x540", "848x480"};

    /** A stored window value -> what it is called on screen, long or compact. */
    static String windowName(String window, boolean compact) {
        // A value not in WINDOWS, such as a custom "1600x900", gives -1 and is returned unchanged.
        // "1280x720" gives index 3, which is "720p" in compact form.
        int i = Arrays.asList(WINDOWS).indexOf(window);
        return i < 0 ? window : (compact ? WINDOW_SHORT : WINDOW_NAMES)[i];
    }

    /**
     * These labels are resolved through Tx.s when the class is initialized, because static final
     * arrays are filled once at that point.
     */
    static final String[] WINDOW_NAMES = {
        Tx.s(R.string.game_original_the_game_s_own), Tx.s(R.string.game_phone_1440p_2560x1440),
        Tx.s(R.string.game_phone_1080p_1920x1080), Tx.s(R.string.game_phone_720p_1280x720),
        Tx.s(R.string.game_phone_540p_960x540), Tx.s(R.string.game_phone_480p_848x480)
    };

    /** The same ladder in compact form. */
    static final String[] WINDOW_SHORT = {Tx.s(R.string.game_original), "1440p", "1080p", "720p", "540p", "480p"};

    static String window(Context context) {
        // The launcher-wide window. defaultWindow reads it only when the key exists, so
        // WINDOW_DEFAULT here applies to direct callers of this method.
        return of(context).getString("window", WINDOW_DEFAULT);
    }

    static void window(Context context, String window) {
        of(context).edit().putString("window", window).commit();
    }

    /** The per-game key of a setting: {@code setting@titleId}. */
    static String gameKey(String setting, String titleId) {
        // The same setting name can exist twice in the store: plainly as the launcher default,
        // such as "rumble", and with the "@" plus titleId suffix as one game's own value.
        return setting + "@" + titleId;
    }

    static int opMode(Context context, String titleId) {
        // -1 means the game has no value of its own. The setter below turns any negative mode into
        // a removal, so it never stores a negative mode.
        return of(context).getInt(gameKey("op_mode", titleId), -1);
    }

    /** A negative mode removes the game's own value. */
    static void opMode(Context context, String titleId, int mode) {
        // Editor methods return the editor, so the conditional picks either remove or putInt and
        // commits whichever editor it gets back.
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("op_mode", titleId);
        (mode < 0 ? editor.remove(key) : editor.putInt(key, mode)).commit();
    }

    /** Controller rumble: default on. */
    static boolean rumble(Context context) {
        return of(context).getBoolean("rumble", true);
    }

    static void rumbleDefault(Context context, boolean on) {
        of(context).edit().putBoolean("rumble", on).commit();
    }

    /** Per game, falling back to the general default. */
    static boolean rumble(Context context, String titleId) {
        // The game's own value wins; otherwise the launcher-wide "rumble" is used, which is on
        // when unset.
        return of(context).getBoolean(gameKey("rumble", titleId), rumble(context));
    }

    static void rumble(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("rumble", titleId), on).commit();
    }

    static boolean ownRumble(Context context, String titleId) {
        // The own* checks use contains, so a game value equal to the default still counts as the
        // game's own.
        return of(context).contains(gameKey("rumble", titleId));
    }

    /** Null removes the game's own value. */
    static void rumbleOwn(Context context, String titleId, Boolean on) {
        // Null drops the key so the launcher default applies again; any other value is delegated
        // to the boolean setter.
        if (on == null) {
            of(context).edit().remove(gameKey("rumble", titleId)).commit();
            return;
        }
        rumble(context, titleId, on);
    }

    /** App volume in percent, clamped by AppVolume. */
    static int volume(Context context) {
        // AppVolume.clamp is applied on both read and write, so even a value stored by other means
        // is kept in range.
        return AppVolume.clamp(of(context).getInt("app_volume", 100));
    }

    static void volumeDefault(Context context, int percent) {
        of(context).edit().putInt("app_volume", AppVolume.clamp(percent)).commit();
    }

    static int volume(Context context, String titleId) {
        // The per-game value falls back to the launcher volume, which is already clamped, and the
        // result is clamped once more.
        return AppVolume.clamp(of(context).getInt(gameKey("app_volume", titleId), volume(context)));
    }

    static void volume(Context context, String titleId, int percent) {
        of(context).edit().putInt(gameKey("app_volume", titleId), AppVolume.clamp(percent)).commit();
    }

    static boolean ownVolume(Context context, String titleId) {
        return of(context).contains(gameKey("app_volume", titleId));
    }

    /** Null removes the game's own value. */
    static void volumeOwn(Context context, String titleId, Integer percent) {
        if (percent == null) {
            of(context).edit().remove(gameKey("app_volume", titleId)).commit();
            return;
        }
        volume(context, titleId, percent);
    }

    static boolean pinThreads(Context context) {
        return of(context).getBoolean("pin_threads", false);
    }

    static void pinThreadsDefault(Context context, boolean on) {
        of(context).edit().putBoolean("pin_threads", on).commit();
    }

    static boolean pinThreads(Context context, String titleId) {
        return of(context).getBoolean(gameKey("pin_threads", titleId), pinThreads(context));
    }

    static void pinThreads(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("pin_threads", titleId), on).commit();
    }

    /** Xbox face-button swap: an index into {@link #XBOX_NAMES}. */
    static int xboxButtons(Context context) {
        // The mode is checked as an index into XBOX_NAMES, which has three entries; anything
        // outside 0..2 reads as 0.
        int mode = of(context).getInt("xbox_buttons", 0);
        return mode >= 0 && mode < XBOX_NAMES.length ? mode : 0;
    }

    static void xboxButtonsDefault(Context context, int mode) {
        of(context).edit().putInt("xbox_buttons", mode).commit();
    }

    static int xboxButtons(Context context, String titleId) {
        // A game value outside the range reads as 0, not as the launcher-wide mode; a stored 7,
        // for example, gives 0.
        int mode = of(context).getInt(gameKey("xbox_buttons", titleId), xboxButtons(context));
        return mode >= 0 && mode < XBOX_NAMES.length ? mode : 0;
    }

    static boolean ownXboxButtons(Context context, String titleId) {
        return of(context).contains(gameKey("xbox_buttons", titleId));
    }

    /** Null removes the game's own value. */
    static void xboxButtons(Context context, String titleId, Integer mode) {
        // Null removes the game's key; otherwise the mode is stored unchecked, because the getter
        // range-checks it on read.
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("xbox_buttons", titleId);
        (mode == null ? editor.remove(key) : editor.putInt(key, mode)).commit();
    }

    /**
     * The length of this array sets the valid range for xboxButtons; labels shown on screen come
     * from xboxLabel.
     */
    static final String[] XBOX_NAMES = {
        "Off", "Swap labels for X/Y and A/B", "Swap labels for X/Y, swap buttons A/B"
    };

    static String xboxLabel(int mode) {
        // The mode is used directly as an index into the localized resource array.
        return Tx.arr(R.array.arr_xbox)[mode];
    }

    /** The pad preferred as Player 1, by input descriptor - empty names none. */
    static String padFirst(Context context) {
        return of(context).getString("pad_first", "");
    }

    static void padFirst(Context context, String descriptor) {
        // Null is stored as the empty string, which the getter treats as no preferred pad.
        of(context).edit().putString("pad_first", descriptor == null ? "" : descriptor).commit();
    }

    /** The pad-to-port pairing as written by {@link PadMap}; empty = no map. */
    static String padMap(Context context) {
        return of(context).getString("pad_map", "");
    }

    static void padMapDefault(Context context, String map) {
        // Null is stored as the empty string, which means no launcher-wide map.
        of(context).edit().putString("pad_map", map == null ? "" : map).commit();
    }

    static String padMap(Context context, String titleId) {
        // The game's own map, or the launcher-wide map when the game has none.
        return of(context).getString(gameKey("pad_map", titleId), padMap(context));
    }

    static boolean ownPadMap(Context context, String titleId) {
        return of(context).contains(gameKey("pad_map", titleId));
    }

    static void padMap(Context context, String titleId, String map) {
        // Goes through put, so a null map removes the game's key and the launcher-wide map applies
        // again.
        put(context, gameKey("pad_map", titleId), map);
    }

    static final String[] ROTATION_NAMES = {"Landscape", "Automatic"};

    /** Rotate with the phone instead of staying in landscape. */
    static boolean rotationAuto(Context context) {
        return of(context).getBoolean("rotation_auto", false);
    }

    static void rotationAuto(Context context, boolean on) {
        of(context).edit().putBoolean("rotation_auto", on).commit();
    }

    /** Per game, falling back to the general setting. */
    static boolean rotationAuto(Context context, String titleId) {
        // Per-game rotation falls back to the launcher-wide rotation_auto, which is off when
        // unset.
        return of(context).getBoolean(gameKey("rotation_auto", titleId), rotationAuto(context));
    }

    static boolean ownRotationAuto(Context context, String titleId) {
        return of(context).contains(gameKey("rotation_auto", titleId));
    }

    /** Null removes the game's own value. */
    static void rotationAuto(Context context, String titleId, Boolean on) {
        // Null removes the key; any other value is stored as the game's own.
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("rotation_auto", titleId);
        (on == null ? editor.remove(key) : editor.putBoolean(key, on)).commit();
    }

    static final String[] DISPLAY_NAMES = {"Fit (keep aspect)", "Stretch to screen"};

    /** Stretch to the screen rather than keeping the aspect. Per game. */
    static boolean stretch(Context context, String titleId) {
        // Per game only, with no launcher-wide setting; off by default.
        return of(context).getBoolean(gameKey("stretch", titleId), false);
    }

    static void stretch(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("stretch", titleId), on).commit();
    }

    /** The picture size in percent, normalized by {@link PictureFit}. Per game. */
    static int pictureSize(Context context, String titleId) {
        // PictureFit.size is applied on read and on write, starting from 100 when nothing is
        // stored.
        return PictureFit.size(of(context).getInt(gameKey("picture_size", titleId), 100));
    }

    static void pictureSize(Context context, String titleId, int size) {
        of(context).edit().putInt(gameKey("picture_size", titleId), PictureFit.size(size)).commit();
    }

    static int panelSize(Context context) {
        // PanelLook.of normalizes the stored size on both read and write, starting from 1.
        return PanelLook.of(of(context).getInt("panel_size", 1));
    }

    static void panelSize(Context context, int size) {
        of(context).edit().putInt("panel_size", PanelLook.of(size)).commit();
    }

    static int panelPad(Context context) {
        // PadPanel.open normalizes the launcher-wide value on read and write, starting from 0.
        return PadPanel.open(of(context).getInt("panel_pad", 0));
    }

    static void panelPad(Context context, int value) {
        of(context).edit().putInt("panel_pad", PadPanel.open(value)).commit();
    }

    /** Per game, falling back to the general choice. */
    static int panelPad(Context context, String titleId) {
        // The game's value falls back to the already normalized launcher value and is normalized
        // again.
        return PadPanel.open(of(context).getInt(gameKey("panel_pad", titleId), panelPad(context)));
    }

    static boolean ownPanelPad(Context context, String titleId) {
        return of(context).contains(gameKey("panel_pad", titleId));
    }

    /** Null removes the game's own value. */
    static void panelPad(Context context, String titleId, Integer choice) {
        // A non-null choice is normalized through PadPanel.open before it is stored.
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("panel_pad", titleId);
        (choice == null ? editor.remove(key) : editor.putInt(key, PadPanel.open(choice))).commit();
    }

    /** Whether the panel's hide hint was already shown. */
    static boolean panelHinted(Context context) {
        return of(context).getBoolean("panel_hint", false);
    }

    static void panelHinted(Context context, boolean seen) {
        of(context).edit().putBoolean("panel_hint", seen).commit();
    }

    static int panelText(Context context) {
        return PanelLook.of(of(context).getInt("panel_text", 1));
    }

    static void panelText(Context context, int size) {
        of(context).edit().putInt("panel_text", PanelLook.of(size)).commit();
    }

    /**
     * Profile-only checks like this one need no Context: a title without a profile (Profile.of
     * returns null) always gives false.
     */
    static boolean paced(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.decoupled;
    }

    static boolean frameSkip(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.frameSkip;
    }

    static boolean fullSpeed(String titleId) {
        // True when the profile is decoupled or skips frames.
        return paced(titleId) || frameSkip(titleId);
    }

    static boolean decouple(Context context, String titleId) {
        // Per-game decoupling is on unless the game stores off.
        return of(context).getBoolean(gameKey("decouple", titleId), true);
    }

    static void decouple(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("decouple", titleId), on).commit();
    }

    static boolean steps(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.steps;
    }

    static boolean fullVegetation(Context context, String titleId) {
        // Without a value of its own, the game's recommended "vegetation" is used, parsed by
        // Recommend.bool, and full vegetation is on when there is no recommendation.
        return of(context).getBoolean(gameKey("full_vegetation", titleId),
                Recommend.bool(rec(context, titleId, "vegetation"), true));
    }

    static void fullVegetation(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("full_vegetation", titleId), on).commit();
    }

    static String sceneRes(Context context, String titleId) {
        // The empty string means no scene resolution of its own; ownResolution and
        // resolutionChoice test for emptiness.
        return of(context).getString(gameKey("scene_res", titleId), "");
    }

    /** Null or empty removes the game's own value. */
    static void sceneRes(Context context, String titleId, String scene) {
        (scene != null && !scene.isEmpty() ? of(context).edit().putString(gameKey("scene_res", titleId), scene)
                : of(context).edit().remove(gameKey("scene_res", titleId))).commit();
    }

    static boolean gameOption(Context context, String titleId, String env) {
        // The stored key and the recommendation key follow different schemes: for env FOO the
        // value is stored as opt_FOO@titleId, while the recommendation is looked up as option.FOO.
        return of(context).getBoolean(gameKey("opt_" + env, titleId),
                Recommend.bool(rec(context, titleId, "option." + env), false));
    }

    static void gameOption(Context context, String titleId, String env, boolean on) {
        of(context).edit().putBoolean(gameKey("opt_" + env, titleId), on).commit();
    }

    static boolean hold60(Context context, String titleId) {
        // Falls back to the recommended hold60 value, and to off when there is none.
        return of(context).getBoolean(gameKey("hold60", titleId), Recommend.bool(rec(context, titleId, "hold60"), false));
    }

    static void hold60(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("hold60", titleId), on).commit();
    }

    static String HOLD60_TEXT() {
        // A method rather than a constant, so the text is looked up through Tx each time it is
        // asked for.
        return Tx.s(R.string.game_hold60_text);
    }

    static boolean limited(String titleId) {
        Profile profile = Profile.of(titleId);
        // A profile limits the rate when it is decoupled or sets a positive fpsLimit.
        return profile != null && (profile.decoupled || profile.fpsLimit > 0);
    }

    static boolean ownRateCaps(Context context, String titleId) {
        // The own-rate cap list applies only to games the profile does not limit and whose
        // own_rate flag is set.
        return !limited(titleId) && ownRate(context, titleId);
    }

    static boolean hostCapped(Context context, String titleId) {
        // Also needs the game's own fps_cap key, so a recommended cap alone never makes the game
        // host-capped.
        return ownRateCaps(context, titleId) && ownFpsCap(context, titleId);
    }

    /**
     * The default cap list. 0 is the first entry, and paceLabel shows it as 60 fps unless the game
     * is limited by fpsLimit alone.
     */
    static final int[] PACE_CAPS = {0, 45, 40, 30, 20};

    /** The pace caps to offer: the profile's own, else {@link #PACE_CAPS}, preceded by 120/90
     *  when the game runs at its own rate and the display supports them. */
    static int[] paceCaps(Context context, String titleId) {
        Profile profile = Profile.of(titleId);
        // A profile's own cap list wins outright, with no display check.
        if (profile != null && profile.fpsProfileCaps.length > 0) {
            return profile.fpsProfileCaps;
        }
        // Without own-rate caps the fixed list is returned, so no display lookup happens.
        if (!ownRateCaps(context, titleId)) {
            return PACE_CAPS;
        }
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        // Starting at 60 means a missing display, or one whose modes are all lower, yields no high
        // caps.
        float maxRate = 60.0F;
        if (display != null) {
            for (Display.Mode mode : display.getSupportedModes()) {
                maxRate = Math.max(maxRate, mode.getRefreshRate());
            }
        }
        int[] highCaps;
        // Rounding lets a 119.88 Hz mode count as 120, which gives {120, 90}. A 90 Hz maximum
        // gives {90}, and a 60 Hz one gives nothing.
        if (Math.round(maxRate) >= 120) {
            highCaps = new int[]{120, 90};
        } else if (Math.round(maxRate) >= 90) {
            highCaps = new int[]{90};
        } else {
            highCaps = new int[0];
        }
        // copyOf pads the high caps with zeros up to the full length, and arraycopy then fills
        // that tail: {120, 90} becomes {120, 90, 0, 45, 40, 30, 20}.
        int[] caps = Arrays.copyOf(highCaps, highCaps.length + PACE_CAPS.length);
        System.arraycopy(PACE_CAPS, 0, caps, highCaps.length, PACE_CAPS.length);
        return caps;
    }

    static boolean fpsProfile(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.fpsProfileCaps.length > 0;
    }

    /**
     * 0 when there is no profile, which paceCap treats as "no profile limit".
     */
    static int profileLimit(String titleId) {
        Profile profile = Profile.of(titleId);
        if (profile == null) {
            return 0;
        }
        return profile.fpsLimit;
    }

    static String paceLabel(String titleId, int cap) {
        // Only a profile limited by fpsLimit alone (not decoupled, no cap list) labels 0 or less
        // as uncapped. Every other 0 or negative cap is shown as 60 fps, for example cap 0 on a
        // decoupled profile.
        if (cap <= 0 && limited(titleId) && !paced(titleId) && !fpsProfile(titleId)) {
            return Tx.s(R.string.game_uncapped);
        }
        return Tx.s(R.string.game_n_fps, cap <= 0 ? 60 : cap);
    }

    static int paceCap(Context context, String titleId) {
        // There are two paths: games with a profile cap list validate against that list, and all
        // others pick a recommended, profile or launcher value and snap it with paceOf.
        int limit = profileLimit(titleId);
        if (fpsProfile(titleId)) {
            // The stored cap defaults to the profile's fpsLimit. -1 means uncapped and returns 0,
            // a stored 0 counts as 60, and a value missing from the list falls back to fpsLimit:
            // with caps {60, 30}, a stored 45 returns the limit.
            int cap = of(context).getInt(gameKey("fps_cap", titleId), limit);
            if (cap == -1) {
                return 0;
            }
            if (cap == 0) {
                cap = 60;
            }
            // Profile.of is not null here, because fpsProfile has just found a profile with caps.
            for (int allowed : Profile.of(titleId).fpsProfileCaps) {
                if (allowed == cap) {
                    return allowed;
                }
            }
            return limit;
        }
        // A recommended cap replaces the profile limit. With neither, the launcher fps_cap
        // (default -1) is used, and the game's own key still wins. For example: no recommendation,
        // limit 0, launcher 60, so paceOf(60) gives 0.
        Integer recommended = recCap(context, titleId);
        SharedPreferences prefs = of(context);
        String key = gameKey("fps_cap", titleId);
        if (recommended != null) {
            limit = recommended;
        } else if (limit <= 0) {
            limit = of(context).getInt("fps_cap", -1);
        }
        return paceOf(prefs.getInt(key, limit));
    }

    static Integer recCap(Context context, String titleId) {
        // The limited flag is passed along so Recommend.cap can read the recommended value for
        // either kind of game.
        return Recommend.cap(rec(context, titleId, "fps_cap"), limited(titleId));
    }

    /**
     * resetGame removes exactly these keys, so a new per-game setting must be added here to be
     * reset. Keys such as rumble, app_volume, pad_map and motion_pct are not listed and survive a
     * reset.
     */
    static final String[] GAME_SETTINGS = {"window", "op_mode", "render_pct", "gfx_quality", "fps_cap", "fps_locker",
            "gpu_driver", "gpu_ts", "pause_return", "ndsr_choice2", "ndsr_sharp", "drs2", "ram_saver",
            "ram_saver_strong", "ram_saver2", "decouple", "hold60", "vk_adpf_span_any", "full_vegetation",
            "gsr2_clarity", "dlss_sharp", "dlss_mode", "scene_res", "res_preset", "aspect", "cheats", "screen_scale",
            "custom_card"};

    /** Drops the game's own values of {@link #GAME_SETTINGS}, its options and its texture detail. */
    static void resetGame(Context context, String titleId) {
        // All removals share one editor and one commit. lp_mode and every profile option's opt_
        // key are removed as well. Texture detail is cleared after the commit through texDetail,
        // because it is stored through AdvancedSettings rather than in this editor.
        SharedPreferences.Editor editor = of(context).edit();
        for (String setting : GAME_SETTINGS) {
            editor.remove(gameKey(setting, titleId));
        }
        editor.remove(gameKey("lp_mode", titleId));
        Profile profile = Profile.of(titleId);
        if (profile != null) {
            for (Profile.Option option : profile.options) {
                editor.remove(gameKey("opt_" + option.env, titleId));
            }
        }
        editor.commit();
        texDetail(context, titleId, null);
    }

    static void rememberFacts(Context context, String driver, String report) {
        // Recommend.keep reduces the report; an empty result stores nothing. The write is skipped
        // when the kept text equals what is already stored.
        String kept = Recommend.keep(report);
        if (!kept.isEmpty() && !kept.equals(of(context).getString("vk_facts@" + driver, ""))) {
            of(context).edit().putString("vk_facts@" + driver, kept).commit();
        }
    }

    /** Stores the system driver's facts only when none are stored yet. */
    static void rememberGlFacts(Context context, String report) {
        String kept = Recommend.keep(report);
        // First write wins: once facts for ":system" are stored, later reports are ignored here,
        // unlike rememberFacts, which replaces facts whenever they change.
        if (!kept.isEmpty() && of(context).getString("vk_facts@:system", "").isEmpty()) {
            of(context).edit().putString("vk_facts@:system", kept).commit();
        }
    }

    static Map<String, String> facts(Context context, String driver) {
        // Facts are stored per driver directory name under "vk_facts@", with ":system" for the
        // system driver, and parsed by Readiness.facts.
        return Readiness.facts(of(context).getString("vk_facts@" + driver, ""));
    }

    /** Fixes the recommended driver for this game until another game is pinned. */
    static void pinDriver(Context context, String titleId) {
        // The driver is computed before pinnedFor changes. If this title is already pinned,
        // recommendedDriver returns the earlier pinnedDriver, so pinning the same title again
        // keeps the first result.
        pinnedDriver = recommendedDriver(context, titleId);
        pinnedFor = titleId;
    }

    static String recommendedDriver(Context context, String titleId) {
        // A null title gets no recommendation and never matches a null pinnedFor.
        if (titleId == null) {
            return null;
        }
        // The pin is checked first, so it overrides both the bundled-driver choice and the profile
        // recommendation.
        if (titleId.equals(pinnedFor)) {
            return pinnedDriver;
        }
        // When the game's bundled driver is selected, that driver is the answer and the profile
        // recommendation is not consulted.
        if (ThorProfile.bundledSelected(context, titleId)) {
            return ThorProfile.driverFor(titleId);
        }
        Profile profile = Profile.of(titleId);
        if (profile != null && !profile.recommend.isEmpty()) {
            Map<String, String> systemFacts = facts(context, ":system");
            // Recommend.driver picks the wanted driver from the profile's rules and the system
            // facts; null means nothing is recommended.
            String wanted = Recommend.driver(Recommend.parse(profile.recommend), systemFacts);
            if (wanted == null) {
                return null;
            }
            // LinkedHashMap keeps insertion order, so resolveDriver sees the drivers in the sorted
            // order below.
            Map<String, Map<String, String>> driverFacts = new LinkedHashMap<>();
            // The sort key is "not the bundled driver"; Boolean orders false before true, and
            // List.sort is stable, so the other drivers keep their installed order.
            List<GpuDriver.Info> drivers = GpuDriver.installed(context);
            // The game's own bundled driver goes first.
            drivers.sort(Comparator.comparing(
                    (GpuDriver.Info info) -> !info.dir.getName().equals(ThorProfile.driverFor(titleId))));
            for (GpuDriver.Info info : drivers) {
                driverFacts.put(info.dir.getName(), facts(context, info.dir.getName()));
            }
            // The launcher-wide gpu_driver is passed as the general choice, empty when unset.
            return Recommend.resolveDriver(wanted, systemFacts, driverFacts, of(context).getString("gpu_driver", ""));
        }
        return null;
    }

    static String driverChoice(Context context, String titleId) {
        // No selected driver means the system driver, named ":system" to match the facts key.
        GpuDriver.Info info = GpuDriver.selected(context, titleId);
        if (info == null) {
            return ":system";
        }
        return info.dir.getName();
    }

    static Map<String, String> recommended(Context context, String titleId) {
        Profile profile = titleId == null ? null : Profile.of(titleId);
        if (profile != null && !profile.recommend.isEmpty()) {
            // Values are computed against the facts of the driver currently chosen for the game.
            // They are copied into a new map so the "driver" entry can be added without changing
            // what Recommend.values returned.
            Map<String, String> values = new LinkedHashMap<>(Recommend.values(Recommend.parse(profile.recommend),
                    facts(context, driverChoice(context, titleId))));
            String driver = recommendedDriver(context, titleId);
            if (driver != null) {
                values.put("driver", driver);
            }
            return values;
        }
        // Without a profile recommendation the map is empty, so rec returns null and every getter
        // falls back to its own default.
        return Collections.emptyMap();
    }

    static String rec(Context context, String titleId, String setting) {
        // Each call rebuilds the whole map, including the driver resolution and facts reads, so
        // every getter that falls back to a recommendation pays that cost.
        return recommended(context, titleId).get(setting);
    }

    static List<Recommend.State> recStates(Context context, String titleId) {
        // Rows are added in a fixed order. The resolution, hold60, drs, vegetation, skip-layers
        // and option rows appear only when the profile supports them. A title without a profile
        // gets an empty list.
        List<Recommend.State> states = new ArrayList<>();
        Profile profile = Profile.of(titleId);
        if (profile != null) {
            Map<String, String> recs = recommended(context, titleId);
            if (!ResPresets.presets(profile).isEmpty()) {
                // The resolution row appears only when the profile defines presets.
                states.add(state("res_preset", resolutionChoice(context, titleId), ownResolution(context, titleId), recs));
            }
            String driver = driverChoice(context, titleId);
            String ownDriver = GpuDriver.choice(context, titleId);
            // The driver counts as the game's own when GpuDriver.choice reports a per-game
            // selection.
            states.add(state("driver", driver, ownDriver != null, recs));
            boolean dlss = dlssGame(titleId);
            // DLSS games use the DLSS mode table and its own-flag; all others use the upscaler
            // table. Both are indexed by GameUpscaler's stored mode.
            states.add(state("upscaler",
                    dlss ? Recommend.DLSS_MODES[GameUpscaler.dlssMode(context, titleId)]
                    : Recommend.UPSCALERS[GameUpscaler.mode(context, titleId)],
                    dlss ? GameUpscaler.ownDlssMode(context, titleId) : GameUpscaler.ownMode(context, titleId), recs));
            if (steps(titleId)) {
                states.add(state("hold60", Recommend.onOff(hold60(context, titleId)), own(context, "hold60", titleId),
                        recs));
            }
            boolean limited = limited(titleId);
            // Limited games show the pace cap, and the rest the plain fps cap; capName is told
            // which kind it is naming.
            states.add(state("fps_cap",
                    Recommend.capName(limited ? paceCap(context, titleId) : fpsCap(context, titleId), limited),
                    ownFpsCap(context, titleId), recs));
            if (drsGame(titleId)) {
                states.add(state("drs", Recommend.DRS_VALUES[drs(context, titleId)], ownDrs(context, titleId), recs));
            }
            if (profile.vegetationDetail) {
                states.add(state("vegetation", Recommend.onOff(fullVegetation(context, titleId)),
                        own(context, "full_vegetation", titleId), recs));
            }
            states.add(state("keep_gpu_up", Recommend.onOff(keepGpuUp(context, titleId)),
                    own(context, "vk_adpf_span_any", titleId), recs));
            states.add(state("pso_async", Recommend.onOff(psoAsync(context, titleId)),
                    own(context, "vk_pso_async", titleId), recs));
            states.add(state("predict_pipelines", Recommend.onOff(predictPipelines(context, titleId)),
                    AdvancedSettings.own(context, "DM_VK_PREDICT", titleId) != null, recs));
            if (skipLayersGame(titleId)) {
                states.add(state("skip_layers", Recommend.onOff(skipLayers(context, titleId)),
                        own(context, "vk_skip_layers", titleId), recs));
            }
            // Option rows are built directly with the profile's label and the "option."
            // recommendation key, bypassing state().
            for (Profile.Option option : profile.options) {
                String setting = "option." + option.env;
                states.add(new Recommend.State(setting, option.label,
                        Recommend.onOff(gameOption(context, titleId, option.env)),
                        own(context, "opt_" + option.env, titleId), recs.get(setting)));
            }
        }
        return states;
    }

    /** The system driver is shown as "system" rather than its stored ":system". */
    private static Recommend.State state(String setting, String current, boolean own, Map<String, String> recs) {
        // Both the current and the recommended value get the same mapping, so a stored ":system"
        // on either side shows as "system" and the two compare alike.
        String shown = setting.equals("driver") && ":system".equals(current) ? "system" : current;
        String recommended = recs.get(setting);
        String recommendedShown = setting.equals("driver") && ":system".equals(recommended) ? "system" : recommended;
        return new Recommend.State(setting, Recommend.label(setting), shown, own, recommendedShown);
    }

    private static boolean own(Context context, String setting, String titleId) {
        // True when the game has its own key, whatever the value.
        return of(context).contains(gameKey(setting, titleId));
    }

    static boolean customPicked(Context context, String titleId) {
        return of(context).getBoolean(gameKey("custom_card", titleId), false);
    }

    static void customPicked(Context context, String titleId, boolean picked) {
        // Only true is ever stored; false removes the key, so contains and the default false
        // agree.
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("custom_card", titleId);
        (picked ? editor.putBoolean(key, true) : editor.remove(key)).commit();
    }

    /** Drops the game's own values of every setting that has a recommendation. */
    static void backToRecommended(Context context, String titleId) {
        // custom_card is always cleared. A row is reset only when it has a recommendation, and
        // Recommend.prefKeys may name several keys for one row (the upscaler depends on dlssGame).
        // Rows without a recommendation keep the game's values, and all removals land in one
        // commit.
        SharedPreferences.Editor editor = of(context).edit();
        editor.remove(gameKey("custom_card", titleId));
        for (Recommend.State state : recStates(context, titleId)) {
            if (state.recommended != null) {
                for (String key : Recommend.prefKeys(state.setting, dlssGame(titleId))) {
                    editor.remove(gameKey(key, titleId));
                }
            }
        }
        editor.commit();
    }

    static String recName(Context context, String titleId, String setting, String value) {
        // A res_preset with no matching preset skips the other branches and returns the raw value.
        if (setting.equals("res_preset")) {
            ResPresets.Preset preset = ResPresets.of(ResPresets.presets(Profile.of(titleId)), value);
            if (preset != null) {
                return preset.label;
            }
        } else {
            if (setting.equals("driver")) {
                // The driver row carries "system" here, as mapped in state(). An unknown driver
                // name falls through to the later checks and usually comes back unchanged.
                if (value.equals("system")) {
                    return "System";
                }
                for (GpuDriver.Info info : GpuDriver.installed(context)) {
                    if (info.dir.getName().equals(value)) {
                        return info.name;
                    }
                }
            }
            // The on/off check runs before the upscaler, drs and fps_cap branches, so those
            // branches never see "on" or "off".
            if (value.equals("on") || value.equals("off")) {
                if (value.equals("on")) {
                    return "On";
                }
                return "Off";
            }
            if (setting.equals("upscaler")) {
                boolean dlss = dlssGame(titleId);
                // A known mode is replaced by its localized label; anything of the form "X (Y)" is
                // then cut to "X".
                int index = Recommend.index(dlss ? Recommend.DLSS_MODES : Recommend.UPSCALERS, value);
                if (index >= 0) {
                    value = Tx.arr(dlss ? R.array.arr_dlss_modes : R.array.arr_upscaler_modes)[index];
                }
                if (value.contains(" (")) {
                    return value.substring(0, value.indexOf(" ("));
                }
                return value;
            }
            // drs values are mapped through the same index into DRS_NAMES, so Recommend.DRS_VALUES
            // must follow DRS_NAMES' order.
            if (setting.equals("drs")) {
                int index = Recommend.index(Recommend.DRS_VALUES, value);
                if (index >= 0) {
                    return DRS_NAMES[index];
                }
            } else if (setting.equals("fps_cap")) {
                if (value.equals("own")) {
                    return "the game's own";
                }
                // Any fps value other than "own" gets " fps" appended, so "30" becomes "30 fps".
                return value + " fps";
            }
        }
        return value;
    }

    static String recCardName(Context context, String titleId, String setting, String value) {
        String name = recName(context, titleId, setting, value);
        // Values other than on/off are decorated: fps_cap gives, for example, "30 fps cap", and
        // drs gives "Dynamic resolution 50%". On/off values get a label prefix and keep the raw
        // value, as in "Hold 60 on".
        if (!value.equals("on") && !value.equals("off")) {
            if (setting.equals("fps_cap")) {
                return name + " cap";
            }
            return setting.equals("drs") ? "Dynamic resolution " + name : name;
        }
        return (setting.equals("hold60") ? "Hold 60"
                : setting.startsWith("option.") ? optionLabel(titleId, setting) : Recommend.label(setting))
                + " " + value;
    }

    private static String optionLabel(String titleId, String setting) {
        // Looks for the profile option whose env matches the "option." key; without a match, the
        // setting key itself is returned.
        Profile profile = Profile.of(titleId);
        if (profile != null) {
            for (Profile.Option option : profile.options) {
                if (setting.equals("option." + option.env)) {
                    return option.label;
                }
            }
        }
        return setting;
    }

    static boolean drsGame(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.drs;
    }

    static boolean presentOnly(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.presentOnly;
    }

    static String PRESENT_ONLY_NOTE() {
        return Tx.s(R.string.game_present_only_note);
    }

    static boolean dlssGame(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.dlss;
    }

    static final int DRS_DEFAULT = 5;
    /**
     * DRS, DRS_NAMES and Recommend.DRS_VALUES share indexes, and only DRS's length is used to
     * range-check a level. DRS_DEFAULT 5 is {40, 100}, shown as "40%".
     */
    static final int[][] DRS = {{100, 100}, {80, 100}, {70, 100}, {60, 100}, {50, 100}, {40, 100}, {30, 100}};
    static final String[] DRS_NAMES = {"Off", "80%", "70%", "60%", "50%", "40%", "30%"};

    static int drs(Context context) {
        // A launcher value outside 0..6 reads as DRS_DEFAULT.
        int level = of(context).getInt("drs2", DRS_DEFAULT);
        if (level >= 0 && level < DRS.length) {
            return level;
        }
        return DRS_DEFAULT;
    }

    static void drsDefault(Context context, int level) {
        of(context).edit().putInt("drs2", level).commit();
    }

    static boolean ownDrs(Context context, String titleId) {
        return of(context).contains(gameKey("drs2", titleId));
    }

    /** Per game, falling back to the recommendation and then to the general default. */
    static int drs(Context context, String titleId) {
        // The recommendation is turned into an index in Recommend.DRS_VALUES. A missing or unknown
        // one gives -1, and the launcher level is used instead.
        int fallback = Recommend.index(Recommend.DRS_VALUES, rec(context, titleId, "drs"));
        if (fallback < 0) {
            fallback = drs(context);
        }
        // A game value outside the range returns the fallback rather than DRS_DEFAULT.
        int level = of(context).getInt(gameKey("drs2", titleId), fallback);
        if (level >= 0 && level < DRS.length) {
            return level;
        }
        return fallback;
    }

    /** Null removes the game's own value. */
    static void drs(Context context, String titleId, Integer level) {
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("drs2", titleId);
        (level == null ? editor.remove(key) : editor.putInt(key, level)).commit();
    }

    static String gameWindow(Context context, String titleId) {
        // The game's own window, otherwise whatever defaultWindow derives.
        return of(context).getString(gameKey("window", titleId), defaultWindow(context, titleId));
    }

    static String defaultWindow(Context context, String titleId) {
        // An explicitly stored launcher window comes first. Next comes the profile's window, used
        // only if it is one of WINDOWS, and then WINDOW_DEFAULT. A profile window of "1280x720" is
        // used; "1600x900" gives "1920x1080".
        if (of(context).contains("window")) {
            return window(context);
        }
        Profile profile = Profile.of(titleId);
        if (profile != null && Arrays.asList(WINDOWS).contains(profile.window)) {
            return profile.window;
        }
        return WINDOW_DEFAULT;
    }

    static void gameWindow(Context context, String titleId, String window) {
        // Through put, so null removes the game's window and the default chain applies again.
        put(context, gameKey("window", titleId), window);
    }

    static boolean ownWindow(Context context, String titleId) {
        return of(context).contains(gameKey("window", titleId));
    }

    static String resPreset(Context context, String titleId) {
        return of(context).getString(gameKey("res_preset", titleId), "");
    }

    static void resPreset(Context context, String titleId, String preset) {
        put(context, gameKey("res_preset", titleId), preset);
    }

    static String resolutionChoice(Context context, String titleId) {
        Profile profile = Profile.of(titleId);
        List<ResPresets.Preset> presets = ResPresets.presets(profile);
        if (presets.isEmpty()) {
            return "";
        }
        // Any window or scene override counts as custom, including a launcher-wide window.
        boolean customWindow = ownWindow(context, titleId) || of(context).contains("window")
                || !sceneRes(context, titleId).isEmpty();
        // ResPresets.mapStored translates the stored preset with the profile's presetFrom table.
        String stored = ResPresets.mapStored(presets, profile.presetFrom, resPreset(context, titleId));
        String recommended = rec(context, titleId, "res_preset");
        // The recommendation is used only when nothing is stored, the game has no resolution
        // values of its own, and the recommendation names a real preset. If the game has its own
        // window but no preset, the choice stays empty.
        String choice = !stored.isEmpty() || ownResolution(context, titleId) || ResPresets.of(presets, recommended) == null
                ? stored : recommended;
        return ResPresets.current(presets, profile, SceneRes.presets(profile), choice, customWindow,
                gameWindow(context, titleId), sceneRes(context, titleId));
    }

    static boolean testerRows(Context context) {
        return of(context).getBoolean("tester_rows", false);
    }

    static void testerRows(Context context, boolean on) {
        of(context).edit().putBoolean("tester_rows", on).commit();
    }

    static boolean simpleRes(Context context, String titleId) {
        // The simplified resolution row is used when tester rows are off and the profile has
        // presets.
        return !testerRows(context) && !ResPresets.presets(Profile.of(titleId)).isEmpty();
    }

    static boolean ownResolution(Context context, String titleId) {
        // Any of the three resolution keys (preset, window or scene) makes the resolution the
        // game's own.
        return !resPreset(context, titleId).isEmpty() || ownWindow(context, titleId)
                || !sceneRes(context, titleId).isEmpty();
    }

    static String startWindow(Context context, String titleId) {
        // Both the window and the scene at launch come from the same resolved preset choice, so
        // they stay consistent.
        return ResPresets.window(ResPresets.presets(Profile.of(titleId)), resolutionChoice(context, titleId),
                gameWindow(context, titleId));
    }

    static String startScene(Context context, String titleId) {
        List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(titleId));
        // Without presets, the game's raw scene value is used.
        if (presets.isEmpty()) {
            return sceneRes(context, titleId);
        }
        return ResPresets.scene(presets, resolutionChoice(context, titleId), sceneRes(context, titleId));
    }

    static Profile.Render render(Context context, Profile profile, String titleId) {
        // -1 tells renderSetting that the game has no render percent or quality of its own.
        return profile.renderSetting(gameWindow(context, titleId),
                of(context).getInt(gameKey("render_pct", titleId), -1),
                of(context).getInt(gameKey("gfx_quality", titleId), -1));
    }

    static void render(Context context, String titleId, Profile.Render render) {
        // Writes three keys in one commit and stores quality as 1 or 0. The window key is the one
        // gameWindow reads, so saving a render setting also replaces the game's window.
        of(context).edit().putString(gameKey("window", titleId), render.out)
                .putInt(gameKey("render_pct", titleId), render.pct)
                .putInt(gameKey("gfx_quality", titleId), render.quality ? 1 : 0).commit();
    }

    /** 12 GiB of RAM or less; also true when the memory cannot be read. */
    static boolean lowRam(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service is treated as low memory.
        if (activityManager == null) {
            return true;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // totalMem is in bytes; 12 × 1024³ is 12884901888, and the comparison is inclusive, so
        // exactly 12 GiB counts as low.
        return info.totalMem <= 12884901888L;
    }

    static final int[] FPS_CAPS = {0, 60, 30, 20, 15};

    /** The highest of {@link #FPS_CAPS} not above the given rate; non-positive rates pass through. */
    static int capOf(int fps) {
        // Examples: 50 gives 30, 60 gives 60, and 10 gives 0 because no cap fits; 0 and -1 are
        // returned unchanged. The 0 entry is skipped by the cap > 0 test.
        if (fps <= 0) {
            return fps;
        }
        int best = 0;
        for (int cap : FPS_CAPS) {
            if (cap > 0 && cap <= fps && cap > best) {
                best = cap;
            }
        }
        return best;
    }

    static boolean hasFpsLocker(String titleId) {
        // Only these two title IDs, compared case-insensitively, offer the FPS locker.
        return "010015100B514000".equalsIgnoreCase(titleId) || "010093C0215B4000".equalsIgnoreCase(titleId);
    }

    static boolean fpsLocker(Context context, String titleId) {
        // The stored flag counts only for titles that offer the locker.
        return hasFpsLocker(titleId) && of(context).getBoolean(gameKey("fps_locker", titleId), false);
    }

    static void fpsLocker(Context context, String titleId, boolean on) {
        // Uses apply, so the write reaches disk asynchronously.
        of(context).edit().putBoolean(gameKey("fps_locker", titleId), on).apply();
    }

    static int fpsCap(Context context) {
        // With nothing stored, -1 passes through capOf unchanged.
        return capOf(of(context).getInt("fps_cap", -1));
    }

    static void fpsCap(Context context, int cap) {
        of(context).edit().putInt("fps_cap", cap).commit();
    }

    static int fpsCap(Context context, String titleId) {
        Integer recommended;
        // Limited games ignore the recommended cap. Otherwise it comes before the launcher cap,
        // and the chosen value is snapped by capOf, so a stored 45 reads as 30.
        if (limited(titleId)) {
            recommended = null;
        } else {
            recommended = recCap(context, titleId);
        }
        return capOf(of(context).getInt(gameKey("fps_cap", titleId),
                recommended != null ? recommended : fpsCap(context)));
    }

    static boolean chosenFpsCap(Context context, String titleId) {
        // Counts the recommendation whether or not the game is limited.
        return ownFpsCap(context, titleId) || recCap(context, titleId) != null;
    }

    static boolean ownRate(Context context, String titleId) {
        return of(context).getBoolean(gameKey("own_rate", titleId), false);
    }

    static void ownRate(Context context, String titleId, boolean on) {
        // Writes only when the value changes, so setting false while the key is absent stores
        // nothing.
        if (ownRate(context, titleId) != on) {
            of(context).edit().putBoolean(gameKey("own_rate", titleId), on).commit();
        }
    }

    /** Null removes the game's own value. */
    static void fpsCap(Context context, String titleId, Integer cap) {
        // Null removes the game's cap so the fallback chain applies again.
        if (cap == null) {
            of(context).edit().remove(gameKey("fps_cap", titleId)).commit();
            return;
        }
        of(context).edit().putInt(gameKey("fps_cap", titleId), cap).commit();
    }

    static boolean ownFpsCap(Context context, String titleId) {
        return of(context).contains(gameKey("fps_cap", titleId));
    }

    /**
     * MOTION_PCT and MOTION_NAMES are parallel. The store keeps the percent rather than the index,
     * and MOTION_DEFAULT 4 is 50%.
     */
    static final int MOTION_DEFAULT = 4;
    static final int[] MOTION_PCT = {10, 20, 30, 40, 50, 60, 75, 100, 125, 150};
    static final String[] MOTION_NAMES = {"10%", "20%", "30%", "40%", "50%", "60%", "75%", "100%", "125%", "150%"};

    static boolean ownMotionSens(Context context, String titleId) {
        return of(context).contains(gameKey("motion_pct", titleId));
    }

    /** The index into {@link #MOTION_PCT} closest to the stored percent. */
    static int motionSens(Context context, String titleId) {
        SharedPreferences prefs = of(context);
        String key = gameKey("motion_pct", titleId);
        int nearest = MOTION_DEFAULT;
        // A strict comparison keeps the earlier index on ties: 55 is 5 from both 50 and 60 and
        // gives index 4 (50%), while 70 gives index 6 (75%).
        int pct = prefs.getInt(key, MOTION_PCT[MOTION_DEFAULT]);
        for (int i = 0; i < MOTION_PCT.length; i++) {
            if (Math.abs(MOTION_PCT[i] - pct) < Math.abs(MOTION_PCT[nearest] - pct)) {
                nearest = i;
            }
        }
        return nearest;
    }

    static float motionFactor(Context context, String titleId) {
        // Index 7 gives 1.0F, and the default index 4 gives 0.5F.
        return MOTION_PCT[motionSens(context, titleId)] / 100.0F;
    }

    /** Null removes the game's own value; otherwise an index into {@link #MOTION_PCT}. */
    static void motionSens(Context context, String titleId, Integer index) {
        // The index is turned into its percent before storing; an index outside 0..9 throws before
        // the commit.
        SharedPreferences.Editor editor = of(context).edit();
        String key = gameKey("motion_pct", titleId);
        (index == null ? editor.remove(key) : editor.putInt(key, MOTION_PCT[index])).commit();
    }

    static boolean pauseOnReturn(Context context, String titleId) {
        // Pausing on return is on unless the game stores off.
        return of(context).getBoolean(gameKey("pause_return", titleId), true);
    }

    static void pauseOnReturn(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("pause_return", titleId), on).commit();
    }

    static boolean skipLayersGame(String titleId) {
        Profile profile = Profile.of(titleId);
        // A profile offers skip-layers when its skipLayers string is non-empty, and skipLayersKeys
        // returns that string, or empty when there is no profile.
        return profile != null && !profile.skipLayers.isEmpty();
    }

    static String skipLayersKeys(String titleId) {
        Profile profile = Profile.of(titleId);
        if (profile == null) {
            return "";
        }
        return profile.skipLayers;
    }

    static boolean skipLayers(Context context, String titleId) {
        // Falls back to the recommended skip_layers value, and to off when there is none.
        return of(context).getBoolean(gameKey("vk_skip_layers", titleId),
                Recommend.bool(rec(context, titleId, "skip_layers"), false));
    }

    static void skipLayers(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("vk_skip_layers", titleId), on).commit();
    }

    static Set<String> modsOff(Context context, String titleId) {
        // The disabled mods are kept as one encoded string per game.
        return Mods.decodeOff(of(context).getString(gameKey("mods_off", titleId), ""));
    }

    static void modOff(Context context, String titleId, String mod, boolean off) {
        // Read, change and write back: the whole set is decoded, one name is added or removed, and
        // the set is encoded again.
        Set<String> offMods = modsOff(context, titleId);
        if (off) {
            offMods.add(mod);
        } else {
            offMods.remove(mod);
        }
        of(context).edit().putString(gameKey("mods_off", titleId), Mods.encodeOff(offMods)).commit();
    }

    static boolean cheatsGame(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.cheats;
    }

    static boolean cheats(Context context, String titleId) {
        return of(context).getBoolean(gameKey("cheats", titleId), false);
    }

    static void cheats(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("cheats", titleId), on).commit();
    }

    static Set<String> cheatsOn(Context context, String titleId) {
        // The enabled cheats are kept as one encoded string per game, next to the separate on/off
        // switch in cheats.
        return Cheats.decodeOn(of(context).getString(gameKey("cheats_on", titleId), ""));
    }

    static void cheatsOn(Context context, String titleId, Set<String> cheats) {
        of(context).edit().putString(gameKey("cheats_on", titleId), Cheats.encodeOn(cheats)).commit();
    }

    static void cheatOn(Context context, String titleId, String cheat, boolean on) {
        // Same read, change and write-back pattern as modOff, saving through cheatsOn.
        Set<String> cheats = cheatsOn(context, titleId);
        if (on) {
            cheats.add(cheat);
        } else {
            cheats.remove(cheat);
        }
        cheatsOn(context, titleId, cheats);
    }

    static boolean instancedDraws(Context context, String titleId) {
        return of(context).getBoolean(gameKey("vk_instance", titleId), false);
    }

    static void instancedDraws(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("vk_instance", titleId), on).commit();
    }

    static boolean psoAsync(Context context, String titleId) {
        // Asynchronous pipeline compilation falls back to the recommendation and is on when there
        // is none.
        return of(context).getBoolean(gameKey("vk_pso_async", titleId),
                Recommend.bool(rec(context, titleId, "pso_async"), true));
    }

    static void psoAsync(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("vk_pso_async", titleId), on).commit();
    }

    static boolean predictPipelines(Context context, String titleId) {
        // A null from AdvancedSettings means no value is set, so the recommendation decides;
        // otherwise only "1" counts as on.
        String value = AdvancedSettings.effective(context, "DM_VK_PREDICT", titleId);
        if (value == null) {
            return Recommend.bool(rec(context, titleId, "predict_pipelines"), false);
        }
        return "1".equals(value);
    }

    /** Off is only stored when it differs from the recommendation. */
    static void predictPipelines(Context context, String titleId, boolean on) {
        boolean recommended = Recommend.bool(rec(context, titleId, "predict_pipelines"), false);
        // On stores "1", and off stores "0" only when the recommendation is on. Off with an off
        // recommendation stores null, so no value of its own is kept.
        AdvancedSettings.set(context, "DM_VK_PREDICT", titleId, on ? "1" : recommended ? "0" : null);
    }

    static boolean ramSaver(Context context, String titleId) {
        // Migrates the legacy strong flag before reading, so the result already reflects it.
        strongMoved(context, titleId);
        return of(context).getBoolean(gameKey("ram_saver2", titleId), false);
    }

    static void ramSaver(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("ram_saver2", titleId), on).commit();
    }

    /** Moves the old strong RAM saver flag onto ram_saver2 and the softest texture detail. */
    private static void strongMoved(Context context, String titleId) {
        String key = gameKey("ram_saver_strong", titleId);
        // Acts only while the legacy key exists and removes it, so the move happens once.
        // ram_saver2 is set only if it is absent, and texture detail is set to 2 only if it has no
        // value of its own. The texDetail call is the three-argument setter, so it does not run
        // this migration again.
        if (of(context).contains(key)) {
            boolean strong = of(context).getBoolean(key, false);
            SharedPreferences.Editor editor = of(context).edit().remove(key);
            if (strong && !of(context).contains(gameKey("ram_saver2", titleId))) {
                editor.putBoolean(gameKey("ram_saver2", titleId), true);
            }
            editor.commit();
            if (strong && !ownTexDetail(context, titleId)) {
                texDetail(context, titleId, 2);
            }
        }
    }

    /** 0 = full, 1 = softer, 2 = softest. */
    static int texDetail(Context context, String titleId) {
        strongMoved(context, titleId);
        // With no soft value, the profile default decides: full unless texSoft. An explicit "0"
        // means full. Otherwise an absent or "1" levels value gives 1 and anything else gives 2;
        // soft "1" with levels "2" gives 2.
        String soft = AdvancedSettings.effective(context, "DM_VK_TEX_SOFT", titleId);
        if (soft == null ? texDetailDefault(titleId) == 0 : "0".equals(soft)) {
            return 0;
        }
        String levels = AdvancedSettings.effective(context, "DM_VK_TEX_SOFT_LEVELS", titleId);
        if (levels != null && !"1".equals(levels)) {
            return 2;
        }
        return 1;
    }

    static int texDetailDefault(String titleId) {
        Profile profile = Profile.of(titleId);
        // The profile's texSoft flag makes softer textures the default for that game.
        if (profile != null && profile.texSoft) {
            return 1;
        }
        return 0;
    }

    static boolean ownTexDetail(Context context, String titleId) {
        // Either key set for the game makes the texture detail its own.
        return AdvancedSettings.own(context, "DM_VK_TEX_SOFT", titleId) != null
                || AdvancedSettings.own(context, "DM_VK_TEX_SOFT_LEVELS", titleId) != null;
    }

    /** Null removes the game's own value. */
    static void texDetail(Context context, String titleId, Integer detail) {
        // Null clears both keys. 0 stores soft "0" with no levels, 1 stores "1" and "1", and 2
        // stores "1" and "2". This mapping is what the getter decodes.
        AdvancedSettings.set(context, "DM_VK_TEX_SOFT", titleId, detail == null ? null : detail == 0 ? "0" : "1");
        AdvancedSettings.set(context, "DM_VK_TEX_SOFT_LEVELS", titleId,
                detail != null && detail != 0 ? String.valueOf(detail) : null);
    }

    static String[] texDetailNames() {
        return new String[]{Tx.s(R.string.game_texture_full), Tx.s(R.string.game_softer),
                Tx.s(R.string.game_texture_softest)};
    }

    static boolean classicPasses(Context context, String titleId) {
        return of(context).getBoolean(gameKey("vk_classic_rp", titleId), false);
    }

    static void classicPasses(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("vk_classic_rp", titleId), on).commit();
    }

    static boolean keepGpuUp(Context context, String titleId) {
        return of(context).getBoolean(gameKey("vk_adpf_span_any", titleId),
                Recommend.bool(rec(context, titleId, "keep_gpu_up"), false));
    }

    static void keepGpuUp(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("vk_adpf_span_any", titleId), on).commit();
    }

    static boolean fp16(Context context, String titleId) {
        // Per game only, off by default.
        return of(context).getBoolean(gameKey("vk_fp16", titleId), false);
    }

    static void fp16(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("vk_fp16", titleId), on).commit();
    }

    static String gpuTs(Context context, String titleId) {
        // Null means the game has no value of its own; the setter removes the key on null through
        // put.
        return of(context).getString(gameKey("gpu_ts", titleId), null);
    }

    static void gpuTs(Context context, String titleId, String value) {
        put(context, gameKey("gpu_ts", titleId), value);
    }

    static boolean adbControl(Context context) {
        // The stored switch is passed through AdbControl.allowed, which gives the final answer.
        return AdbControl.allowed(true, of(context).getBoolean("adb_control", false));
    }

    static void adbControl(Context context, boolean on) {
        of(context).edit().putBoolean("adb_control", on).commit();
    }

    static boolean keepScreenPreparing(Context context) {
        return of(context).getBoolean("keep_screen_preparing", true);
    }

    static void keepScreenPreparing(Context context, boolean on) {
        of(context).edit().putBoolean("keep_screen_preparing", on).commit();
    }

    static String gameLang(Context context, String titleId) {
        return of(context).getString(gameKey("lang", titleId), null);
    }

    static void gameLang(Context context, String titleId, String lang) {
        put(context, gameKey("lang", titleId), lang);
    }

    static boolean shaderUpdateDismissed(Context context, String titleId, String version) {
        // The prompt counts as dismissed only for the exact version stored; a newer version string
        // does not match, and undismissShaderUpdate clears it through put(null).
        return version.equals(of(context).getString(gameKey("shader_update_dismissed", titleId), ""));
    }

    static void dismissShaderUpdate(Context context, String titleId, String version) {
        put(context, gameKey("shader_update_dismissed", titleId), version);
    }

    static void undismissShaderUpdate(Context context, String titleId) {
        put(context, gameKey("shader_update_dismissed", titleId), null);
    }

    static String gameEnv(Context context, String titleId) {
        // An empty string means the game has no extra environment.
        return of(context).getString(gameKey("env", titleId), "");
    }

    static boolean layerBuild(Context context, String titleId) {
        return of(context).getBoolean(gameKey("layer_build", titleId), true);
    }

    static void layerBuild(Context context, String titleId, boolean on) {
        of(context).edit().putBoolean(gameKey("layer_build", titleId), on).commit();
    }

    /** The game's environment, with the layer switched off when the game does not build it. */
    static String layerEnv(Context context, String titleId) {
        // When the game builds its layer (the default), the environment is returned unchanged.
        // Otherwise DM_VK_LAYER=0 is added on its own line: "" gives "DM_VK_LAYER=0", and "A=1"
        // gives "A=1\nDM_VK_LAYER=0".
        String env = gameEnv(context, titleId);
        if (layerBuild(context, titleId)) {
            return env;
        }
        return (env.isEmpty() ? "" : env + "\n") + "DM_VK_LAYER=0";
    }

    static boolean layerExplained(Context context, String titleId) {
        return of(context).getBoolean(gameKey("layer_explained", titleId), false);
    }

    static void markLayerExplained(Context context, String titleId) {
        of(context).edit().putBoolean(gameKey("layer_explained", titleId), true).commit();
    }

    /** A blank environment removes the game's own value. */
    static void gameEnv(Context context, String titleId, String env) {
        // The environment is trimmed before storing, and a null or whitespace-only one removes the
        // key.
        put(context, gameKey("env", titleId), env != null && !env.trim().isEmpty() ? env.trim() : null);
    }

    /** Stores the value, or removes the key when it is null. */
    private static void put(Context context, String key, String value) {
        // The shared string writer: null removes the key, so setters built on it treat null as
        // "use the fallback".
        if (value == null) {
            of(context).edit().remove(key).commit();
            return;
        }
        of(context).edit().putString(key, value).commit();
    }

    static String timeOverride(Context context) {
        return of(context).getString("time_override", "");
    }

    static void timeOverride(Context context, String time) {
        // Null and empty are both removed; the getter then returns the empty string.
        put(context, "time_override", time == null || time.isEmpty() ? null : time);
    }

    static String folder(Context context, String name) {
        return of(context).getString("folder_" + name, null);
    }

    static void folder(Context context, String name, String path) {
        // Written with putString directly; a null path removes the key, because SharedPreferences
        // treats a null string as removal.
        of(context).edit().putString("folder_" + name, path).commit();
    }

    static File oldSaveDefault(File base, String name) {
        // Resolves next to the parent of base's absolute path: a base of /a/b/game gives
        // /a/b/saves/<name>.
        return new File(base.getAbsoluteFile().getParentFile(), "saves/" + name);
    }

    static String migratedFrom(Context context, String titleId) {
        // Null means the game's saves were never migrated; the setter removes the key on null.
        return of(context).getString(gameKey("save_migrated", titleId), null);
    }

    static void migratedFrom(Context context, String titleId, String from) {
        put(context, gameKey("save_migrated", titleId), from);
    }

    static File backupsDir(File base, String name) {
        // Same placement as oldSaveDefault, under save-backups/<name>.
        return new File(base.getAbsoluteFile().getParentFile(), "save-backups/" + name);
    }

    static String buildTag(Context context) {
        // One specific package name gets a fixed tag. Every other build has Signer assemble the
        // tag from the app name, buildId() and the signing digests.
        if ("dev.asterwake.android".equals(context.getPackageName())) {
            return context.getString(R.string.app_name) + " 1.0.13 \u00b7 3fe9a61002d0";
        }
        return Signer.tag(Signer.buildTag(context.getString(R.string.app_name), true, buildId()), true,
                signers(context));
    }

    /** SHA-256 digests of the APK's signing certificates, read once. */
    static synchronized String[] signers(Context context) {
        // The method is synchronized, so concurrent first calls fill the cache only once; later
        // calls return the cached array.
        String[] cached = signers;
        if (cached != null) {
            return cached;
        }
        try {
            SigningInfo signingInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            Signature[] signatures;
            // A null signingInfo yields an empty digest array rather than an error.
            if (signingInfo == null) {
                signatures = new Signature[0];
            } else {
                signatures = signingInfo.getApkContentsSigners();
            }
            String[] digests = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                // Each certificate's bytes are hashed separately, so the digests keep the order of
                // getApkContentsSigners.
                digests[i] = Signer.sha256(signatures[i].toByteArray());
            }
            signers = digests;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name is cached as an empty array, so the lookup is not retried.
            signers = new String[0];
        }
        return signers;
    }

    static String signerId(Context context) {
        // Signer.shortId shortens the cached digests into a compact identifier.
        return Signer.shortId(signers(context));
    }

    static String buildId() {
        return Signer.buildId(true, "1.0.13", "3fe9a61002d0", "", "release/v1.0.13");
    }

    static String buildKind() {
        return BuildKind.of("1.0.13", "major");
    }

    static String aspect(Context context, String titleId) {
        // Null means no aspect of its own; the setter removes the key on null through put.
        return of(context).getString(gameKey("aspect", titleId), null);
    }

    static void aspect(Context context, String titleId, String aspect) {
        put(context, gameKey("aspect", titleId), aspect);
    }

    static boolean demoGames(Context context) {
        // Off by default.
        return of(context).getBoolean("demo_games", false);
    }

    static void demoGames(Context context, boolean on) {
        of(context).edit().putBoolean("demo_games", on).commit();
    }

    /** Snaps a frame rate to a pace: 120, 90, 45, 40, 30 or 20; 0 means uncapped, which
     *  also covers 60 up to 89. */
    static int paceOf(int fps) {
        // The bands are: 120 and up gives 120, 90..119 gives 90, 60..89 gives 0, 45..59 gives 45,
        // 40..44 gives 40, 30..39 gives 30, and 1..29 gives 20. So 100 becomes 90, 50 becomes 45
        // and even 1 becomes 20.
        if (fps <= 0) {
            return 0;
        }
        if (fps >= 120) {
            return 120;
        }
        if (fps >= 90) {
            return 90;
        }
        if (fps >= 60) {
            return 0;
        }
        if (fps >= 45) {
            return 45;
        }
        if (fps >= 40) {
            return 40;
        }
        if (fps >= 30) {
            return 30;
        }
        return 20;
    }
}
