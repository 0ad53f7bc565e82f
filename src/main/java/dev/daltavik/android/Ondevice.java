/*
 * The shader checks that run on the phone itself, seen from the launcher. A sample run
 * (shader_sample.py through LayerService) works in the pack's shaders/sample folder: sampling
 * reads its .building marker, sampleView its sample.log and refused.txt, and sampleAgain and
 * sampleSkip start and stop it. A library kept after an accepted sample is then verified as the
 * game plays; verifyText and verifying read that from the layer in shaders/layer. gameRunning
 * tells whether the game process of this app is alive. Everything is static; the only state
 * outside files is the signature counter of the runs started or stopped from here.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The on-device sample check, the verify of a kept library, and game presence. */
final class Ondevice {
    private Ondevice() {}

    /** The vk chain of this app version. */
    private static final String CHAIN = "ffef6249a256";

    /** The counts shader_layer.py --verify leaves beside the layer's library. */
    static final String VERIFY_COUNTS = "verify.json";

    /** The file that records a skipped check, holding the chain it was skipped for. */
    static final String SKIPPED = "shaders/.sample-skipped";

    /** A progress line of shader_sample.py: done/total checked, and how many differ. */
    private static final Pattern PROGRESS = Pattern.compile("sample: (\\d+)/(\\d+) checked, (\\d+) differ");

    /** Bumped by every run started or stopped from here. */
    private static final AtomicInteger runs = new AtomicInteger();

    /** What the check card shows. */
    static final class SampleView {
        final String text;
        /** Never null; empty hides the line. */
        final String detail;
        final boolean running;
        /** Progress in 0..1000. */
        final int bar;

        SampleView(String text, String detail, boolean running, int bar) {
            this.text = text;
            this.detail = detail;
            this.running = running;
            this.bar = bar;
        }
    }

