/*
 * The texts of a game's render rows (output size, upscale percent, graphics quality), looked up
 * once from the string resources when the rows are built. out names an output size by its height,
 * marking the heavy ones; pct names an upscale percent from render_upscale.
 */
package dev.daltavik.android;

import android.content.Context;

/** Titles, values and notes of the render rows. */
final class RenderLabels {

    /** Output heights above this are marked heavy. */
    static final int HEAVY_HEIGHT = 1080;

    final String resTitle;
    final String upscaleTitle;
    final String gfxTitle;
    final String restartNote;
    /** Graphics quality on, then off. */
    final String[] gfx;
    private final String[] upscale;

    RenderLabels(Context context) {
        resTitle = Tx.s(R.string.render_res_title);
        upscaleTitle = Tx.s(R.string.render_upscale_title);
        gfxTitle = Tx.s(R.string.render_gfx_title);
        restartNote = Tx.s(R.string.render_restart_note);
        gfx = Tx.arr(R.array.render_gfx);
        upscale = Tx.arr(R.array.render_upscale);
    }

    /** An output's name: the game's original size, or "WxH" by its height; other text as it is. */
    String out(Profile lp, String out) {
        if ("original".equals(out)) return Tx.s(R.string.render_res_original);
        int x = out == null ? -1 : out.indexOf('x');
        if (x <= 0) return String.valueOf(out);
        try {
            int height = Integer.parseInt(out.substring(x + 1));
            String name = Tx.s(R.string.render_res_height, height);
            return height > HEAVY_HEIGHT ? name + Tx.s(R.string.render_heavy) : name;
        } catch (NumberFormatException e) {
            return out;
        }
    }

    /** An upscale percent's name from render_upscale, else "N %". */
    String pct(int pct) {
        int i = GameSettings.indexOfPct(pct);
        return i >= 0 && i < upscale.length ? upscale[i] : pct + " %";
    }
}
