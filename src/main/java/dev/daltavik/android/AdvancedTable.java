/*
 * Turns a tab-separated settings table into Row objects and answers which rows the advanced editor
 * lists and what a row will store. parse keeps only DM_ and DMSH_VK_ names and maps cells by
 * header name, so column order in the table does not matter. Each Row reads its type and choices
 * cells lazily: options, range, unit and presets are re-derived on every call, and accepts and
 * optionLabel build on them. visible layers the tier, game, developer, experimental and pinned
 * gates before query matching. meanings parses a second table independently, and redact masks
 * path-like values for output.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The rows of {@code advanced/advanced_settings.tsv}: the environment switches the advanced
 * editor can list, with their meanings table in {@code advanced/env_switches.tsv}.
 */
final class AdvancedTable {
    /** The full table. */
    static final String ASSET = "advanced/advanced_settings.tsv";
    /** Meanings keyed by env name. */
    static final String MEANINGS_ASSET = "advanced/env_switches.tsv";
    /** Search stops looking at this many matches. */
    static final int SEARCH_MAX = 50;

    /** Display order of the area groups. */
    static final String[] AREAS = {"Graphics", "Performance", "Memory", "Input",
            "Audio", "Packing", "Game", "Diagnostics"};

    /** One parsed row. All fields are the raw cells; nothing is trimmed beyond the tab split. */
    static final class Row {
        /**
         * Every cell defaults to "" so an absent column never yields null, and the methods below
         * can call equals and isEmpty without null checks.
         */
        String name = "", tier = "", area = "", label = "", tryIf = "",
                type = "", choices = "", deflt = "",
                scope = "", warn = "", owner = "", profileKey = "", games = "",
                fixes = "", reason = "", live = "";

        /** In the app at all: internal rows are never shown. */
        boolean shown() { return !tier.equals("internal"); }
        /** Shown only with developer mode on. */
        boolean developer() { return tier.equals("developer"); }
        /** Carries a warning. */
        boolean experimental() { return !warn.isEmpty(); }
        /** Owned by another screen. */
        boolean owned() { return !owner.isEmpty(); }

        /** True when this row is an editable choice marked "live". */
        boolean live() {
            // Both cells must agree: a toggle marked "live", or a choice row owned by another
            // screen, is not live.
            return live.equals("live") && type.equals("choice") && editable();
        }

        /** The editor may write this row: shown and not owned by another screen. */
        boolean editable() {
            return shown() && !owned();
        }

        /** The row's visible name: the label, falling back to the code name. */
        String title() {
            return label.isEmpty() ? name : label;
        }

