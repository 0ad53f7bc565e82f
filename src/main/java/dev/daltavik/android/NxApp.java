/*
 * The application. It runs first in every process of the app (home, :game, :pack, :gpu_prepare)
 * and holds the application Context that Tx, Words and other static helpers read. It also lets
 * every process open the .nup/.nsp files the user picked (PickedNup), and puts the bundled GPU
 * drivers in place off the main thread (ThorProfile).
 */
package dev.daltavik.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/** The app's Application: keeps the process-wide Context for code that has none at hand. */
public final class NxApp extends Application {
    /** The application Context of this process; null until onCreate (and on a plain JVM). */
    static volatile Context app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        PickedNup.install(this);
        // The bundled drivers are installed once, and again when their stamp is stale.
        new Thread(() -> {
            try {
                if (ThorProfile.staleBundled(this)) Log.i("daltavik", "bundled GPU drivers: installed again");
                ThorProfile.ensureBundled(this);
            } catch (IOException e) {
                Log.w("daltavik", "bundled GPU drivers: " + e);
            }
        }, "thor-drivers").start();
    }
}
