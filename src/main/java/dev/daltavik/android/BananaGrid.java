/*
 * The geometry of the home background's star field, shared by BananaBackgroundView's drawing and
 * its tap test. Stars sit on a grid of 124 x 96 dp cells, odd rows shifted by half a cell, that
 * scrolls by the view's offsets, each star jittered by its hash and the whole grid turned -14
 * degrees about the view's centre. hit finds the drawn star nearest a tap, within a finger's reach.
 */
package dev.daltavik.android;

/** Where the background's stars are, for drawing and for taps. */
final class BananaGrid {

    private BananaGrid() {}

    /** As the view draws: cell sizes in dp, jitter share of a cell, turn in degrees, square size in dp. */
    private static final float CELL_DP = 124, CELL_Y_DP = 96, JITTER = 0.18f, PIXEL_DP = 2;
    private static final double ANGLE = -14;
    /** How far from a star's centre a tap still hits it, in dp. */
    private static final float REACH_DP = 24;

    /** The unturned x of a star's cell centre, relative to the view's centre. */
    static double centreX(int row, int column, float cell, double offsetX) {
        return column * (double) cell + offsetX + (Math.floorMod(row, 2) == 1 ? cell / 2.0 : 0);
    }

    /** The unturned y of a row's cell centre, relative to the view's centre. */
    static double centreY(int row, float cellY, double offsetY) {
        return row * (double) cellY + offsetY;
    }

    /** One number per star, never Long.MIN_VALUE for rows the view draws. */
    static long key(int row, int column) {
        return ((long) row << 32) | (column & 0xffffffffL);
    }

    /** The key of the drawn star nearest (x, y) within reach, or Long.MIN_VALUE. */
    static long hit(float x, float y, int width, int height, double offsetX, double offsetY, float density) {
        float cell = CELL_DP * density, cellY = CELL_Y_DP * density;
        int px = Math.max(1, Math.round(PIXEL_DP * density));
        int margin = px * 3;
        float centerX = width / 2f, centerY = height / 2f;
        double angle = Math.toRadians(ANGLE);
        double cosA = Math.cos(angle), sinA = Math.sin(angle);
        // The tap turned back into the grid's frame gives the cells to look at.
        double dx = x - centerX, dy = y - centerY;
        double gx = dx * cosA + dy * sinA, gy = -dx * sinA + dy * cosA;
        int row0 = (int) Math.round((gy - offsetY) / cellY);
        double reach = REACH_DP * density;
        double best = reach * reach;
        long found = Long.MIN_VALUE;
        for (int row = row0 - 2; row <= row0 + 2; row++) {
            int col0 = (int) Math.round((gx - centreX(row, 0, cell, offsetX)) / cell);
            for (int column = col0 - 2; column <= col0 + 2; column++) {
                // The same sums as onDraw, down to the rounding, so the star is where it was drawn.
                int hash = hash(row, column);
                double wx = centreX(row, column, cell, offsetX)
                        + ((hash >>> 12 & 255) / 255.0 - 0.5) * 2 * JITTER * cell;
                double wy = centreY(row, cellY, offsetY)
                        + ((hash >>> 20 & 255) / 255.0 - 0.5) * 2 * JITTER * cellY;
                int sx = (int) Math.round(centerX + wx * cosA - wy * sinA) - px / 2;
                int sy = (int) Math.round(centerY + wx * sinA + wy * cosA) - px / 2;
                if (sx < -margin || sy < -margin || sx > width + margin || sy > height + margin) continue;
                double ex = sx + px / 2f - x, ey = sy + px / 2f - y;
                if (ex * ex + ey * ey <= best) {
                    best = ex * ex + ey * ey;
                    found = key(row, column);
                }
            }
        }
        return found;
    }

    /** The view's star hash, the same integer mix. */
    private static int hash(int a, int b) {
        int h = (a * 668265261) ^ (b * 374761393);
        h = (h ^ (h >>> 15)) * -2048144789;
        h = (h ^ (h >>> 13)) * -1028477387;
        return h ^ (h >>> 16);
    }
}
