/*
 * Shares one lock between pack jobs and the shader layer. It tracks a layer flag, a count of
 * running jobs, and a count of jobs that stepped aside. The layer may start only when no layer
 * runs and every running job has yielded; layerStopAsked reports that some job has not yielded. A
 * job calls beginJob, may call yieldJob, awaitLayerEnd and reclaimJob, and finally calls endJob.
 */
package dev.daltavik.android;

/** Keeps pack jobs and the shader layer from running at the same time. */
final class PackLock {
    static final String WAITING =
            "Waiting for the shader build to end";

    private static final Object LOCK = new Object();
    private static boolean layer;
    private static int jobs;
    /**
     * Jobs greater than yielded means some running job has not stepped aside; neither counter goes
     * below zero.
     */
    private static int yielded;

    private PackLock() {}

    /** True when the layer can start. */
    static boolean tryLayer() {
        synchronized (LOCK) {
            if (jobs > yielded || layer) return false;
            layer = true;
            return true;
        }
    }

    static void endLayer() {
        synchronized (LOCK) {
            layer = false;
            LOCK.notifyAll();
        }
    }

    static boolean layerStopAsked() {
        synchronized (LOCK) {
            return jobs > yielded;
        }
    }

    /** A running job steps aside so the layer may start while it waits. */
    static void yieldJob() {
        synchronized (LOCK) {
            yielded++;
        }
    }

    static void reclaimJob() {
        synchronized (LOCK) {
            if (yielded > 0) yielded--;
        }
    }

    static boolean layerRunning() {
        synchronized (LOCK) {
            return layer;
        }
    }

    static boolean jobRunning() {
        synchronized (LOCK) {
            return jobs > 0;
        }
    }

    /** @return whether the layer is running as the job begins. */
    static boolean beginJob() {
        synchronized (LOCK) {
            jobs++;
            return layer;
        }
    }

    static void endJob() {
        synchronized (LOCK) {
            if (jobs > 0) jobs--;
            LOCK.notifyAll();
        }
    }

    /** Waits while the layer runs; false on timeout. */
    static boolean awaitLayerEnd(long timeoutMillis) throws InterruptedException {
        // The deadline uses wall-clock time. Each wakeup from endLayer or endJob rechecks the
        // flag, and the result is whether the layer has ended.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (layer) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                LOCK.wait(left);
            }
            return !layer;
        }
    }
}
