/*
 * Runs one packer script in the process-wide packer engine (PackNative). The tools' environment
 * is process-wide as well: setenv changes it for every later run, so callers set each variable
 * they use before every run. One script runs at a time in a process; interrupt stops it.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

final class PackEngine {
    // The tools' environment, shared by every engine of the process.
    private static final Map<String, String> ENV = new TreeMap<>();

    private PackEngine() {}

    /** An engine for this process; the engine's library is loaded on first use. */
    static PackEngine create(Context context) {
        PackNative.context(context);
        return new PackEngine();
    }

    /** Sets a variable of the tools' environment; "" sets it empty. */
    static void setenv(String key, String value) {
        synchronized (ENV) {
            ENV.put(key, value);
        }
    }

    /** True only for a validation engine that fakes the tools; this build runs the real ones. */
    boolean simulated() {
        return false;
    }

    /**
     * Runs script (relative to the packer's tree) with args, appending its output to log, and
     * returns its exit code. A missing engine library is an IOException.
     */
    int run(String script, String[] args, String log) throws IOException {
        String[] env;
        synchronized (ENV) {
            env = new String[ENV.size()];
            int i = 0;
            for (Map.Entry<String, String> e : ENV.entrySet())
                env[i++] = e.getKey() + "=" + e.getValue();
        }
        File path = new File(PackNative.repo(), script);
        synchronized (PackEngine.class) {
            try {
                return PackNative.run0(path.getPath(), args, env, log);
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("the packer engine is not available: " + e.getMessage());
            }
        }
    }

    /** Asks the running script to stop; it ends with code 130. */
    void interrupt() {
        try {
            PackNative.packInterrupt();
        } catch (UnsatisfiedLinkError absent) {
            // no engine, so nothing runs
        }
    }
}
