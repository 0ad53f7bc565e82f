/*
 * The bridge to the packer engine, an embedded script interpreter in a native library that runs
 * the packer's scripts in this process. repo() unpacks the packer's script tree, which the app
 * ships as the asset pack/tools.zip, once per installed build into the app's files; run0 runs one
 * script of it with arguments and an environment and appends the script's output to a log, and
 * packInterrupt stops the running script, which then ends with code 130.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PackNative {
    // The packer commit the shipped tree comes from.
    private static final String COMMIT = "3fe9a61002d0";
    private static Context app;

    static {
        // Without the engine, context() and repo() still work; run0 then throws
        // UnsatisfiedLinkError, which its callers report.
        try {
            System.loadLibrary("nxpack");
        } catch (UnsatisfiedLinkError absent) {
            android.util.Log.w("nxpack", "packer engine: " + absent.getMessage());
        }
    }

    private PackNative() {}

    /** Remembers the application, whose files and assets repo() uses. */
    static synchronized void context(Context context) {
        app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The packer's tree, unpacked from pack/tools.zip into files/pack/<commit>-<install time> the
     * first time it is asked for after an install; a missing asset leaves an empty tree.
     */
    static synchronized File repo() {
        File root = new File(app.getFilesDir(), "pack");
        File repo = new File(root, COMMIT + "-" + Job.installed(app));
        if (Outputs.complete(repo))
            return repo;
        File tmp = new File(root, repo.getName() + ".tmp");
        try {
            // Trees of other installs go with the unfinished one.
            Outputs.deleteTree(root);
            Path base = tmp.toPath().toAbsolutePath().normalize();
            Files.createDirectories(base);
            try (InputStream raw = app.getAssets().open("pack/tools.zip");
                 ZipInputStream zip = new ZipInputStream(raw)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    Path target = base.resolve(entry.getName()).normalize();
                    if (!target.startsWith(base))
                        throw new IOException("bad entry " + entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.copy(zip, target);
                    }
                }
            } catch (java.io.FileNotFoundException noAsset) {
                android.util.Log.w("nxpack", "this build has no packer tree");
            }
            Outputs.finish(tmp);
            Files.move(tmp.toPath(), repo.toPath());
        } catch (IOException e) {
            android.util.Log.e("nxpack", "cannot unpack the packer tree: " + e);
        }
        return repo;
    }

    /**
     * Runs script (an absolute path in repo()) with args in the engine, with the variables of env
     * ("KEY=VALUE") set, appending its output to log. Returns its exit code: 0 done, 130 when
     * packInterrupt stopped it.
     */
    static native int run0(String script, String[] args, String[] env, String log);

    /** Stops the running script; it exits with 130. */
    static native void packInterrupt();
}
