/*
 * Builds the Advanced screen into a given root: a header with a Reset all pill, a short
 * explanation, a search field, two switches and a list that one refresh runnable clears and
 * rebuilds. The refresh shows one of three views: search hits when the query is not blank, rows
 * grouped by area in Developer mode, and otherwise the common rows ordered by tier. Each row
 * becomes either a block of chips, when chipsOf finds two to six choices, or a line that opens an
 * edit sheet. Both kinds write through AdvancedSettings.set and read back through
 * AdvancedSettings.own. ChipFlow lays the chips out in wrapping lines.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Advanced screen: the rows of the settings table, searchable, either as
 *  buttons for a few fixed values or as one line that opens a text field. */
final class AdvancedPage {
    private AdvancedPage() {}

    /**
     * Both switch states are static, so they outlive one build of the page and are shared by the
     * global page and every game page until the process ends.
     */
    private static boolean experimental;
    private static boolean developerMode;

    /** Opens the Advanced page through the activity. */
    static void show(MainActivity activity, String game, String gameTitle, Runnable onDone) {
        activity.openAdvanced(game, gameTitle);
    }

    /** The rows themselves. game is null for the global page. skip names rows
     *  the recommended options already cover. onDone runs from the back arrow. */
    static void build(MainActivity activity, LinearLayout root, String game,
            String gameTitle, Runnable onDone) {
        // Comes from AdvancedSettings.table, so it is empty when the asset fails and has no
        // DM_FPS_LIMIT row for a limited game or a game with its own rate caps.
        List<AdvancedTable.Row> rows = AdvancedSettings.table(activity, game);
        Set<String> skip = new HashSet<>();
        // Only recommended keys with the "option." prefix count, and the prefix is stripped so
        // skip holds bare row names: "option.X" becomes "X". skip is passed to every visible call
        // and to row, where it also removes the Experimental mark.
        for (String key : Prefs.recommended(activity, game).keySet()) {
            if (key.startsWith("option."))
                skip.add(key.substring("option.".length()));
        }

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // A one-slot array lets the Reset all confirmation and the area headings call a refresh
        // that is only assigned further down. It is assigned before build returns, so it is always
        // set before any click can arrive.
        final Runnable[] refresh = new Runnable[1];

        /* One confirmation, because it ends every row set here at once. */
        TextView reset = pill(activity, "Reset all",
                __ -> Ui.confirmDanger(activity, "Reset all",
                        game == null
                                ? "Every row you set under Advanced goes back to Auto, for every game."
                                : "Every row you set for " + gameTitle + " goes back to Auto.",
                        "Reset all", () -> {
                            // With game null this removes every stored adv: key, per-game ones
                            // included. The redraw afterwards shows every row back at Auto.
                            AdvancedSettings.resetAll(activity, game);
                            refresh[0].run();
                        }));
        root.addView(Ui.header(activity, Ui.back(activity,
                (b) -> onDone.run()), "Advanced",
                        gameTitle, reset));

        Ui.add(root, Ui.small(activity, game == null
                ? "Every switch starts at Auto: nothing is written and the app decides. "
                        + "A change applies at the next start; a line in env.txt or Extra "
                        + "environment wins."
                : "For " + gameTitle + " only; these win over Settings > Advanced. "
                        + "Auto writes nothing. A change applies at the next start."), 6);

        final EditText filter = new EditText(activity);
        filter.setHint("Search a name, a symptom or DM_...");
        filter.setTextSize(15);
        filter.setSingleLine(true);
        filter.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_CLASS_TEXT);
        Ui.add(root, filter, 8);

        LinearLayout toggles = new LinearLayout(activity);
        toggles.setOrientation(LinearLayout.HORIZONTAL);
        final Switch experiments = new Switch(activity);
        final Switch developer = new Switch(activity);
        /* Trailing spaces keep the two switches apart. */
        experiments.setText("Experimental  ");
        developer.setText("Developer  ");
        // The initial states are set before the listeners are attached, so restoring them triggers
        // no refresh and does not write back to the static flags.
        experiments.setChecked(experimental);
        developer.setChecked(developerMode);
        toggles.addView(experiments, Ui.wrap());
        toggles.addView(developer, Ui.wrap());
        Ui.add(root, toggles, 4);

