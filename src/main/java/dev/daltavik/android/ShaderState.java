/*
 * Holds the game page's shader decisions as plain functions of their arguments. layerOff names the
 * first reason shaders cannot be built while playing. neededText and the on-demand texts turn
 * those reasons into the page's wording through Words.s. need and canSkipShaders decide what a
 * start must prepare. Each result depends only on its arguments, and the two enums list every
 * outcome a caller has to handle.
 */
package dev.daltavik.android;

import java.util.Locale;

/** The shader decisions and texts of the game page, kept free of Android so that
 *  every combination can be tested. */
final class ShaderState {
    private ShaderState() {}

    /** Why shaders are not built while playing, checked in a fixed order: the title, the
     *  switch, the extra environment, then the writable folder. */
    static Off layerOff(String titleId, boolean layerEnabled, String extraEnv, boolean writable) {
        // Checked first with no extra environment, so a title the layer never covers
        // reports PLATFORM even when the environment would also stop it; the order decides which
        // single reason is reported.
        if (!ShaderLibs.layerCovers(titleId, null)) return Off.PLATFORM;
        if (!layerEnabled) return Off.SWITCH;
        if (!ShaderLibs.layerCovers(titleId, extraEnv)) return Off.ENV;
        // Checked last, so a switched-off layer reports SWITCH even when writable is false.
        if (!writable) return Off.UNWRITABLE;
        return Off.NONE;
    }

    /**
     * The menu path placed inside the SWITCH sentence of neededText.
     */
    static String SWITCH_PATH() {
        return Words.s("prepare_the_game_page_performance_advanced_2", "the game page \u203a Performance \u203a Advanced \u203a Shaders while playing");
    }

    /**
     * The menu path placed inside the ENV sentence of neededText.
     */
    static String ENV_PATH() {
        return Words.s("prepare_the_game_page_performance_advanced", "the game page \u203a Performance \u203a Advanced \u203a Extra environment");
    }

    /** The page's text for a pack that has no shaders for this app version or has
     *  shaders made from other shader tables, with what stops building them while
     *  playing and what Prepare shaders does.
     * @param missing the shaders to translate again, or a negative count when they
     *                are made from the dump */
    static String neededText(Off off, boolean otherTables, boolean canAutomate, int missing,
                             int effective, String fileName) {
        // When otherTables is true, no reason from off is added; only the Prepare part follows the
        // opening sentence.
        StringBuilder needed = new StringBuilder(otherTables
                ? Words.s("prepare_the_pack_s_shaders_were", "The pack's shaders were made from other shader tables than this app version's, so they need making again.")
                : Words.s("prepare_the_pack_has_no_shaders", "The pack has no shaders for this app version."));
        // NONE and PLATFORM have no case and add nothing. The if without braces covers only the
        // switch, so the canAutomate branch always runs.
        if (!otherTables)
            switch (off) {
                case SWITCH:
                    needed.append(" Shaders while playing is off for this game, so it waits for them. Turn it on (")
                          .append(SWITCH_PATH()).append(Words.s("prepare_to_play_now_and_build", ") to play now and build them as you play."));
                    break;
                case ENV:
                    needed.append(" The line DM_VK_LAYER=0 in ").append(ENV_PATH()).append(Words.s("prepare_turns_off_building_them_while", " turns off building them while you play. Remove it to play now and build them as you play."));
                    break;
                case UNWRITABLE:
                    needed.append(" The game cannot build them while you play: neither the pack folder nor the app's temporary folder can be written. ")
                          .append(Words.s("prepare_free_some_space_or_pick", "Free some space, or pick a pack folder the app can write (the game page \u203a Storage \u203a Folders)."));
                    break;
            } if (canAutomate) {
            // missing picks the sentence. With missing 12 and effective 100 the text names 12 new
            // ones and 88 reused; an effective below missing gives 0 reused, never a negative
            // count.
            if (missing == 0)
                needed.append(Words.s("prepare_prepare_shaders_updates_them_none", " Prepare shaders updates them; none needs translating again (the game's code is kept)."));
            else if (missing > 0)
                needed.append(String.format(Locale.US, " Prepare shaders translates the %,d new ones (the other %,d are reused; the game's code is kept).", missing, Math.max(0, effective - missing)));
            else
                needed.append(Words.s("prepare_prepare_shaders_makes_them_from", " Prepare shaders makes them from your dump (")).append(fileName).append(Words.s("prepare_the_game_s_code_is", "; the game's code is kept)."));
        } else
            needed.append(Words.s("prepare_this_game_s_file_is_2", " This game's file is not one the phone can prepare: build the library on a computer (scripts/pack_android.py) and add it with Import a library on the game's page, ")).append(Words.s("prepare_or_import_a_whole_pack", "or import a whole pack (the game page \u203a Storage \u203a Import pack\u2026)."));
        return needed.toString();
    }