    /** Whether this app's game process (":game") is alive, at any importance. */
    static boolean gameRunning(Context ctx) {
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am == null ? null : am.getRunningAppProcesses();
        String game = ctx.getPackageName() + ":game";
        if (processes != null) for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.uid == Process.myUid() && game.equals(p.processName)) return true;
        }
        return false;
    }

    /** The work folder of a pack's sample runs; LayerService deletes it after a verdict. */
    static File sampleRoot(File pack) {
        return new File(pack, "shaders/sample");
    }

    /** Whether a sample run for this pack is under way. */
    static boolean sampling(File pack) {
        return LayerPending.building(sampleRoot(pack), System.currentTimeMillis());
    }

    /** The last progress of the pack's sample run, or why it was turned away; null when there is neither. */
    static SampleView sampleView(File pack) {
        File root = sampleRoot(pack);
        boolean running = sampling(pack);
        String line = LayerPending.lastLineWith(new File(root, "sample.log"), "sample: ");
        Matcher m = line == null ? null : PROGRESS.matcher(line);
        if (m != null && m.find()) {
            int done = Integer.parseInt(m.group(1)), total = Integer.parseInt(m.group(2));
            int differ = Integer.parseInt(m.group(3));
            return new SampleView(done + " of " + total + " shaders checked",
                    differ > 0 ? differ + " differ" : "", running,
                    total > 0 ? (int) Math.min(1000L, 1000L * done / total) : 0);
        }
        String refused = null;
        try {
            refused = new String(Files.readAllBytes(new File(root, LayerService.REFUSED).toPath()),
                    StandardCharsets.US_ASCII).trim();
        } catch (IOException none) {
            // Nothing was turned away.
        }
        if (refused != null) return new SampleView("The check waits", "calm".equals(refused)
                ? "until the phone is cooler or charged" : "busy".equals(refused)
                ? "until the other shader work ends" : "until the app may run it", running, 0);
        return running ? new SampleView("Starting the check", "", true, 0) : null;
    }

    /** A token that changes whenever a sample run is started or stopped from here. */
    static String sampleSignature() {
        return Integer.toString(runs.get());
    }

    /** Stops the running sample and records that the check was skipped for this app version. */
    static void sampleSkip(Context ctx, File pack) {
        runs.incrementAndGet();
        ctx.startService(service(ctx).putExtra(LayerService.EXTRA_STOP, true));
        try {
            File skipped = new File(pack, SKIPPED);
            Files.createDirectories(skipped.getParentFile().toPath());
            Files.write(skipped.toPath(), CHAIN.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // Without the record the check is offered again, as if not skipped.
        }
    }

    /** Whether a recorded skip still applies: it was made for this app version's chain. */
    static boolean sampleSkipHolds(File pack) {
        try {
            return CHAIN.equals(new String(Files.readAllBytes(new File(pack, SKIPPED).toPath()),
                    StandardCharsets.US_ASCII).trim());
        } catch (IOException none) {
            return false;
        }
    }

    /**
     * Clears a recorded skip and starts a sample of the pack's older library against the dump,
     * when the pack has a library a sample can vouch for.
     */
    static void sampleAgain(Context ctx, File gameDir, File packDir, String titleId) {
        new File(packDir, SKIPPED).delete();
        File old = Pack.sampledKeepCandidate(packDir, titleId, Prefs.layerEnv(ctx, titleId));
        String version;
        try {
            version = Pack.read(packDir).gameVersion(gameDir);
        } catch (IOException unreadable) {
            return;
        }
        if (old == null) return;
        runs.incrementAndGet();
        // The service goes foreground itself for a sample.
        ctx.startForegroundService(service(ctx)
                .putExtra(LayerService.EXTRA_GAME, titleId)
                .putExtra(LayerService.EXTRA_ROOT, sampleRoot(packDir).getPath())
                .putExtra(LayerService.EXTRA_SAMPLE_PACK, packDir.getPath())
                .putExtra(LayerService.EXTRA_SAMPLE_DUMP, gameDir.getPath())
                .putExtra(LayerService.EXTRA_SAMPLE_VERSION, version)
                .putExtra(LayerService.EXTRA_SAMPLE_OLD, old.getPath()));
    }

    private static Intent service(Context ctx) {
        return new Intent().setComponent(new ComponentName(ctx, LayerWatch.SERVICE));
    }

    /** The layer's folder of this app version's library, where the verify counts lie. */
    private static File verifyDir(File pack) {
        return new File(pack, "shaders/layer/lib/v-" + CHAIN);
    }

    /**
     * The line on the verify of a kept library: shaders left to check, or that they were checked
     * and none differed. Null when the pack's library was not kept after a sample, or its checks
     * found differences.
     */
    static String verifyText(File pack) {
        ShaderLibs.Header h = ShaderLibs.header(Pack.libraryOf(pack));
        if (h == null || !ShaderLibs.keptFor(pack, h.game, CHAIN)) return null;
        File dir = verifyDir(pack);
        int left = LayerStatus.verifyLeft(new File(dir, LayerStatus.VERIFY_LEFT));
        int checked = LayerStatus.verifyChecked(new File(dir, VERIFY_COUNTS));
        int missing = 0;
        try {
            Matcher m = Pattern.compile("\"mismatched\"\\s*:\\s*(\\d{1,9})").matcher(new String(
                    Files.readAllBytes(new File(dir, VERIFY_COUNTS).toPath()), StandardCharsets.UTF_8));
            if (m.find()) missing = Integer.parseInt(m.group(1));
        } catch (IOException none) {
            // Nothing was checked yet.
        }
        return LayerStatus.verifyText(left != 0 || checked == 0, left, checked - missing, missing);
    }

    /** Whether a verify run works on the pack's layer now, with shaders left to check. */
    static boolean verifying(File pack) {
        return LayerPending.building(new File(pack, "shaders/layer"), System.currentTimeMillis())
                && LayerStatus.verifyLeft(new File(verifyDir(pack), LayerStatus.VERIFY_LEFT)) > 0;
    }
}
