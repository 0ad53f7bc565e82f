/*
 * The per-phone recommendation of a game's settings. A profile's recommend text is a list of rules
 * joined with ";": "setting=value", or "fact<op>value&...?setting=value" for a rule that holds only
 * when every condition holds on the facts of the GPU driver the game runs on (ops =, !=, ~ for
 * "contains", and >=, <=, >, < comparing dotted numbers). Rules are read in order and the last one
 * that holds wins. A "driver" rule names the driver wanted: "system", or conditions on a driver's
 * facts (a bare word asks for a driver whose name contains it); resolveDriver picks the installed
 * driver that fits. The rest of the class names, compares and labels the states of the game page's
 * recommendation card, and says which per-game keys a setting is stored under.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Recommendations from a game profile's rules and the phone's driver facts. */
final class Recommend {

    private Recommend() {
    }

    /** Recommended upscaler names, in the order of GameUpscaler.MODES and arr_upscaler_modes. */
    static final String[] UPSCALERS = {"nearest", "bilinear", "fsr1", "native", "sgsr1"};
    /** Recommended DLSS game upscaler names, in the order of DlssTune.MODE_NAMES and arr_dlss_modes. */
    static final String[] DLSS_MODES = {"gsr2", "fsr1", "bilinear", "fsr3"};
    /** Recommended dynamic resolution values, in the order of Prefs.DRS and Prefs.DRS_NAMES. */
    static final String[] DRS_VALUES = {"off", "80", "70", "60", "50", "40", "30"};

    /** One rule: the conditions, all of which must hold, and the setting and value it gives. */
    static final class Rule {
        final List<String[]> conditions;
        final String setting;
        final String value;

        Rule(List<String[]> conditions, String setting, String value) {
            this.conditions = conditions;
            this.setting = setting;
            this.value = value;
        }
    }

    /** A row of the recommendation card: the current value and the recommended one (null when
     *  there is none). */
    static final class State {
        final String setting;
        final String label;
        final String current;
        final boolean own;
        final String recommended;

        State(String setting, String label, String current, boolean own, String recommended) {
            this.setting = setting;
            this.label = label;
            this.current = current;
            this.own = own;
            this.recommended = recommended;
        }

        /** True when there is a recommendation and the current value is another. */
        boolean changed() {
            return recommended != null && !recommended.equals(current);
        }
    }

    private static final String[] OPS = {"!=", ">=", "<=", "=", ">", "<", "~"};

    /** The rules of a recommend text; rules without "=" are skipped. */
    static List<Rule> parse(String recommend) {
        List<Rule> rules = new ArrayList<>();
        if (recommend == null) return rules;
        for (String part : recommend.split(";")) {
            String text = part.trim();
            int q = text.lastIndexOf('?');
            String body = q >= 0 ? text.substring(q + 1).trim() : text;
            int eq = body.indexOf('=');
            if (eq <= 0) continue;
            rules.add(new Rule(q >= 0 ? conditions(text.substring(0, q)) : Collections.emptyList(),
                    body.substring(0, eq).trim(), body.substring(eq + 1).trim()));
        }
        return rules;
    }

    /** Conditions joined with "&", each {fact, op, value}; a bare word is {"name", "~", word}. */
    private static List<String[]> conditions(String text) {
        List<String[]> out = new ArrayList<>();
        for (String c : text.split("&")) {
            String s = c.trim();
            if (s.isEmpty()) continue;
            String[] cond = null;
            for (String op : OPS) {
                int at = s.indexOf(op);
                if (at > 0 && (cond == null || at < s.indexOf(cond[1]))) {
                    cond = new String[]{s.substring(0, at).trim(), op, s.substring(at + op.length()).trim()};
                }
            }
            out.add(cond != null ? cond : new String[]{"name", "~", s});
        }
        return out;
    }

    /** Whether every condition holds on the facts. */
    static boolean holds(List<String[]> conditions, Map<String, String> facts) {
        for (String[] c : conditions) {
            String have = facts.get(c[0]);
            boolean ok;
            switch (c[1]) {
                case "=": ok = c[2].equalsIgnoreCase(have); break;
                case "!=": ok = !c[2].equalsIgnoreCase(have); break;
                case "~": ok = have != null && have.toLowerCase().contains(c[2].toLowerCase()); break;
                default:
                    if (have == null) return false;
                    int cmp = compare(have, c[2]);
                    ok = c[1].equals(">=") ? cmp >= 0 : c[1].equals("<=") ? cmp <= 0
                            : c[1].equals(">") ? cmp > 0 : cmp < 0;
            }
            if (!ok) return false;
        }
        return true;
    }

