/*
 * Builds the home screen's tile area in one of three modes chosen from preferences. container()
 * puts a ScrollView into the tiles layout and returns the grid or column that add() later fills,
 * with a layout listener that resizes children whenever the width changes. add() wraps each
 * existing tile FrameLayout in an Item card that takes over focus, clicks and touches, and adds a
 * name line plus a caption line that caption() keeps in step with the tile's status text.
 * columns() reads back the grid column count, so it only reports more than one after container()
 * has built a grid.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class HomeLayout {
    static final int ROW = 0, GRID = 1, LIST = 2;
    static final int SQUARE = 0, PORTRAIT = 1, WIDE = 2;
    private HomeLayout() {}

    /**
     * Clamps the stored preference into the known range, so an out-of-range value falls back to
     * the nearest mode; style() does the same for card styles.
     */
    static int mode(Context ctx) { return Math.max(0, Math.min(LIST, Prefs.homeLayout(ctx))); }
    static int style(Context ctx) { return Math.max(0, Math.min(WIDE, Prefs.cardStyle(ctx))); }

    /**
     * Returns {width, height} for an art box whose base dimension is rowSize. For rowSize 56,
     * PORTRAIT gives {42, 56}, WIDE gives {75, 42} (56·4/3 = 74.67, rounded), and SQUARE gives
     * {56, 56}.
     */
    static int[] size(int cardStyle, int rowSize) {
        if (cardStyle == PORTRAIT) return new int[]{ Math.round(rowSize * 0.75f), rowSize };
        if (cardStyle == WIDE) return new int[]{ Math.round(rowSize * 4f / 3f), Math.round(rowSize * 0.75f) };
        return new int[]{ rowSize, rowSize };
    }

    /**
     * Must run before add(), whose container argument is the grid or column returned here. The
     * ScrollView gets height 0 with weight 1, so it fills whatever vertical space tiles has left.
     * ROW takes the same single-column path as LIST.
     */
    static ViewGroup container(MainActivity a, LinearLayout tiles, int mode) {
        tiles.setGravity(Gravity.TOP);
        tiles.setPadding(0, 0, 0, 0);
        ScrollView sc = new ScrollView(a);
        sc.setVerticalScrollBarEnabled(false);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sc.setClipToPadding(false);
        sc.setVerticalFadingEdgeEnabled(true);
        sc.setFadingEdgeLength(Ui.dp(a, 32));
        tiles.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
        final int gap = Ui.dp(a, 12), tail = Ui.dp(a, 90);
        if (mode == GRID) {
            GridLayout grid = new GridLayout(a);
            grid.setColumnCount(2);
            grid.setClipChildren(false);
            grid.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), tail);
            sc.addView(grid, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            final int cs = style(a);
            final int minW = Ui.dp(a, cs == WIDE ? 220 : cs == PORTRAIT ? 120 : 150);
            final int maxW = Ui.dp(a, cs == WIDE ? 280 : cs == PORTRAIT ? 160 : 190);
            // Recomputes on every ScrollView layout: as many columns of at least minW as fit,
            // never fewer than two, each capped at maxW. For avail 1000px, minW 300px and gap
            // 24px, cols = max(2, 1024/324) = 3 and w = min(maxW, (1000 − 72)/3) = 309. Each
            // column is charged a full gap because every card gets gap/2 margin on both sides.
            sc.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                int avail = r - l - grid.getPaddingLeft() - grid.getPaddingRight();
                int cols = Math.max(2, (avail + gap) / (minW + gap));
                int w = Math.min(maxW, (avail - gap * cols) / cols);
                int h = cs == WIDE ? Math.round(w * 9f / 16f) : (cs == PORTRAIT ? Math.round(w * 4f / 3f) : w);
                if (grid.getColumnCount() != cols) grid.setColumnCount(cols);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View item = grid.getChildAt(i);
                    GridLayout.LayoutParams p = (GridLayout.LayoutParams) item.getLayoutParams();
                    // Relies on add() having made the tile child 0 of each card, and on every grid
                    // child being a ViewGroup.
                    View tile = ((ViewGroup) item).getChildAt(0);
                    ViewGroup.LayoutParams tp = tile.getLayoutParams();
                    // Skipping cards already at the target size avoids requesting another layout
                    // when nothing changed, which would fire this listener again.
                    if (p.width == w && tp.height == h) continue;
                    p.width = w;
                    p.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
                    item.setLayoutParams(p);
                    tp.height = h;
                    tile.setLayoutParams(tp);
                }
            });
            return grid;
        }
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), tail);
        FrameLayout.LayoutParams wrap = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        sc.addView(col, wrap);
        // Caps the column at 640dp, centered by the gravity above. The params are only reassigned
        // when the width changes, for the same reason as in the grid listener.
        sc.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = Math.min(r - l, Ui.dp(a, 640));
            if (wrap.width != w) { wrap.width = w; col.setLayoutParams(wrap); }
        });
        return col;
    }

    /**
     * The tile must carry a MainActivity.TileInfo as its tag. The card takes over the tile's role:
     * it takes the tag and name for accessibility, draws the focus ring, and forwards click and
     * long click to the tile. The tile's own foreground, focus and accessibility are switched off
     * so they are not duplicated.
     */
    static void add(MainActivity a, ViewGroup container, int mode, FrameLayout tile) {
        MainActivity.TileInfo ti = (MainActivity.TileInfo) tile.getTag();
        boolean list = mode == LIST;
        Item card = new Item(a);
        card.setOrientation(list ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setTag(ti);
        card.setFocusable(true);
        card.setClickable(true);
        card.setLongClickable(true);
        card.setContentDescription(ti.name);
        card.setForeground(a.ring(18, true));
        if (list) {
            card.setBackground(Ui.round(Ui.col(a, R.color.bn_card), Ui.dp(a, 18), 0, 0));
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        } else {
            card.setPadding(0, 0, 0, Ui.dp(a, 6));
        }
        card.setOnClickListener(v -> tile.performClick());
        card.setOnLongClickListener(v -> tile.performLongClick());
        // Select the card on pointer down; the event is not consumed.
        card.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                a.selectTile(card, false);
            }
            return false;
        });
        card.setOnFocusChangeListener((v, has) -> a.cardFocus(card, has));
        tile.setForeground(null);
        tile.setFocusable(false);
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LinearLayout.LayoutParams artP;
        // List mode shrinks the tile to a small art box sized by the card style. Other modes give
        // it full width and a 140dp height, which the grid listener later overrides.
        if (list) {
            compact(a, ti);
            int[] asz = size(style(a), Ui.dp(a, 56));
            ((TextView) tile.getChildAt(0)).setTextSize(24);
            artP = new LinearLayout.LayoutParams(asz[0], asz[1]);
            card.addView(tile, artP);
        } else {
            card.addView(tile, new LinearLayout.LayoutParams(-1, Ui.dp(a, 140)));
        }
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = Ui.text(a, ti.name, list ? 16 : 14, R.color.bn_text, 700);
        name.setMaxLines(list ? 1 : 2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        TextView sub = Ui.text(a, "", 12, R.color.bn_text_2, 500);
        sub.setMaxLines(list ? 2 : 1);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        if (!list) {
            name.setGravity(Gravity.CENTER);
            sub.setGravity(Gravity.CENTER);
            texts.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4), 0);
        }
        texts.addView(name, new LinearLayout.LayoutParams(-1, -2));
        texts.addView(sub, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams textLp = list
                ? new LinearLayout.LayoutParams(0, -2, 1f)
                : new LinearLayout.LayoutParams(-1, -2);
        if (list) textLp.setMarginStart(Ui.dp(a, 14));
        card.addView(texts, textLp);

        ti.sub = sub;
        // The caption is refreshed after each change to the status text. Posting runs it later on
        // the card's message queue rather than inside the text change itself.
        ti.st.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a2) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                card.post(() -> caption(ti));
            }
        });
        caption(ti);

        if (container instanceof GridLayout) container.addView(card, new GridLayout.LayoutParams());
        else container.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // This runs after addView, so a child count above one means this is not the first card;
        // only the first list card has no top margin.
        if (list) ((LinearLayout.LayoutParams) card.getLayoutParams()).topMargin =
                container.getChildCount() > 1 ? Ui.dp(a, 8) : 0;
    }

    /**
     * Removes ot and pb only while they are direct children of ov, so a second call finds them
     * already gone. Then it shrinks ring and badge to fit the small list art box.
     */
    private static void compact(MainActivity a, MainActivity.TileInfo ti) {
        if (ti.ot.getParent() == ti.ov) ((ViewGroup) ti.ov).removeView(ti.ot);
        if (ti.pb.getParent() == ti.ov) ((ViewGroup) ti.ov).removeView(ti.pb);
        ViewGroup.LayoutParams rp = ti.ring.getLayoutParams();
        rp.width = rp.height = Ui.dp(a, 34);
        ti.ring.setLayoutParams(rp);
        ViewGroup.MarginLayoutParams bp = (ViewGroup.MarginLayoutParams) ti.badge.getLayoutParams();
        bp.width = bp.height = Ui.dp(a, 22);
        bp.setMargins(0, Ui.dp(a, 2), Ui.dp(a, 2), 0);
        ti.badge.setLayoutParams(bp);
        ti.badge.setPadding(Ui.dp(a, 2), Ui.dp(a, 2), Ui.dp(a, 2), Ui.dp(a, 2));
    }

    /**
     * Builds "version · status" for the line under the name and hides that line when both parts
     * are empty. Does nothing until add() has set ti.sub.
     */
    static void caption(MainActivity.TileInfo ti) {
        if (ti.sub == null) return;
        StringBuilder sb = new StringBuilder();
        if (ti.version != null && !ti.version.isEmpty()) sb.append(ti.version);
        // While work is in progress and workLine is set, workLine replaces the status text.
        // Otherwise leading bullet dots and whitespace are stripped, so "● Ready" becomes "Ready".
        String st = ti.work && ti.workLine != null ? ti.workLine
                : ti.st.getText().toString().replaceFirst("^[●•\\s]+", "").trim();
        // The status part is left out when no work is running and kindOf(ti.st) has the 4 bit set.
        if (!st.isEmpty() && !(!ti.work && (MainActivity.kindOf(ti.st) & 4) != 0)) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(st);
        }
        ti.sub.setText(sb);
        ti.sub.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the grid's current column count when container holds the ScrollView made by
     * container() around a GridLayout. Returns 1 for the list and row modes, for a null container
     * and for an empty one.
     */
    static int columns(LinearLayout container) {
        if (container != null && container.getChildCount() != 0
                && container.getChildAt(0) instanceof ScrollView) {
            View child = ((ScrollView) container.getChildAt(0)).getChildAt(0);
            if (child instanceof GridLayout) return ((GridLayout) child).getColumnCount();
        }
        return 1;
    }

    /**
     * Intercepting every touch keeps events away from the wrapped tile, so the card's own touch,
     * click and long-click listeners handle them.
     */
    static final class Item extends LinearLayout {
        Item(Context context) { super(context); }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }
    }
}
