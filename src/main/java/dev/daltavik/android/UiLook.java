/*
 * Where the app's own look is kept: the picture the user chose as the home background
 * (Prefs.background 2), read by BananaBackgroundView.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/** Files of the app's look. */
final class UiLook {

    private UiLook() {}

    /** The chosen background picture; it may not exist. */
    static File backgroundFile(Context c) {
        return new File(c.getFilesDir(), "ui_background");
    }
}