    /** Compares dotted numbers part by part ("1.3.250" against "1.3"); text that is no number
     *  counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.trim().split("[.\\s]+");
        String[] y = b.trim().split("[.\\s]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String s) {
        String digits = s.replaceAll("^(\\d*).*", "$1");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /** Setting to recommended value for these facts, driver rules left out. */
    static Map<String, String> values(List<Rule> rules, Map<String, String> facts) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Rule r : rules) {
            if (!r.setting.equals("driver") && holds(r.conditions, facts)) out.put(r.setting, r.value);
        }
        return out;
    }

    /** The wanted driver of the last driver rule that holds on the system facts; null for none. */
    static String driver(List<Rule> rules, Map<String, String> systemFacts) {
        String wanted = null;
        for (Rule r : rules) {
            if (r.setting.equals("driver") && holds(r.conditions, systemFacts)) wanted = r.value;
        }
        return wanted;
    }

    /**
     * The driver that fits what is wanted: ":system" for "system"; else, among the installed
     * drivers in the map's order and then the system driver, the general choice when it fits,
     * else the first that fits. Null when none does.
     */
    static String resolveDriver(String wanted, Map<String, String> systemFacts,
                                Map<String, Map<String, String>> driverFacts, String generalChoice) {
        if (wanted == null) return null;
        if (wanted.equals("system")) return ":system";
        List<String[]> conditions = conditions(wanted);
        Map<String, Map<String, String>> candidates = new LinkedHashMap<>(driverFacts);
        candidates.put(":system", systemFacts);
        String first = null;
        for (Map.Entry<String, Map<String, String>> e : candidates.entrySet()) {
            Map<String, String> facts = new LinkedHashMap<>(e.getValue());
            facts.putIfAbsent("name", e.getKey());
            if (!holds(conditions, facts)) continue;
            if (e.getKey().equals(generalChoice)) return generalChoice;
            if (first == null) first = e.getKey();
        }
        return first;
    }

    /** The "key=value" lines of a report worth keeping, joined with newlines; "" for none. */
    static String keep(String report) {
        if (report == null) return "";
        List<String> kept = new ArrayList<>();
        for (String line : report.split("\n")) {
            String s = line.trim();
            int eq = s.indexOf('=');
            if (eq > 0 && s.substring(0, eq).trim().matches("[A-Za-z0-9_.]+")
                    && !s.substring(eq + 1).trim().isEmpty()) {
                kept.add(s.substring(0, eq).trim() + "=" + s.substring(eq + 1).trim());
            }
        }
        return String.join("\n", kept);
    }

    /** "on", "true" and "1" are true, "off", "false" and "0" are false, anything else dflt. */
    static boolean bool(String value, boolean dflt) {
        if (value == null) return dflt;
        switch (value.trim().toLowerCase()) {
            case "on": case "true": case "1": return true;
            case "off": case "false": case "0": return false;
            default: return dflt;
        }
    }

    /** A recommended cap: -1 for "own", a number snapped to the caps of its kind; null for none. */
    static Integer cap(String value, boolean limited) {
        if (value == null) return null;
        if (value.trim().equals("own")) return -1;
        try {
            int fps = Integer.parseInt(value.trim());
            return limited ? Prefs.paceOf(fps) : Prefs.capOf(fps);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The name a cap is recommended by: "own" for the game's own rate, else the number. */
    static String capName(int cap, boolean limited) {
        return cap < 0 || (limited && cap == 0) ? "own" : String.valueOf(cap);
    }

    static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /** The position of a value, or -1 (also for null). */
    static int index(String[] values, String value) {
        return value == null ? -1 : Arrays.asList(values).indexOf(value);
    }

    /** The row name of a setting; the key itself for one without a name. */
    static String label(String setting) {
        switch (setting) {
            case "res_preset": return Tx.s(R.string.common_resolution);
            case "driver": return Tx.s(R.string.common_gpu_driver);
            case "upscaler": return Tx.s(R.string.common_upscaler);
            case "hold60": return Tx.s(R.string.game_hold_60_fps);
            case "fps_cap": return Tx.s(R.string.common_frame_rate_cap);
            case "drs": return Tx.s(R.string.common_dynamic_resolution);
            case "vegetation": return Tx.s(R.string.game_full_vegetation);
            case "keep_gpu_up": return Tx.s(R.string.game_keep_gpu_clock_up);
            case "pso_async": return Tx.s(R.string.game_background_pipelines);
            case "predict_pipelines": return Tx.s(R.string.game_predict_pipelines);
            case "skip_layers": return Tx.s(R.string.game_hidden_layers_off);
            default: return setting;
        }
    }

    /** The per-game setting names a recommended setting is stored under. */
    static List<String> prefKeys(String setting, boolean dlss) {
        if (setting.startsWith("option.")) return List.of("opt_" + setting.substring(7));
        switch (setting) {
            case "res_preset": return List.of("res_preset", "window", "scene_res");
            case "driver": return List.of("gpu_driver");
            case "upscaler": return List.of(dlss ? "dlss_mode" : "ndsr_choice2");
            case "drs": return List.of("drs2");
            case "vegetation": return List.of("full_vegetation");
            case "keep_gpu_up": return List.of("vk_adpf_span_any");
            case "pso_async": return List.of("vk_pso_async");
            case "predict_pipelines": return List.of("adv:DM_VK_PREDICT");
            case "skip_layers": return List.of("vk_skip_layers");
            default: return List.of(setting);
        }
    }

    /** The card's line: the names of the recommended values, joined; null when nothing is
     *  recommended. */
    static String line(List<State> states, BiFunction<String, String, String> name) {
        List<String> parts = new ArrayList<>();
        for (State s : states) {
            if (s.recommended != null) parts.add(name.apply(s.setting, s.recommended));
        }
        return parts.isEmpty() ? null : String.join(" \u00B7 ", parts);
    }

    static int changedCount(List<State> states) {
        int n = 0;
        for (State s : states) if (s.changed()) n++;
        return n;
    }

    /** How many settings differ from the recommendation; null when none does. */
    static String changedLine(int changed) {
        return changed == 0 ? null : Tx.s(R.string.game_changed) + ": " + changed + ".";
    }

    static boolean showsCustom(boolean custom, int changed) {
        return custom || changed > 0;
    }

    /** A row's tag: changed or recommended; null when there is no recommendation. */
    static String tag(State state) {
        if (state.recommended == null) return null;
        return Tx.s(state.changed() ? R.string.game_changed : R.string.game_recommended);
    }
}
