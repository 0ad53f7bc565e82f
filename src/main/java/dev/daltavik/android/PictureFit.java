/*
 * Where the game picture sits in the screen. size keeps a picture size in percent within what the
 * size choice offers (50 to 100 in steps of 5, 100 the full fit); rect gives the picture's
 * rectangle as fractions of the view: the whole view when stretched, else the largest box of the
 * game's aspect, shrunk to the size and placed by placeX/placeY, shares of the free space around it
 * (0.5 centres it).
 */
package dev.daltavik.android;

/** The game picture's size and place. */
final class PictureFit {

    private PictureFit() {}

    static final int MIN = 50, STEP = 5;

    /** A picture size in percent, rounded to a step and kept within MIN to 100. */
    static int size(int choice) {
        int s = Math.round(choice / (float) STEP) * STEP;
        return Math.max(MIN, Math.min(100, s));
    }

    /** The picture's {left, top, width, height} as fractions of a width x height view. */
    static float[] rect(int width, int height, float placeX, float placeY, boolean stretch,
                        int sizePct, float aspect) {
        if (stretch || width <= 0 || height <= 0) return new float[] {0, 0, 1, 1};
        float w = 1, h = 1;
        // A view wider than the picture leaves bars at the sides, a taller one above and below.
        if (width / (float) height > aspect) w = aspect * height / width;
        else h = width / (aspect * height);
        float scale = size(sizePct) / 100f;
        w *= scale;
        h *= scale;
        return new float[] {placeX * (1 - w), placeY * (1 - h), w, h};
    }
}