    /** The text for a pack the game builds its shaders for while playing; the second
     *  part depends on whether the phone can build the whole set. */
    static String onDemandText(boolean installed) {
        // installed picks the second sentence: true offers Build all, false points to a library
        // built on a computer.
        return Words.s("prepare_the_game_plays_now_it", "The game plays now. It builds the shaders it needs while you play (Settings \u203a Storage lists them as the shader cache); the first start can be black or half-empty for several minutes and objects pop in for a while. ")
                + (installed ? Words.s("prepare_build_all_makes_the_whole", "Build all makes the whole set now, which takes a while: keep the phone charging.")
                             : Words.s("prepare_this_game_s_file_is", "This game's file is not one the phone can prepare, so the whole set comes from a computer: build it there (scripts/pack_android.py) and add it with Import a library."));
    }

    /** The short form of {@link #onDemandText}. */
    static String onDemandNote(boolean installed) {
        // Makes the same choice on installed as onDemandText, with shorter sentences.
        return Words.s("prepare_it_has_no_shaders_for", "It has no shaders for this app version: the game plays and builds them as you play. ")
                + (installed ? Words.s("prepare_build_all_on_the_game", "Build all on the game's page makes the whole set now.")
                             : Words.s("prepare_import_a_library_on_the", "Import a library on the game's page takes a library built on a computer."));
    }

    /**
     * NONE means shaders can be built while playing; every other value names the first blocker
     * that layerOff found.
     */
    enum Off { NONE, PLATFORM, SWITCH, ENV, UNWRITABLE }

    /** What a start has to get into place before the game screen: the game's code,
     *  the shaders, both, or nothing; shaders are optional when they can be built
     *  while playing. */
    static Need need(boolean onDemand, boolean keyOk, boolean code, boolean shaders) {
        // Without shaders to get into place, only the code matters: code true gives CODE_ONLY,
        // false gives NOTHING.
        if (!shaders) return code ? Need.CODE_ONLY : Need.NOTHING;
        // Shaders become optional when onDemand or keyOk holds; onDemand false, keyOk true and
        // code true give CODE_SHADERS_OPTIONAL.
        if (onDemand || keyOk) return code ? Need.CODE_SHADERS_OPTIONAL : Need.SHADERS_OPTIONAL;
        return code ? Need.CODE_AND_SHADERS : Need.SHADERS;
    }

    /** Whether a start may go on without preparing the shaders. */
    static boolean canSkipShaders(boolean onDemand, boolean keyOk, boolean code, boolean shaders) {
        // Needs onDemand or keyOk in every case, then either code or no shaders: onDemand true,
        // code false and shaders true give false.
        return (onDemand || keyOk) && (code || !shaders);
    }

    /**
     * The _OPTIONAL values come only from need's second branch, that is, when onDemand or keyOk
     * holds.
     */
    enum Need { NOTHING, CODE_ONLY, CODE_SHADERS_OPTIONAL, SHADERS_OPTIONAL, CODE_AND_SHADERS, SHADERS }
}