        /** {@code [label, value]} pairs; empty for a non-choice row, which has no options. */
        List<String[]> options() {
            List<String[]> list = new ArrayList<>();
            // Toggle and choice rows share the "label=value;label=value" format: "Off=0;On=1"
            // gives [Off, 0] and [On, 1].
            if (!type.equals("toggle") && !type.equals("choice")) return list;
            for (String part : choices.split(";")) {
                int eq = part.indexOf('=');
                // A part with no '=' or with '=' first, such as "=x", is dropped, so an option
                // always has a non-empty label.
                if (eq > 0) list.add(new String[]{
                        part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
            }
            return list;
        }

        /** {@code [min, max]} for a number row; null otherwise or when unparseable. */
        double[] range() {
            if (!type.equals("number")) return null;
            // Splitting on a space or bar isolates the range: "0..100 ms|10,50" gives "0..100".
            // With no "..", sep is -1 and substring throws, which the catch turns into null.
            String r = choices.split("[ |]")[0];
            int sep = r.indexOf("..");
            try {
                return new double[]{Double.parseDouble(r.substring(0, sep)),
                        Double.parseDouble(r.substring(sep + 2))};
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The unit word after the range, for display only ("" when there is none). */
        String unit() {
            if (!type.equals("number")) return "";
            // For "0..100 ms|10,50" the head is "0..100 ms" and the unit is "ms"; "0..100|10" has
            // no space and gives "".
            String head = choices.split("\\|")[0].trim(); // "MIN..MAX[ UNIT]"
            int space = head.indexOf(' ');
            return space > 0 ? head.substring(space + 1).trim() : "";
        }

        /** Quick-pick values after the {@code |}; empty when there are none. */
        List<String> presets() {
            List<String> list = new java.util.ArrayList<>();
            int bar = choices.indexOf('|');
            if (!type.equals("number") || bar < 0) return list;
            // Blank entries are skipped and entries are trimmed, so "10, 50,,200" gives [10, 50,
            // 200].
            for (String p : choices.substring(bar + 1).split(","))
                if (!p.trim().isEmpty()) list.add(p.trim());
            return list;
        }

        /** True when {@code value} is storable for this row (a listed option, or a number in range). */
        boolean accepts(String value) {
            if (value == null || value.isEmpty() || value.indexOf('\n') >= 0
                    || (value.indexOf('=') >= 0 && !type.equals("text"))) return false;
            switch (type) {
                case "toggle":
                case "choice":
                    // Matching is on the stored value, not the label, and is case-sensitive.
                    for (String[] o : options()) if (o[1].equals(value)) return true;
                    return false;
                case "number":
                    double[] r = range();
                    try {
                        // Double.parseDouble also takes forms like "1e2" (100.0), so those pass
                        // when in range; "NaN" parses but fails both comparisons and is refused.
                        double v = Double.parseDouble(value);
                        // An unparseable range refuses every number.
                        return r != null && v >= r[0] && v <= r[1];
                    } catch (NumberFormatException e) {
                        return false;
                    }
                // Reached for "text" and for any unrecognised type.
                default:
                    // Free text is developer-tier only.
                    return developer();
            }
        }

        /** The label for a stored value, so a row is read by meaning, not code. */
        String optionLabel(String value) {
            for (String[] o : options()) if (o[1].equals(value)) return o[0];
            // A number row with unit "ms" shows stored "50" as "50 ms"; a value matching no option
            // and no unit comes back unchanged.
            if (type.equals("number") && !unit().isEmpty()) return value + " " + unit();
            return value;
        }

        /**
         * True when this row should be listed for the loaded game ({@code gameId}, or null when
         * no game is loaded). Without a game, only rows that are neither game-scoped nor tied to
         * titles are listed; with a game, global rows are not, and rows tied to titles are
         * listed only for those titles.
         */
        boolean forGame(String gameId) {
            // With no game, a row scoped "game" or with a games list is hidden; any other scope is
            // listed.
            if (gameId == null) return !scope.equals("game") && games.isEmpty();
            if (scope.equals("global")) return false;
            if (games.isEmpty()) return true;
            // The games cell is comma-separated; ids are trimmed and compared case-insensitively,
            // so " abc " matches "ABC".
            for (String id : games.split(",")) if (id.trim().equalsIgnoreCase(gameId)) return true;
            return false;
        }
    }

    private AdvancedTable() {}

    /**
     * Parses {@code advanced_settings.tsv}. Throws on a header without the name and tier
     * columns rather than returning an empty list.
     */
    static List<Row> parse(String text) {
        List<Row> rows = new ArrayList<>();
        String[] header = null;
        // Blank lines and lines starting with '#' are skipped before the header is looked for, so
        // comments may precede it.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty cells, so a row ending in tabs still lines up with
            // the header.
            String[] cells = line.split("\t", -1);
            // The first kept line is always taken as the header; there is no other header
            // detection.
            if (header == null) {
                if (indexOf(cells, "name") < 0 || indexOf(cells, "tier") < 0)
                    throw new IllegalArgumentException("the header has no name and tier columns");
                header = cells;
                continue;
            }
            Row r = new Row();
            r.name = col(header, cells, "name");
            r.tier = col(header, cells, "tier");
            r.area = col(header, cells, "area");
            r.label = col(header, cells, "label");
            r.tryIf = col(header, cells, "try_if");
            r.type = col(header, cells, "type");
            r.choices = col(header, cells, "choices");
            r.deflt = col(header, cells, "default");
            r.scope = col(header, cells, "scope");
            r.warn = col(header, cells, "warn");
            r.owner = col(header, cells, "owner");
            r.profileKey = col(header, cells, "profile_key");
            r.games = col(header, cells, "games");
            r.fixes = col(header, cells, "fixes");
            r.reason = col(header, cells, "reason");
            r.live = col(header, cells, "live");
            // Only DM_ and DMSH_VK_ switches are kept.
            if (!(r.name.startsWith("DM_") || r.name.startsWith("DMSH_VK_"))) continue;
            rows.add(r);
        }
        return rows;
    }

    private static int indexOf(String[] cells, String col) {
        for (int i = 0; i < cells.length; i++) if (cells[i].equals(col)) return i;
        return -1;
    }

    /** A missing column reads as ""; the header parse above already required the essentials. */
    private static String col(String[] header, String[] cells, String col) {
        int i = indexOf(header, col);
        // A row shorter than the header reads "" for its missing trailing columns; duplicate
        // header names resolve to the first.
        return i >= 0 && i < cells.length ? cells[i] : "";
    }

    /**
     * Parses {@code env_switches.tsv} into a map from the first column to the third, for lines
     * with three columns whose name starts with "DM".
     */
    static Map<String, String> meanings(String text) {
        Map<String, String> map = new HashMap<>();
        // Limit 3 keeps any further tabs inside the third cell; header and comment lines drop out
        // unless they start with "DM", and a later duplicate name overwrites an earlier one.
        for (String line : text.split("\n")) {
            String[] cells = line.split("\t", 3);
            if (cells.length == 3 && cells[0].startsWith("DM"))
                map.put(cells[0], cells[2]);
        }
        return map;
    }

    /**
     * Returns the first row whose name matches exactly and case-sensitively, or null when none
     * does.
     */
    static Row find(List<Row> rows, String name) {
        for (Row r : rows) if (r.name.equals(name)) return r;
        return null;
    }

    /**
     * The rows to show for a query. Tier is enforced before matching. An empty query shows the
     * whole (tier-gated) table; otherwise every whitespace-split token of the query must be found
     * in the row's name, label, try_if, fixes or area. Rows come back in table order.
     */
    static List<Row> visible(List<Row> rows, String gameId, boolean developer, boolean experimental,
                              Set<String> pinned, String query) {
        // Locale.ROOT keeps lowercasing independent of the device language, so terms compare the
        // same everywhere.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // With no terms the match loop below never fails, so every row passing the gates is
        // returned.
        String[] terms = q.isEmpty() ? new String[0] : q.split("\\s+");
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (!r.shown() || !r.forGame(gameId)) continue;
            // Pinning counts only with a game loaded and lifts the developer and experimental
            // gates, but not the owned-row gate.
            boolean isPinned = gameId != null && pinned.contains(r.name);
            // Typing a row's exact name finds it even behind the developer gate.
            boolean exactName = q.equals(r.name.toLowerCase(Locale.ROOT));
            if (r.developer() && !developer && !exactName && !isPinned) continue;
            if (r.owned() && !developer) continue;
            if (r.experimental() && !experimental && !isPinned) continue;
            // Terms are substring matches against this joined text, so "vol" matches "volume";
            // fixes entries are space-separated like the other fields.
            String hay = (r.name + " " + r.label + " " + r.tryIf + " "
                    + r.fixes.replace(';', ' ') + " " + r.area).toLowerCase(Locale.ROOT);
            boolean every = true;
            for (String t : terms) if (!hay.contains(t)) {
                every = false;
                break;
            }
            if (every) {
                out.add(r);
                // Only a search is capped; the unfiltered list is returned whole.
                if (terms.length > 0 && out.size() >= SEARCH_MAX) break;
            }
        }
        return out;
    }

    /**
     * Redaction for text the app writes out: path-valued rows show as {@code <path>}; what is
     * saved on the phone is not affected.
     */
    static String redact(String name, String value) {
        // The pattern must match the whole name, so "DM_CACHE_DIR" is masked but "DM_DIRTY" is
        // not; any value starting with "/" is masked whatever its name.
        if (name.matches(".*_(DIR|PATH|FILE|ROOT)$")
                || name.equals("HOME") || value.startsWith("/"))
            return "<path>";
        return value;
    }
}
