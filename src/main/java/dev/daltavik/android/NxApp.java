/*
 * The application. It runs first in every process of the app (home, :game, :pack, :gpu_prepare)
 * and holds the application Context that Tx, Words and other static helpers read. It also lets
 * every process open the .nup/.nsp files the user picked (PickedNup).
 */
package dev.daltavik.android;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the process-wide Context for code that has none at hand. */
public final class NxApp extends Application {
    /** The application Context of this process; null until onCreate (and on a plain JVM). */
    static volatile Context app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        PickedNup.install(this);
    }
}