        Ui.add(root, list, 4);

        // A refresh always starts from an empty list, so the search, area and tier views never
        // mix.
        refresh[0] = () -> {
            list.removeAllViews();
            // The query is trimmed, so a query of only spaces shows the normal views, not an empty
            // search.
            String query = filter.getText().toString().trim();
            if (!query.isEmpty()) {
                // Search always includes experimental rows, whatever that switch says. Only
                // developerMode widens the set, which is why the empty message points at
                // Developer.
                List<AdvancedTable.Row> hits = AdvancedTable.visible(
                        rows, game, developerMode, true, skip, query);
                if (hits.isEmpty())
                    list.addView(note(activity, "Nothing matches"
                            + (developerMode ? "." : ". Turn on Developer to search every switch.")));
                for (AdvancedTable.Row row : hits)
                    list.addView(row(activity, row, game, skip));
                // Returning here keeps the grouped views out of the list while a query is active.
                return;
            }
            if (developerMode) {
                // refresh[0] is passed in so a tap on an area heading can redraw the whole list.
                areas(activity, list, rows, game, skip, refresh[0]);
            } else {
                common(activity, list, rows, game, skip);
            }
        };

        // Only afterTextChanged reacts, so the list is rebuilt once for every edit of the field.
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable e) { refresh[0].run(); }
        });
        experiments.setOnCheckedChangeListener((b, on) -> {
            experimental = on;
            refresh[0].run();
        });
        developer.setOnCheckedChangeListener((b, on) -> {
            developerMode = on;
            refresh[0].run();
        });
        // Fills the list for the first time, using the restored switch states and the empty query.
        refresh[0].run();
    }

    /**
     * Builds the header's rounded button. It is made focusable so that focus navigation, not only
     * touch, can reach it.
     */
    private static TextView pill(Context context, String label, View.OnClickListener onClick) {
        TextView view = Ui.text(context, label, 14, R.color.bn_text, 700);
        view.setPadding(Ui.dp(context, 12), Ui.dp(context, 8),
                Ui.dp(context, 12), Ui.dp(context, 8));
        view.setBackground(Ui.ripple(context, Ui.round(
                Ui.col(context, R.color.bn_tint), Ui.dp(context, 999), 0, 0)));
        view.setOnClickListener(onClick);
        view.setFocusable(true);
        return view;
    }

    private static TextView note(Context context, String text) {
        TextView view = Ui.small(context, text);
        view.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 4));
        return view;
    }

    /** The default view: the visible rows, ordered by tier. */
    private static void common(MainActivity activity, LinearLayout list,
            List<AdvancedTable.Row> rows, String game, Set<String> skip) {
        // Developer rows are left out here (false), and experimental rows follow the switch. Each
        // tier is walked in turn, so rows appear as friendly, then advanced, then developer, each
        // in table order. A row whose tier is none of the three never shows in this view.
        List<AdvancedTable.Row> shown = AdvancedTable.visible(
                rows, game, false, experimental, skip, "");
        for (String tier : new String[] {"friendly", "advanced", "developer"}) {
            for (AdvancedTable.Row row : shown) {
                if (row.tier.equals(tier))
                    list.addView(row(activity, row, game, skip));
            }
        }
        // A child count of zero means no row was added. The hint about Experimental is appended
        // only while that switch is off.
        if (list.getChildCount() == 0)
            list.addView(note(activity, "Nothing to set here"
                    + (experimental ? "." : ". Experimental shows the rest.")));
        // Always added last, even under real rows, because this view hides the rows that only
        // search finds.
        list.addView(note(activity, "Search finds more switches."));
    }

    /** Developer mode: the whole set, grouped by area; a tap on a heading opens
     *  or closes its group. */
    private static final Set<String> openAreas = new HashSet<>();

    /**
     * Areas follow the order of AdvancedTable.AREAS. A row whose area is not in that list never
     * appears here, and an area with no visible rows gets no heading.
     */
    private static void areas(MainActivity activity, LinearLayout list,
            List<AdvancedTable.Row> rows, String game, Set<String> skip, Runnable refresh) {
        for (String area : AdvancedTable.AREAS) {
            List<AdvancedTable.Row> inArea = new ArrayList<>();
            // The full visible set, developer and experimental rows included, is recomputed for
            // each area and then filtered by area name.
            for (AdvancedTable.Row row : AdvancedTable.visible(rows, game, true, true, skip, ""))
                if (row.area.equals(area)) inArea.add(row);
            if (inArea.isEmpty()) continue;
            // openAreas is static, so open groups stay open across refreshes, page visits and
            // games.
            boolean open = openAreas.contains(area);
            TextView head = Ui.section(activity,
                    (open ? "\u25be " : "\u25b8 ") + area + " (" + inArea.size() + ")");
            head.setOnClickListener(__ -> {
                // remove returns false when the area was closed, and then it is added. One tap
                // therefore flips the group either way.
                if (!openAreas.remove(area)) openAreas.add(area);
                refresh.run();
            });
            list.addView(head);
            // A closed group shows only its heading.
            if (!open) continue;
            for (String tier : new String[] {"friendly", "advanced", "developer"}) {
                for (AdvancedTable.Row row : inArea)
                    if (row.tier.equals(tier))
                        list.addView(row(activity, row, game, skip));
            }
        }
    }

    /** The values worth offering as buttons, Auto first, or null when the row is
     *  free text reached by tapping the line instead. */
    private static List<String[]> chipsOf(AdvancedTable.Row row) {
        // Owned rows and developer rows never get chips. They always fall through to tapRow.
        if (row.owned() || row.developer()) return null;
        List<String[]> chips = new ArrayList<>();
        // The Auto chip carries an empty value, which the click handler turns into null so that
        // the stored key is removed.
        chips.add(new String[] {"Auto", ""});
        if (row.type.equals("number")) {
            // For example, preset "2" with unit "s" gives the label "2 s" and the stored value
            // "2". With no unit the label is the bare preset.
            for (String preset : row.presets()) {
                String unit = row.unit();
                chips.add(new String[] {unit.isEmpty() ? preset : preset + " " + unit, preset});
            }
        } else {
            // Options are added as they come. Each is read as { label, value }, the same shape as
            // the Auto chip.
            chips.addAll(row.options());
        }
        // Auto alone is not a choice, and more than six chips go to a text line instead. Seven
        // options make eight chips, so the row becomes a tap row.
        return (chips.size() > 1 && chips.size() <= 6) ? chips : null;
    }

    private static View row(MainActivity activity, AdvancedTable.Row row,
            String game, Set<String> skip) {
        // A row counts as experimental unless the recommended options already cover it, so covered
        // rows lose both the tag and the warning.
        boolean experiment = row.experimental()
                && !skip.contains(row.name);
        List<String[]> chips = chipsOf(row);
        if (chips == null)
            return tapRow(activity, row, game, experiment);

        /* Title, what Auto chooses, then the choices as buttons. */
        String global = game == null ? null : AdvancedSettings.own(activity, row.name, null);
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 6));

        LinearLayout title = new LinearLayout(activity);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(android.view.Gravity.CENTER_VERTICAL);
        title.addView(Ui.text(activity, row.title(), 16, R.color.bn_text, 700),
                Ui.wrap());
        if (experiment) {
            LinearLayout.LayoutParams gap = Ui.wrap();
            gap.setMarginStart(Ui.dp(activity, 8));
            title.addView(Ui.tag(activity, "Experimental", true), gap);
        }
        block.addView(title, Ui.fill());
        /* The symptom, not the fix. */
        if (!row.tryIf.isEmpty())
            block.addView(Ui.small(activity, "Try this if " + row.tryIf + "."),
                    Ui.fill());
        // For example, default "Off" with a global value "1" reads "Auto: Off. Settings: "
        // followed by optionLabel("1").
        block.addView(Ui.small(activity, "Auto: " + row.deflt
                + (global != null ? ". Settings: " + row.optionLabel(global) + "." : ".")),
                Ui.fill());
        /* An experimental row carries its warning in the danger colour. */
        if (experiment) {
            TextView caution = Ui.small(activity, row.warn);
            caution.setTextColor(Ui.col(activity, R.color.bn_danger));
            block.addView(caution, Ui.fill());
        }
        ChipFlow chipRow = new ChipFlow(activity, Ui.dp(activity, 8));
        LinearLayout.LayoutParams chipsLp = Ui.fill();
        chipsLp.topMargin = Ui.dp(activity, 8);
        block.addView(chipRow, chipsLp);
        // Filled during the loop. Every click handler captures the array so one tap can restyle
        // all chips of the row.
        TextView[] chipViews = new TextView[chips.size()];
        for (int index = 0; index < chips.size(); index++) {
            final String value = chips.get(index)[1];
            TextView chip = Ui.text(activity, chips.get(index)[0], 14,
                    R.color.bn_text, 600);
            chip.setGravity(android.view.Gravity.CENTER);
            /* A flowing ViewGroup: a chip is as wide as its content and wraps whole. */
            chip.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10),
                    Ui.dp(activity, 16), Ui.dp(activity, 10));
            chip.setFocusable(true);
            chip.setOnClickListener(__ -> {
                // Writes under this page's scope: the game when one is given, global otherwise.
                AdvancedSettings.set(activity, row.name, game, value.isEmpty() ? null : value);
                // The highlight is taken from a fresh read of the store, not from the chip that
                // was tapped, so it always shows what is saved.
                style(activity, chipViews, chips, AdvancedSettings.own(
                        activity, row.name, game));
            });
            chipRow.addView(chip);
            chipViews[index] = chip;
        }
        // Sets the first highlight from the stored value before the block is shown.
        style(activity, chipViews, chips, AdvancedSettings.own(activity, row.name, game));
        return block;
    }

    /** The chosen chip is filled; Auto when nothing matches. */
    private static void style(Context context, TextView[] chips,
            List<String[]> values, String own) {
        // Starts at Auto. The loop begins at index 1, so Auto's empty value is never matched, and
        // the last match wins. A null value, or one stored that is not among the chips, leaves
        // Auto filled.
        int active = 0;
        for (int index = 1; index < values.size(); index++)
            if (values.get(index)[1].equals(own)) active = index;
        for (int index = 0; index < chips.length; index++) {
            boolean on = index == active;
            chips[index].setBackground(Ui.ripple(context, Ui.round(
                    Ui.col(context, on ? R.color.bn_banana : R.color.bn_tint),
                    Ui.dp(context, 12), 0, 0)));
            chips[index].setTextColor(Ui.col(context,
                    on ? R.color.bn_on_banana : R.color.bn_text));
        }
    }

    /** A free-text row: value in the line, edited in a sheet on tap. */
    private static View tapRow(MainActivity activity, AdvancedTable.Row row,
            String game, boolean experiment) {
        // own is this scope's stored value.
        String own = AdvancedSettings.own(activity, row.name, game);
        // A developer row uses the tool icon and the raw switch name. Other rows use the gear icon
        // and their title.
        Ui.Setting view = new Ui.Setting(activity,
                row.developer() ? "\ud83d\udee0" : "\u2699",
                row.developer() ? row.name : row.title(), null);
        final String mine = line(activity, row, game);

        // A row owned by another control cannot be edited here. A tap only opens a dialog that
        // names the owner.
        if (row.owned()) {
            view.value("Set in " + row.owner + ".");
            view.view.setOnClickListener(__ -> new PadFocus.Builder(activity)
                    .setTitle(row.title())
                    .setMessage("This one has its own control: " + row.owner + ".")
                    .setPositiveButton(android.R.string.ok, null).show());
        } else {
            view.value(mine).chevron(activity);
            view.view.setOnClickListener(__ -> edit(activity, row, game, view, experiment));
        }
        /* A developer row shows its meaning; another row shows its symptom. */
        view.note(row.developer()
                ? AdvancedSettings.meaning(activity, row.name)
                : (!row.tryIf.isEmpty() && !row.owned()
                        ? "Try this if " + row.tryIf + "." : null));
        view.note.setMaxLines(8);
        view.value.setMaxLines(6);
        if (experiment) view.badge("Experimental");
        // "Changed" marks only a value stored in this scope. An inherited global value does not
        // set it.
        if (own != null) view.tag(activity, "Changed", false);
        return view.view;
    }

    /** The line of a free-text row: this scope's value, else the inherited global one, else Auto. */
    private static String line(MainActivity activity, AdvancedTable.Row row, String game) {
        String own = AdvancedSettings.own(activity, row.name, game);
        // global is read only on a game page, as the value it would inherit. Order of precedence:
        // this scope's value, then the inherited global one marked "(from Settings)", then Auto
        // with its default. For example, no own value and global "1" gives optionLabel("1") +
        // " (from Settings)".
        String global = game == null ? null : AdvancedSettings.own(activity, row.name, null);
        return own != null ? row.optionLabel(own)
                : global != null ? row.optionLabel(global) + " (from Settings)"
                : "Auto" + (row.deflt.isEmpty() ? "" : ": " + row.deflt);
    }

    /** One text field in a sheet: Save checks the value, Auto clears it. */
    private static void edit(MainActivity activity, AdvancedTable.Row row, String game,
            Ui.Setting view, boolean experiment) {
        // The field is prefilled with this scope's stored value, so an empty field means Auto.
        String own = AdvancedSettings.own(activity, row.name, game);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // The range can be null. The numeric hint is then replaced by the "value after NAME="
        // wording.
        double[] range = row.range();
        field.setInputType(row.type.equals("number")
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        if (own != null) field.setText(own);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        Ui.add(body, Ui.small(activity,
                (row.type.equals("number") && range != null
                        ? "A number from " + trim(range[0]) + " to " + trim(range[1])
                        + (row.unit().isEmpty() ? "" : " " + row.unit()) + ". "
                        : "The value after " + row.name + "=. ")
                + "Empty or Auto writes nothing."
                + (experiment ? "\n" + row.warn : "")), 4);
        Ui.add(body, field, 8);
        // Redraws the line after Save or Auto, showing this scope's value, the inherited global
        // one or Auto with its default, and sets or clears the Changed tag.
        Runnable show = () -> {
            String value = AdvancedSettings.own(activity, row.name, game);
            view.value(line(activity, row, game));
            view.tag(activity, value != null ? "Changed" : null, false);
        };
        Ui.sheet(activity, row.developer() ? row.name : row.title(), body)
                .setPositiveButton("Save", (__, ___) -> {
                    // The value is trimmed first, so spaces alone clear the row in the same way as
                    // Auto.
                    String value = field.getText().toString().trim();
                    if (value.isEmpty()) {
                        AdvancedSettings.set(activity, row.name, game, null);
                    } else if (row.accepts(value)) {
                        AdvancedSettings.set(activity, row.name, game, value);
                    } else {
                        Toast.makeText(activity,
                                "Not a value this row takes", Toast.LENGTH_SHORT).show();
                    }
                    // Runs on every path, the rejected one included, so the line always matches
                    // the store.
                    show.run();
                })
                .setNeutralButton("Auto", (__, ___) -> {
                    AdvancedSettings.set(activity, row.name, game, null);
                    show.run();
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static String trim(double value) {
        // A whole number prints without a fraction: 4.0 gives "4", while 2.5 stays "2.5".
        return value == Math.rint(value)
                ? Long.toString((long) value) : Double.toString(value);
    }

    /** Lays children left to right and wraps them onto a new line when full. */
    private static final class ChipFlow extends ViewGroup {
        /**
         * Gap in pixels, used both between chips on a line and between lines.
         */
        private final int gap;

        ChipFlow(Context context, int gap) {
            super(context);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec's size is taken whatever its mode, and the view always claims the
            // full width.
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int x = 0, y = 0, line = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Each child is measured at most as wide as the row, with a free height, so a chip
                // keeps its natural size.
                child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                        MeasureSpec.UNSPECIFIED);
                // A chip wraps only when it is not first on the line, so a chip wider than the row
                // still gets a line of its own. x already includes the gap after the previous
                // chip. With width 300, gap 8 and chips 120 wide, the third chip gives 256 + 120 >
                // 300, so it wraps to y = 120 tall line + 8.
                if (x > 0 && x + child.getMeasuredWidth() > available) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
            // The height is the offset of the last line plus that line's tallest child, and 0 with
            // no children.
            setMeasuredDimension(available, y + line);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            // Repeats the walk from onMeasure with the real width. The two walks must stay
            // identical, or chips will be placed outside the measured height.
            int x = 0, y = 0, line = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
        }
    }

}
