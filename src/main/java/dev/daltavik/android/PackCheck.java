/*
 * Decides whether a prepared pack's rewritten game code matches the game dump, and what blocks the
 * pack's use. blocking checks three things in order: a module key left unwritten, a job still
 * rewriting this pack, and the build check. code fingerprints the pack, dump and profile files
 * into an identity string. It then answers from an in-memory cache, then from a verdict stored in
 * preferences, and only then runs codeNow under one lock. codeNow recomputes the acceptable keys
 * from tool scripts in the app's assets, which tools loads once and shares across calls.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PackCheck {
    /**
     * Maps an identity string to its verdict. Null is a stored value meaning unknown, so lookups
     * use containsKey rather than a null check on get.
     */
    private static final Map<String, Boolean> CODE_CACHE = new HashMap<>();
    /**
     * Held around codeNow so only one full check runs at a time. It is always taken before
     * CODE_CACHE, never inside it.
     */
    private static final Object CODE_LOCK = new Object();
    /**
     * Tool and game files from the asset zip, keyed by entry path. The first successful tools call
     * fills it and later calls share it; after a failed read it stays null, so the next call tries
     * again.
     */
    private static Map<String, byte[]> TOOLS;

    private PackCheck() {}

    static BuildCheck.Mod mod(File dump, String version, String module) {
        return BuildCheck.mod(dump, version, module);
    }

    /**
     * The first reason found wins: an unfinished module, then a rewrite in progress, then whatever
     * the build check returns.
     */
    static String blocking(Context context, Pack pack, File dump) {
        String gap = pack.unfinishedModule();
        if (gap != null) {
            return "The pack's game code is unfinished ("
                    + gap
                    + ".android.key is missing: an update of the pack was stopped part way). "
                    + "Prepare again finishes it (a few minutes; shaders are kept).";
        }
        Job rewrite = rewriting(context, pack.dir, dump, pack.titleId);
        if (rewrite != null) {
            return "The pack's game code is being rewritten ("
                    + rewrite.name()
                    + ": "
                    + rewrite.statusText(false)
                    + "). Let preparing finish first.";
        }
        return build(pack, dump);
    }

    /**
     * Looks at the remembered job file and the job file in the dump's work folder for this title,
     * skipping missing or unreadable ones. A job counts only when its pack matches by absolute
     * path, its state is not done, and its rewrite step is running.
     */
    static Job rewriting(Context context, File pack, File dump, String titleId) {
        File[] candidates = {
                Job.remembered(context),
                Job.fileOf(DumpCheck.workOf(dump, titleId))
        };
        for (File file : candidates) {
            if (file == null || !file.isFile()) {
                continue;
            }
            try {
                Job job = Job.read(file);
                if (!job.pack().getAbsolutePath().equals(pack.getAbsolutePath())) {
                    continue;
                }
                if (!"done".equals(job.state())
                        && "running".equals(job.stepState("rewrite"))) {
                    return job;
                }
            } catch (IOException ignored) {}
        }
        return null;
    }

    static String build(Pack pack, File dump) {
        return BuildCheck.build(pack, dump).message;
    }

    static String shaders(File dump, String titleId) {
        return Pack.libraryProblem(dump, titleId);
    }

    /**
     * Returns true when every module's key matches, false on a mismatch, and null when the answer
     * is unknown.
     */
    static Boolean code(Context context, Pack pack, File dump) {
        String[] modules = pack.modules;
        String version = pack.gameVersion(dump);
        // Each file adds its length and modification time, so editing or replacing a key, game.tsv
        // or profile source changes the string and misses the cache. A missing file adds 0:0, so
        // its absence is recorded too; for example, a 120-byte key modified at time 5 adds
        // |120:5:<stamp>.
        StringBuilder identity = new StringBuilder(pack.dir.getPath()).append('|').append(dump.getPath());
        Profile speedProfile = Pack.profileFor(pack.dir, pack.titleId);
        // Only a generated profile contributes its source game.tsv and patches.py, matching
        // codeNow, which overlays those files only in that case.
        if (speedProfile != null && speedProfile.generated) {
            File source = new File(speedProfile.gamesDir, pack.titleId);
            for (String part : new String[] {"game.tsv", "patches.py"}) {
                File file = new File(source, part);
                identity.append('|').append(file.length()).append(':').append(file.lastModified());
            }
        }
        for (String module : modules) {
            File key = new File(pack.dir, module + ".android.key");
            BuildCheck.Mod mod = mod(dump, version, module);
            identity.append('|')
                    .append(key.length())
                    .append(':')
                    .append(key.lastModified())
                    .append(':')
                    .append(mod.stamp());
            if (speedProfile != null) {
                // Each variant entry has the form id=value. Only entries with a non-empty id
                // before the '=' name a subfolder whose key joins the identity, the same rule
                // codeNow applies.
                for (String variant : speedProfile.variants.split(",")) {
                    int equals = variant.indexOf('=');
                    if (equals > 0) {
                        File variantKey = new File(
                                new File(pack.dir, variant.substring(0, equals)),
                                module + ".android.key");
                        identity.append('|').append(variantKey.length()).append(':').append(variantKey.lastModified());
                    }
                }
            }
        }
        File tsv = new File(pack.dir, "game.tsv");
        identity.append('|').append(tsv.length()).append(':').append(tsv.lastModified());
        // A quick look before anything slower. A cached null is returned here too, since
        // containsKey decides a hit.
        synchronized (CODE_CACHE) {
            if (CODE_CACHE.containsKey(identity.toString())) {
                return CODE_CACHE.get(identity.toString());
            }
        }
        String app = apkStamp(context);
        // packStamp ties the stored verdict to both the pack identity and the installed app, so an
        // app update no longer matches an old verdict.
        String packStamp = Verdict.stamp(identity.toString(), app);
        // slot depends only on the pack and dump paths, cut to 24 characters.
        String slot = Verdict.stamp(pack.dir.getPath() + "|" + dump.getPath(), "slot").substring(0, 24);
        // Without an app stamp the stored verdict is neither read nor written.
        Boolean verdict = app == null ? null : Verdict.read(
                name -> Prefs.open(context, "packcheck").getString(name, null),
                slot,
                packStamp);
        if (verdict != null) {
            synchronized (CODE_CACHE) {
                CODE_CACHE.put(identity.toString(), verdict);
                return verdict;
            }
        }
        // The second cache look inside CODE_LOCK catches a result that another thread computed
        // while this one waited for the lock.
        synchronized (CODE_LOCK) {
            synchronized (CODE_CACHE) {
                if (CODE_CACHE.containsKey(identity.toString())) {
                    return CODE_CACHE.get(identity.toString());
                }
            }
            // Running out of memory returns null without caching it, so a later call tries again.
            try {
                verdict = codeNow(context, pack, dump, speedProfile);
            } catch (OutOfMemoryError ignored) {
                Log.w("daltavik", pack.titleId
                        + ": the code check ran out of memory; its result is left unknown");
                return null;
            }
        }
        if (app != null) {
            Verdict.keep(
                    (name, value) -> Prefs.open(context, "packcheck")
                            .edit()
                            .putString(name, value)
                            .commit(),
                    slot,
                    packStamp,
                    verdict);
        }
        // Even a null verdict is cached for this identity, so an unknown answer is not recomputed
        // until a fingerprinted file changes or the process restarts.
        synchronized (CODE_CACHE) {
            CODE_CACHE.put(identity.toString(), verdict);
            return verdict;
        }
    }

    /**
     * Version name plus last update time changes when the app is updated. Any failure gives null,
     * which turns off stored verdicts.
     */
    private static String apkStamp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + ":" + info.lastUpdateTime;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when the check cannot be made: no tools, no game.tsv for the title among them,
     * a missing key or module, or a read failure. Returns false when a key does not match, and
     * true when every module and variant key does.
     */
    private static Boolean codeNow(Context context, Pack pack, File dump, Profile speedProfile) {
        Map<String, byte[]> shipped = tools(context);
        if (shipped == null) {
            return null;
        }
        String prefix = "dm/games/" + pack.titleId + "/";
        // A generated profile's files replace the shipped ones under prefix. Failing to read them
        // counts as a mismatch, not as unknown.
        if (speedProfile != null && speedProfile.generated) {
            try {
                shipped = RewriteKey.withProfile(
                        shipped,
                        prefix,
                        new File(speedProfile.gamesDir, pack.titleId));
            } catch (IOException ignored) {
                return false;
            }
        }
        if (!shipped.containsKey(prefix + "game.tsv")) {
            return null;
        }
        File tsv = new File(pack.dir, "game.tsv");
        // Stays null when the pack has no game.tsv or it cannot be read, and is passed on as null
        // to the key computation.
        byte[] tsvBytes = null;
        try {
            tsvBytes = tsv.isFile() ? Files.readAllBytes(tsv.toPath()) : null;
        } catch (IOException ignored) {}
        for (String module : pack.modules) {
            File key = new File(pack.dir, module + ".android.key");
            BuildCheck.Mod expected = mod(dump, pack.gameVersion(dump), module);
            if (!key.isFile()) {
                Log.w("daltavik", pack.titleId
                        + ": the pack has no " + key.getName()
                        + ": its rewrite did not finish (or the pack is from before keys); "
                        + "\u22ef \u203a Prepare again remakes it");
                return null;
            }
            if (!expected.exists()) {
                return null;
            }
            try {
                // The key file's trimmed text must be one of the keys computed from the listed
                // scripts, the module, the dump's hash and the pack's game.tsv.
                String wanted = new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8).trim();
                List<String> base = RewriteKey.keys(
                        shipped,
                        ("patch_nso.py nso.py nso_code.py nso_asm.py nso_match.py "
                                + "sdk_patches.py engine_patches.py jump_solver.py ue_cvar.py "
                                + "ue_malloc.py fps_target.py ue_region.py loader_census.py "
                                + "monolith_fps.py ue_fixed_rate.py unity_fps.py unity_bucket.py "
                                + "ue_ring.py snowdrop_pools.py")
                                .split(" "),
                        prefix,
                        module,
                        expected::hash,
                        tsvBytes);
                if (!base.contains(wanted)) {
                    return false;
                }
                if (speedProfile != null) {
                    for (String variant : speedProfile.variants.split(",")) {
                        int equals = variant.indexOf('=');
                        if (equals <= 0) {
                            continue;
                        }
                        String variantId = variant.substring(0, equals);
                        // The module list comes from the shipped or overlaid game.tsv, not the
                        // pack's copy, so a variant needs keys only for the modules that file
                        // names.
                        if (variantModules(shipped.get(prefix + "game.tsv"), variantId).contains(module)) {
                            File variantKey = new File(
                                    new File(pack.dir, variantId),
                                    module + ".android.key");
                            if (!variantKey.isFile()) {
                                return false;
                            }
                            String publishedKey = new String(Files.readAllBytes(variantKey.toPath()), StandardCharsets.UTF_8).trim();
                            String marker = " variant=" + variantId;
                            // A published variant key is a base key plus the marker. Example: for
                            // variant fast, "k1 variant=fast" strips to "k1", which must be among
                            // the base keys; plain "k1" fails the suffix test.
                            if (!publishedKey.endsWith(marker) || !base.contains(publishedKey.substring(0, publishedKey.length() - marker.length()))) {
                                return false;
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
                // Any read failure while comparing keys makes the answer unknown rather than a
                // mismatch.
                return null;
            }
        }
        return true;
    }

    /**
     * Collects modules from rows whose first two tab cells are "variant" and the id. The third
     * cell lists modules split by commas or spaces, and an empty or absent third cell means main.
     * Example: "variant\tfast\tmain, sdk" gives [main, sdk]; several matching rows add up, with
     * duplicates kept.
     */
    static List<String> variantModules(byte[] tsv, String variantId) {
        List<String> modules = new ArrayList<>();
        if (tsv == null) {
            return modules;
        }
        for (String line : new String(tsv, StandardCharsets.UTF_8).split("\n")) {
            // The -1 limit keeps trailing empty cells, and the later trims also drop a carriage
            // return at a line's end.
            String[] cells = line.split("\t", -1);
            if (cells.length > 1
                    && cells[0].trim().equals("variant")
                    && cells[1].trim().equals(variantId)) {
                String list = cells.length > 2 && !cells[2].trim().isEmpty()
                        ? cells[2].trim() : "main";
                for (String module : list.replace(',', ' ').split(" +")) {
                    if (!module.isEmpty()) {
                        modules.add(module);
                    }
                }
            }
        }
        return modules;
    }

    /**
     * Keeps files directly in dm/tools/ (9 is that prefix's length, so any later slash means a
     * subfolder), files directly in dm/tools/rewriter_equiv/, and each game's patches.py and
     * game.tsv. Synchronized so racing callers get one shared map.
     */
    private static synchronized Map<String, byte[]> tools(Context context) {
        if (TOOLS != null) {
            return TOOLS;
        }
        Map<String, byte[]> tools = new HashMap<>();
        try (InputStream raw = context.getAssets().open("pack/tools.zip");
             ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (((name.startsWith("dm/tools/")
                        && name.indexOf('/', 9) < 0)
                        || (name.startsWith("dm/tools/rewriter_equiv/")
                        && name.indexOf('/', "dm/tools/rewriter_equiv/".length()) < 0)
                        || (name.startsWith("dm/games/")
                        && (name.endsWith("/patches.py") || name.endsWith("/game.tsv"))))
                        && !entry.isDirectory()) {
                    tools.put(name, Streams.readAll(zip));
                }
            }
        } catch (IOException ignored) {
            // Returns null without setting TOOLS, so a later call reads the zip again.
            return null;
        }
        TOOLS = tools;
        return TOOLS;
    }
}
