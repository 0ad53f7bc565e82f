/*
 * The per-title profile: what the app knows of a game it runs. Curated profiles ship in the CURATED
 * table below; a title without one gets a generated profile, registered from the user's own dump
 * (DumpLayout.discover): one record per build (version and module build IDs), each with a games
 * dir laid out like the packer's dm/games (<gamesDir>/<titleId>/game.tsv, patches.py,
 * shader_map.tsv) that the Prepare steps fill. Both kinds are read from the same "key<TAB>value"
 * rows: a curated entry's rows in code, a generated build's profile.tsv plus the shader rows
 * (shader_inputs, shader_total, variants) that the packer adds to its game.tsv, read afresh on
 * every call since the steps write them as they go. Also the title-ID rules (programs of an
 * application, Switch 2 titles) and the texts that say why a title cannot be played.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class Profile {
    /** Upscale percentages offered for the render output. */
    static final int[] RENDER_PCTS = {100, 125, 150, 200};
    /**
     * Curated profiles, one entry of "key<TAB>value" lines each (keys as read in the constructor;
     * "build<TAB><version><TAB><module>=<id prefix> ..." per supported build). No title is curated
     * in this build: every title runs through a generated profile.
     */
    private static final String[] CURATED = {};

    /** 16 upper-case hex digits. */
    final String titleId;
    final String name;
    /** Made from the user's dump rather than curated. */
    final boolean generated;
    /** A generated build's key, null for curated profiles. */
    final String buildKey;
    /** A generated build's games dir, null for curated profiles. */
    final File gamesDir;
    final String shaderInputs, stamp, delta, variants, builds, presets, presetFrom, window, recommend, skipLayers, gpuTs, cameraAspects;
    final int shaderTotal, fpsLimit;
    final int[] fpsProfileCaps;
    final boolean decoupled, frameSkip, steps, vegetationDetail, timeOfDay, drs, presentOnly, dlss, cheats, texSoft;
    final List<Option> options = new ArrayList<>();
    private final Map<Long, Map<String, String>> buildMap = new LinkedHashMap<>();
    private final Map<String, String> f;

    /** A game option, turned on per title and passed to the game as env. */
    static final class Option {
        final String env, label, description;
        /** Changes a running game. */
        final boolean live;
        /** Options this one turns on with it. */
        final List<String> implies;
        /** A file the pack holds when it carries the option's patch ("" = needs none). */
        private final String needs;

        /** From "env|label|description|live|implied,envs|file". */
        Option(String row) {
            String[] p = Arrays.copyOf(row.split("\\|", -1), 6);
            env = p[0];
            label = p[1] == null ? env : p[1];
            description = p[2] == null ? "" : p[2];
            live = "live".equals(p[3]);
            implies = p[4] == null || p[4].isEmpty() ? List.of() : Arrays.asList(p[4].split(","));
            needs = p[5] == null ? "" : p[5];
        }

        /** Whether the pack (null = none) carries what the option needs. */
        boolean isSupported(File pack) {
            return needs.isEmpty() || pack != null && new File(pack, needs).exists();
        }
    }

    /** A render choice: output size, upscale percent and graphics quality. */
    static final class Render {
        final String out;
        final int pct;
        final boolean quality;

        Render(String out, int pct, boolean quality) {
            this.out = out;
            this.pct = pct;
            this.quality = quality;
        }
    }

    private Profile(Map<String, String> f, boolean generated, String buildKey, File gamesDir) {
        this.f = f;
        this.generated = generated;
        this.buildKey = buildKey;
        this.gamesDir = gamesDir;
        titleId = s("title_id");
        name = f.containsKey("name") ? s("name") : titleId;
        shaderInputs = s("shader_inputs");
        stamp = s("stamp");
        delta = s("delta");
        variants = s("variants");
        presets = s("presets");
        presetFrom = s("preset_from");
        window = s("window");
        recommend = s("recommend");
        skipLayers = s("skip_layers");
        gpuTs = f.containsKey("gpu_ts") ? s("gpu_ts") : "submission";
        cameraAspects = s("camera_aspects");
        shaderTotal = (int) number("shader_total");
        fpsLimit = (int) number("fps_limit");
        fpsProfileCaps = s("fps_caps").isEmpty() ? new int[0] : Arrays.stream(s("fps_caps").split(",")).mapToInt(Integer::parseInt).toArray();
        List<String> flags = Arrays.asList(s("flags").split(" "));
        decoupled = flags.contains("decoupled");
        frameSkip = flags.contains("frame_skip");
        steps = flags.contains("steps");
        vegetationDetail = flags.contains("vegetation_detail");
        timeOfDay = flags.contains("time_of_day");
        drs = flags.contains("drs");
        presentOnly = flags.contains("present_only");
        dlss = flags.contains("dlss");
        cheats = flags.contains("cheats");
        texSoft = flags.contains("tex_soft");
        for (String row : s("option").split("\n")) if (!row.isEmpty()) options.add(new Option(row));
        StringBuilder joined = new StringBuilder();
        for (String row : s("build").split("\n")) {
            String[] p = row.split("\t");
            if (p.length < 2) continue;
            Map<String, String> ids = new LinkedHashMap<>();
            for (String id : p[1].split(" ")) {
                int eq = id.indexOf('=');
                if (eq > 0) ids.put(id.substring(0, eq), id.substring(eq + 1).toLowerCase(Locale.ROOT));
            }
            buildMap.put(Long.parseLong(p[0]), ids);
            if (joined.length() == 0) joined.append(p[1]);
        }
        builds = joined.toString();
    }

    String s(String key) {
        return f.getOrDefault(key, "");
    }

    private long number(String key) {
        try {
            return Long.parseLong(s(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "key<TAB>value" lines into a map; a repeated key's values are joined by new lines. */
    private static Map<String, String> rows(String text, Map<String, String> into) {
        for (String line : text.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab <= 0) continue;
            String key = line.substring(0, tab), value = line.substring(tab + 1).replace("\r", "");
            into.merge(key, value, (a, b) -> a + "\n" + b);
        }
        return into;
    }

    private static String text(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** The curated profile of a title, or null. */
    static Profile curated(String titleId) {
        for (String entry : CURATED) {
            Map<String, String> f = rows(entry, new LinkedHashMap<>());
            if (f.getOrDefault("title_id", "").equals(titleId)) return new Profile(f, false, null, null);
        }
        return null;
    }

    /** The curated profile, else the title's most recently registered generated build, else null. */
    static Profile of(String titleId) {
        if (titleId == null) return null;
        Profile p = curated(titleId);
        if (p != null) return p;
        File newest = null;
        for (File dir : registered(titleId))
            if (newest == null || new File(dir, "profile.tsv").lastModified() > new File(newest, "profile.tsv").lastModified()) newest = dir;
        if (newest == null) return null;
        p = forBuild(titleId, newest.getName().substring(17));
        // The title's profile answers for every build registered for it.
        if (p != null) for (File dir : registered(titleId)) {
            Profile other = forBuild(titleId, dir.getName().substring(17));
            if (other != null) for (Map.Entry<Long, Map<String, String>> e : other.buildMap.entrySet()) p.buildMap.putIfAbsent(e.getKey(), e.getValue());
        }
        return p;
    }

    /** The first curated profile, else the first generated one (null when there is none). */
    static Profile first() {
        List<Profile> all = all();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every known profile: the curated ones, then the generated titles. */
    static List<Profile> all() {
        List<Profile> out = new ArrayList<>();
        for (String entry : CURATED) out.add(new Profile(rows(entry, new LinkedHashMap<>()), false, null, null));
        TreeMap<String, Boolean> titles = new TreeMap<>();
        for (File dir : registered(null)) titles.put(dir.getName().substring(0, 16), true);
        for (String titleId : titles.keySet()) {
            Profile p = of(titleId);
            if (p != null && p.generated) out.add(p);
        }
        return out;
    }

    /** A well-formed application or program ID (01… or 04…) that the generic host can run. */
    static boolean canGenerate(String titleId) {
        return titleId != null && titleId.matches("0[14][0-9A-F]{14}");
    }

    /** A Switch 2 title. */
    static boolean switch2(String titleId) {
        return titleId != null && titleId.startsWith("04");
    }

    /** The program's index within its application: the ID's last two hex digits. */
    static int program(String titleId) {
        return Integer.parseInt(titleId.substring(14), 16);
    }

    /** The curated profiles of the application's other programs, in program order. */
    static List<Profile> otherPrograms(String titleId) {
        List<Profile> out = new ArrayList<>();
        for (int program = 0; program < 256; program++) {
            String other = titleId.substring(0, 14) + String.format(Locale.ROOT, "%02X", program);
            Profile p = other.equals(titleId) ? null : curated(other);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Null when the title has a profile, else why it cannot be played yet. */
    static String missing(String titleId, String name) {
        if (of(titleId) != null) return null;
        String who = name == null ? titleId : name;
        return canGenerate(titleId) ? who + " has no profile yet: Prepare it from its dump, which makes one from the game's own files."
            : notIncluded(titleId, name);
    }

    /** The title (or this program of it) is not one the app includes. */
    static String notIncluded(String titleId, String name) {
        return (name == null ? titleId : name + " (" + titleId + ")") + " is not a title this app can run.";
    }

    /** A version for messages: the base, update v<version>, or unknown for -1. */
    static String versionName(long version) {
        return version < 0 ? "an unknown version" : version == 0 ? "the base version" : "update v" + version;
    }

    /** The console mode's name: 0 docked, 1 handheld. */
    static String modeName(int index) {
        return Tx.s(index == 0 ? R.string.game_docked : R.string.game_handheld);
    }

    private static File generatedRoot() {
        return new File(NxApp.app.getNoBackupFilesDir(), "generated");
    }

    /** The games dirs of the title's registered builds (all titles' for null). */
    private static List<File> registered(String titleId) {
        File[] dirs = generatedRoot().listFiles(d -> d.getName().length() > 17 && (titleId == null || d.getName().startsWith(titleId + "-"))
            && new File(d, "profile.tsv").isFile());
        return dirs == null ? List.of() : Arrays.asList(dirs);
    }

    /** The key of the build last registered from this dump for a generated title; null for curated titles or an unknown dump. */
    static String dumpKey(File dump, String titleId) {
        if (titleId == null || curated(titleId) != null) return null;
        String path = dump.getAbsolutePath(), key = null;
        long newest = Long.MIN_VALUE;
        for (File dir : registered(titleId)) {
            File record = new File(dir, "profile.tsv");
            if (rows(text(record), new LinkedHashMap<>()).getOrDefault("dump", "").equals(path) && record.lastModified() > newest) {
                newest = record.lastModified();
                key = dir.getName().substring(17);
            }
        }
        return key;
    }

    /** A file-name-safe key of a version and its modules' build IDs (compared by their first 32 hex digits); null without main or a version. */
    static String buildKey(long version, Map<String, String> buildIds) {
        if (version < 0 || buildIds == null || !buildIds.containsKey("main")) return null;
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(buildIds).entrySet()) {
            String id = e.getValue().toLowerCase(Locale.ROOT);
            ids.append(e.getKey()).append('=').append(id, 0, Math.min(32, id.length())).append('\n');
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(ids.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(version + "-");
            for (int i = 0; i < 8; i++) out.append(String.format(Locale.ROOT, "%02x", d[i] & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The generated profile of a registered build, read afresh; null for a null or unknown key. */
    static Profile forBuild(String titleId, String buildKey) {
        File dir = gamesDir(titleId, buildKey);
        if (dir == null) return null;
        Map<String, String> f = rows(text(new File(dir, "profile.tsv")), new LinkedHashMap<>());
        Map<String, String> game = rows(text(new File(new File(dir, titleId), "game.tsv")), new LinkedHashMap<>());
        for (String key : new String[] {"shader_inputs", "shader_total", "variants"}) if (game.containsKey(key)) f.put(key, game.get(key));
        return new Profile(f, true, buildKey, dir);
    }

    /** The games dir of a registered build, or null. */
    static File gamesDir(String titleId, String buildKey) {
        if (titleId == null || buildKey == null || !titleId.matches("[0-9A-F]{16}") || !buildKey.matches("[0-9]+-[0-9a-f]{16}")) return null;
        File dir = new File(generatedRoot(), titleId + "-" + buildKey);
        return new File(dir, "profile.tsv").isFile() ? dir : null;
    }

    /** Records a build read from the user's dump and makes its games dir; returns its profile. */
    static Profile register(File dump, String titleId, String game, long version, Map<String, String> buildIds) throws IOException {
        String key = buildKey(version, buildIds);
        if (key == null || !titleId.matches("[0-9A-F]{16}")) throw new IOException("No build key for " + titleId + " version " + version);
        File dir = new File(generatedRoot(), titleId + "-" + key), games = new File(dir, titleId);
        if (!games.isDirectory() && !games.mkdirs()) throw new IOException("Cannot make " + games);
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<String, String> e : buildIds.entrySet()) ids.append(ids.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
        String record = "title_id\t" + titleId + "\nname\t" + (game == null ? "" : game.replaceAll("[\t\n\r]", " ")) + "\ndump\t" + dump.getAbsolutePath()
            + "\nbuild\t" + version + "\t" + ids + "\n";
        File tmp = new File(dir, "profile.tsv.tmp");
        Files.write(tmp.toPath(), record.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(new File(dir, "profile.tsv"))) throw new IOException("Cannot write the profile of " + titleId);
        return forBuild(titleId, key);
    }

    /** The first other option that is on and turns o on with it, or null. */
    static Option findImpliedBy(List<Option> options, Option o, Predicate<String> isOn) {
        for (Option other : options) if (other != o && other.implies.contains(o.env) && isOn.test(other.env)) return other;
        return null;
    }

    /** The profile's name for a version ("display<TAB><version><TAB><name>" rows), or null. */
    String display(long version) {
        for (String row : s("display").split("\n")) if (row.startsWith(version + "\t")) return row.substring(row.indexOf('\t') + 1);
        return null;
    }

    /** Supported builds: version to module to build-ID prefix, in the profile's order. */
    Map<Long, Map<String, String>> buildMap() {
        return buildMap;
    }

    /** The supported builds in full, one a line. */
    String supported() {
        StringBuilder out = new StringBuilder("Builds this app supports:");
        for (Map.Entry<Long, Map<String, String>> e : buildMap.entrySet())
            out.append("\n").append(supportedName(e.getKey())).append(": main ").append(e.getValue().getOrDefault("main", "?"));
        return out.toString();
    }

    /** The supported versions in a few words. */
    String supportedShort() {
        List<String> names = new ArrayList<>();
        for (long v : buildMap.keySet()) names.add(supportedName(v));
        return names.isEmpty() ? "no build yet" : String.join(", ", names);
    }

    private String supportedName(long version) {
        String name = display(version);
        return name != null ? name : versionName(version);
    }

    /** Whether the game offers a window choice. */
    boolean hasResolution() {
        return !presets.isEmpty() || modes() != null;
    }

    /** Whether the render rows (output, upscale, quality) are offered. */
    boolean renderCfg() {
        return renderOutputs().length > 0;
    }

    /** The output sizes the game can render at ("WxH", comma-separated in render_outputs). */
    String[] renderOutputs() {
        return s("render_outputs").isEmpty() ? new String[0] : s("render_outputs").split(",");
    }

    /** The render setting from stored values (-1 = none stored). */
    Render renderSetting(String window, int pct, int quality) {
        String[] outs = renderOutputs();
        String out = Arrays.asList(outs).contains(window) || outs.length == 0 ? window : outs[0];
        int p = Arrays.stream(RENDER_PCTS).anyMatch(x -> x == pct) ? pct : 100;
        return new Render(out, p, quality != 0);
    }

    /** Whether going from one render setting to another needs the game restarted. */
    boolean renderRestartNote(Render to, Render running, Render from, boolean lowRam) {
        Render was = running != null ? running : from;
        return !String.valueOf(to.out).equals(String.valueOf(was.out)) || lowRam && to.pct > was.pct;
    }

    /** The two window codes of the console modes (docked, handheld), or null. */
    String[] modes() {
        String[] m = s("modes").split(",");
        return m.length == 2 ? m : null;
    }

    /** The label of mode index i. */
    String modeLabel(int index) {
        return modeName(index);
    }

    /** The mode index of a window code, or -1. */
    int modeOf(String windowCode) {
        String[] m = modes();
        return m == null ? -1 : Arrays.asList(m).indexOf(windowCode);
    }

    /** The console mode (opMode: 1 docked, 0 handheld) the game starts in for a window. */
    int startMode(String window) {
        return modeOf(window) == 1 ? 0 : 1;
    }

    /** A window code in the form the presets' rows use. */
    String windowRow(String window) {
        return window;
    }

    /** The profile's label for a window ("window_label<TAB><code><TAB><label>" rows), else fallbackName. */
    String windowLabel(String window, String fallbackName) {
        for (String row : s("window_label").split("\n")) if (row.startsWith(window + "\t")) return row.substring(row.indexOf('\t') + 1);
        return fallbackName;
    }

    /** The variant that lays the game out for a ratio ("screen" included), or null. */
    String aspectVariant(String ratio) {
        for (String v : variants.split(",")) {
            int eq = v.indexOf('=');
            if (eq > 0 && v.substring(eq + 1).equals(ratio)) return v.substring(0, eq);
        }
        return null;
    }
}
