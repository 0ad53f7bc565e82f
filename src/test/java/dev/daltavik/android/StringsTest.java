/*
 * Checks the texts in res/values against the code that uses them, under Robolectric. The first
 * test formats every name in CALLERS with made-up arguments of the kinds listed for it. It then
 * asserts that each argument's text shows in the result, and it counts the names it checks. The
 * second test walks R.string, R.plurals and R.array by reflection and requires non-empty text for
 * each. It also requires the array lengths that code relies on. plural and id are the reflection
 * helpers that turn a name into a lookup.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The texts of res/values: every name of R is there, and format arguments fit the callers. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    /**
     * The strings and plurals that callers format, by the kinds of their arguments in order:
     * s String, d int, l long, f float, F File, U Uri. prepare_save_default_in_app is left out:
     * its caller hands it a null that it does not show.
     */
    private static final String[] CALLERS = {
            "U err_file_not_on_storage_path",
            "d cheats_imported_count cheats_zip_done game_lsfg_screen_limit game_mods_files "
                    + "game_n_fps game_opacity_pct game_show_n game_size_percent "
                    + "lower_screen_celsius mii_import_result common_n_set "
                    + "game_n_built_while_you_play game_own_and_imported game_remove_n_items "
                    + "game_show_advanced_n_settings settings_update_saves_backed_up "
                    + "ready_selftest_fail ready_selftest_pass",
            "f lower_screen_ms",
            "l prepare_progress_percent",
            "s building_libraries building_pipelines cheats_imported cheats_refused cheats_shipped "
                    + "companion_current compute_paused err_copy_failed_save_unchanged "
                    + "err_game_running_stop_first err_no_data_that_can_go err_no_pack_to_export "
                    + "err_not_a_pack_folder err_not_copied err_pack_still_working "
                    + "err_turn_on_all_files_access game_as_in_settings "
                    + "game_aspect_native_laid_out game_backup_or_export_running "
                    + "game_controller_colon game_default_main_screens game_default_settings_value "
                    + "game_default_this_games game_default_value game_dll_from game_drs_between "
                    + "game_extra_env_explain game_game_default_dot game_game_default_name "
                    + "game_in_all_cannot_be_undone game_mapping_for_game_only game_mods_refused "
                    + "game_mods_remove_q game_mods_title game_n_freed "
                    + "game_press_button_for_switch game_recommended_colon game_recommended_value "
                    + "game_remove_name_data game_remove_name_data_question game_switch_button "
                    + "game_turned_on_by loading_shaders lower_screen_cpu_cap lower_screen_driver "
                    + "mii_remove_question mods_no_target prepare_backup_puts_copies "
                    + "prepare_could_not_prepare_name prepare_has_this_apps_library "
                    + "prepare_import_pack_from prepare_library_imported_note "
                    + "prepare_library_of_version prepare_name_is_ready_title prepare_name_queued "
                    + "prepare_old_pack_folder_kept prepare_pick_folder_for_save "
                    + "prepare_preparing_name prepare_save_default_earlier "
                    + "prepare_save_default_in_app_copied prepare_sentence_nothing_changed "
                    + "prepare_sentence_nothing_in_pack_changed prepare_waiting_name "
                    + "settings_banana_native_version settings_build_hotfix settings_channel_next "
                    + "settings_could_not_add_shortcut settings_downloading_tag "
                    + "settings_up_to_date settings_update_check_failed "
                    + "settings_update_no_backup_message settings_update_ready "
                    + "settings_update_reason_in_app settings_update_reason_no_access "
                    + "settings_update_skipped_running settings_version_is_available "
                    + "settings_you_have_install_over user_picker_current "
                    + "game_checking_shaders_in_the_background prepare_paused_name",
            "dd game_mods_on_of prepare_progress_step ready_selftest_running",
            "ds game_n_lines",
            "ff lower_screen_rates",
            "sF err_no_pack_exported",
            "sd game_group_drag_to_move game_mods_imported mii_field_value mods_imported",
            "ss game_dll_could_not_be_copied game_storage_found game_title_for lower_screen_times "
                    + "mii_field prepare_copy_save_question prepare_pack_exported_message "
                    + "prepare_progress_files prepare_progress_mb prepare_progress_tasks "
                    + "settings_build_preview settings_build_preview_channel settings_mb_of_mb "
                    + "settings_up_to_date_on_stable settings_update_elsewhere "
                    + "settings_update_game_user",
            "ddd prepare_step_n_of_m_pct",
            "sdd settings_update_backing_up_game",
            "sss companion_package compute_checkpoint err_pack_is_for_other lower_screen_device "
                    + "settings_apk_size_from",
            "sssds prepare_copying_progress"
    };

    @Test
    public void everyTextFormatsWithTheArgumentsItsCallersPass() throws Exception {
        // Counts every name checked, so it can be compared with the fixed total at the end.
        int checked = 0;
        for (String group : CALLERS) {
            // The first word is the string of argument kinds and the rest are names, so w starts
            // at 1.
            String[] words = group.split(" ");
            for (int w = 1; w < words.length; w++) {
                String name = words[w];
                List<Object> args = new ArrayList<>();
                List<String> shown = new ArrayList<>();
                // One argument per kind letter, made distinct by its position k: for "ss" they are
                // "<0>" and "<1>", and for "dd" they are 40 and 41.
                for (int k = 0; k < words[0].length(); k++) {
                    Object a = switch (words[0].charAt(k)) {
                        case 's' -> "<" + k + ">";
                        case 'd' -> 40 + k;
                        case 'l' -> 40L + k;
                        // The float is k + 2, but its shown text is the integer form, for example
                        // "2" for k = 0, so the check holds whether the text shows "2" or "2.0".
                        case 'f' -> (float) (k + 2);
                        // A File's toString is its path, so "/f0" must appear in the text.
                        case 'F' -> new File("/f" + k);
                        // The remaining letter, U, gives a content Uri whose string must appear.
                        default -> Uri.parse("content://u/" + k);
                    };
                    args.add(a);
                    shown.add(a instanceof Float ? String.valueOf(k + 2) : a.toString());
                }
                // Plurals are formatted with quantity 2. A name missing from R makes getField
                // throw, which fails the test.
                String text = plural(name)
                        ? Tx.n(id(R.plurals.class, name), 2, args.toArray())
                        : Tx.s(id(R.string.class, name), args.toArray());
                // Every argument shows, so no placeholder is missing or of the wrong kind.
                for (String s : shown) assertTrue(name + ": " + text, text.contains(s));
                checked++;
            }
        }
        // Pins the number of names in CALLERS, so adding or dropping a name without changing this
        // count fails the test.
        assertEquals(134, checked);
    }

    @Test
    public void everyNameOfRResolvesAndArraysHoldWhatCallersIndex() throws Exception {
        // Resources of the running application instance, used directly for lookups by id.
        Resources res = NxApp.app.getResources();
        for (Field f : R.string.class.getFields()) {
            // Each string must be non-empty and must map back to its own field name, so no id
            // points at another entry.
            assertFalse(f.getName(), res.getString(f.getInt(null)).isEmpty());
            assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
        }
        // Each plural is read for quantity 1 and quantity 2, and the forms chosen for both must be
        // non-empty.
        for (Field f : R.plurals.class.getFields())
            for (int q : new int[] {1, 2})
                assertFalse(f.getName(), res.getQuantityString(f.getInt(null), q).isEmpty());
        // Every array must hold at least one item.
        for (Field f : R.array.class.getFields())
            assertTrue(f.getName(), res.getStringArray(f.getInt(null)).length > 0);
        // Arrays whose length callers fix: by the English twins in code, else by the indexes used.
        assertEquals(GameUpscaler.MODES.length, Tx.arr(R.array.arr_upscaler_modes).length);
        assertEquals(DlssTune.MODE_DLSS.length, Tx.arr(R.array.arr_dlss_modes).length);
        assertEquals(GameUpscaler.SHARP_NAMES.length, Tx.arr(R.array.arr_fsr_sharp).length);
        assertEquals(DlssTune.SCREEN_NAMES.length, Tx.arr(R.array.arr_screen_scale).length);
        assertEquals(TouchControls.MODE_NAMES.length, Tx.arr(R.array.arr_touch_mode).length);
        assertEquals(Prefs.XBOX_NAMES.length, Tx.arr(R.array.arr_xbox).length);
        assertEquals(Prefs.THEME_NAMES.length, Tx.arr(R.array.arr_theme).length);
        assertEquals(Prefs.BACKGROUND_NAMES.length, Tx.arr(R.array.arr_background).length);
        assertEquals(Profile.RENDER_PCTS.length, Tx.arr(R.array.render_upscale).length);
        // Pairs of array id and the length callers depend on, for arrays that have no English
        // counterpart in code.
        int[][] fixed = {{R.array.arr_display, 2}, {R.array.arr_rotation, 2}, {R.array.render_gfx, 2},
                {R.array.arr_layer_label, 3}, {R.array.arr_lower_screen, 3},
                {R.array.arr_home_layout, 3}, {R.array.arr_card_style, 3},
                {R.array.arr_touch_tool, 5}, {R.array.mii_parts, 18}, {R.array.mii_properties, 10}};
        // The resource entry name is the failure message, so a failure names the array.
        for (int[] a : fixed) assertEquals(res.getResourceEntryName(a[0]), a[1], Tx.arr(a[0]).length);
    }

    /**
     * Scans R.plurals for the name, which decides whether the caller formats it with Tx.n or with
     * Tx.s.
     */
    private static boolean plural(String name) {
        for (Field f : R.plurals.class.getFields()) if (f.getName().equals(name)) return true;
        return false;
    }

    /**
     * Reads the static int field of that name, which is the resource id; it throws if R has no
     * such field.
     */
    private static int id(Class<?> type, String name) throws Exception {
        return type.getField(name).getInt(null);
    }
}
