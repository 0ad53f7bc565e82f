/*
 * The shader libraries (dmsh_vk.lib) of a pack and the rules around them. A library starts with a
 * 128-byte little-endian header: the magic "MSVK" and format 1, then four 16-byte NUL-padded
 * names (the vk chain it was translated for, the runtime ABI of its translator, the game it
 * belongs to, the identity of the shader tables it was made from), then the count and offset of
 * its entry, bind and module tables and the offset and size of its blob. header reads it,
 * tableProblem and importProblem judge it, and the finders pick from the pack's shaders/v-<chain>
 * folders the library a game can run on. The layer rules say whether shaders can be built while
 * playing; the sample rules read the verdict shader_sample.py leaves in sampled-keep.json; the
 * table rules read the game's shader_map.tsv, shader_optional.tsv and shader_seen.tsv for the
 * Prepare split. Everything is static and reads the files anew on each call.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shader-library files, layer coverage and the game's shader tables. */
final class ShaderLibs {
    private ShaderLibs() {}

    /** "MSVK" read as a little-endian u32, and the one header format. */
    static final int MAGIC = 0x4B56534D, FORMAT = 1;

    /** Bytes of the header and of one record of the entry, bind and module tables. */
    static final int HEADER = 128, ENTRY = 64, BIND = 16, MODULE = 32;

    /** Shaders the phone translates in a minute, for the build-all estimate. */
    static final int PER_MINUTE = 300;

    /** The header of a library; LayerGuard fills the table fields from its own read. */
    static final class Header {
        long entryCount, entryOff, bindCount, bindOff, modCount, modOff, blobOff, blobSize;
        /** The vk chain, the translator's runtime ABI, the title id and the shader-table identity. */
        String vkChain, runtime, game, inputs;
    }

    /** The header of a library, or null for a missing, short or unreadable file or another format. */
    static Header header(File lib) {
        if (lib == null || lib.length() < HEADER) return null;
        byte[] b = new byte[HEADER];
        try (RandomAccessFile raf = new RandomAccessFile(lib, "r")) {
            raf.readFully(b);
        } catch (IOException e) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getInt(0) != MAGIC || in.getInt(4) != FORMAT) return null;
        Header h = new Header();
        h.vkChain = name(b, 8);
        h.runtime = name(b, 24);
        h.game = name(b, 40);
        h.inputs = name(b, 56);
        h.entryCount = in.getInt(72) & 0xffffffffL;
        h.entryOff = in.getInt(76) & 0xffffffffL;
        h.bindCount = in.getInt(80) & 0xffffffffL;
        h.bindOff = in.getInt(84) & 0xffffffffL;
        h.modCount = in.getInt(88) & 0xffffffffL;
        h.modOff = in.getInt(92) & 0xffffffffL;
        h.blobOff = in.getLong(96);
        h.blobSize = in.getLong(104);
        return h;
    }

    /** A 16-byte name field, up to its first NUL. */
    private static String name(byte[] b, int at) {
        int end = at;
        while (end < at + 16 && b[end] != 0) end++;
        return new String(b, at, end - at, StandardCharsets.US_ASCII);
    }

    /** The 16-byte field of a name, NUL-padded. */
    static byte[] field(String name) {
        return Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16);
    }

    /**
     * Why a library cannot be taken for this title, or null when it fits: not a library, tables
     * outside the file, another game, a translator whose ABI is neither {@code runtime} nor one of
     * the space-separated {@code sameAbis}, or other shader tables than {@code inputs} (null
     * skips that check). The vk chain is not checked: a library of another chain is filed under
     * its own folder.
     */
    static String importProblem(Header h, long fileLength, String titleId, String vkChain,
            String runtime, String sameAbis, String inputs) {
        if (h == null) return "The file is not a shader library (dmsh_vk.lib).";
        if (!fits(h.entryOff, h.entryCount * ENTRY, fileLength))
            return "The shader library is cut short: its entry table does not fit in the file.";
        String tables = tableProblem(h, fileLength);
        if (tables != null) return tables;
        if (!titleId.equalsIgnoreCase(h.game))
            return "The shader library belongs to another game (" + h.game + "), not to this one ("
                    + titleId + ").";
        if (!runtime.equals(h.runtime) && !Arrays.asList(sameAbis.split(" ")).contains(h.runtime))
            return "The shader library was made for another shader translator (" + h.runtime
                    + ") than this app's (" + runtime + ").";
        if (inputs != null && !inputs.equals(h.inputs))
            return "The shader library was built from other shader tables (inputs " + h.inputs
                    + ") than this app's (" + inputs + ").";
        return null;
    }

    /** Null when the bind table, the module table and the blob lie inside the file after the header. */
    static String tableProblem(Header h, long fileLength) {
        if (!fits(h.bindOff, h.bindCount * BIND, fileLength))
            return "The shader library is cut short: its bind table does not fit in the file.";
        if (!fits(h.modOff, h.modCount * MODULE, fileLength))
            return "The shader library is cut short: its module table does not fit in the file.";
        if (!fits(h.blobOff, h.blobSize, fileLength))
            return "The shader library is cut short: its shader data does not fit in the file.";
        return null;
    }

    /** Whether {@code size} bytes at {@code off} lie between the header and the end of the file. */
    private static boolean fits(long off, long size, long fileLength) {
        // Subtracting keeps the test free of overflow; a negative size never fits.
        return size == 0 || size > 0 && off >= HEADER && off <= fileLength && size <= fileLength - off;
    }

    /** The library of one vk chain in a pack. */
    private static File lib(File pack, String chain) {
        return new File(pack, "shaders/v-" + chain + "/dmsh_vk.lib");
    }

    /** Whether a library is this title's and its translator's ABI is {@code runtime} or in {@code abis}. */
    private static boolean runs(File lib, String titleId, String runtime, String abis) {
        return importProblem(header(lib), lib.length(), titleId, runtime, runtime, abis, null) == null;
    }

    /**
     * The library the native host loads: the pack's own library of {@code vkChain} when it runs,
     * else a playable one (playable tries the own one first); null when there is none.
     */
    static File hostLibrary(File packDir, String titleId, String vkChain, String runtime,
            String abis) {
        return playable(packDir, titleId, vkChain, runtime, abis);
    }

    /**
     * A library under shaders/v-* of this title that the runtime can load (its translator's ABI is
     * {@code runtime} or one of {@code abis}): the one of {@code vkChain} first, then the others in
     * name order. Null when there is none.
     */
    static File playable(File pack, String titleId, String vkChain, String runtime, String abis) {
        List<String> chains = Pack.libraryVersions(pack);
        Collections.sort(chains);
        if (chains.remove(vkChain)) chains.add(0, vkChain);
        for (String chain : chains) {
            if (runs(lib(pack, chain), titleId, runtime, abis)) return lib(pack, chain);
        }
        return null;
    }

    /** A library of the older pack layout (directly in shaders/, outside a v- folder) for this title, or null. */
    static File legacy(File pack, String titleId, String vkChain) {
        File f = new File(pack, "shaders/dmsh_vk.lib");
        Header h = header(f);
        return h != null && titleId.equalsIgnoreCase(h.game) ? f : null;
    }

    /** The vk chains of this title's libraries in the pack other than {@code vkChain}, in name order. */
    static List<String> older(File pack, String titleId, String vkChain) {
        List<String> out = new ArrayList<>();
        for (String chain : Pack.libraryVersions(pack)) {
            Header h = header(lib(pack, chain));
            if (!chain.equals(vkChain) && h != null && titleId.equalsIgnoreCase(h.game)) out.add(chain);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * The shaders to translate again from an older library: the profile's delta table lists
     * {@code chain:count} chunks split by ";", the nearest release first, and the first chunk
     * whose chain the pack holds gives the count. -1 when none does.
     */
    static int toTranslate(String delta, List<String> older) {
        if (delta == null) return -1;
        for (String chunk : delta.split(";")) {
            String[] p = chunk.trim().split(":");
            if (p.length != 2 || !older.contains(p[0])) continue;
            try {
                return Integer.parseInt(p[1].trim());
            } catch (NumberFormatException bad) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Files an older library under {@code v-<vkChain>} when the profile's stamp names its chain as
     * the same shaders: a chunk {@code old:vkChain:runtime}. The copy gets the new chain and
     * runtime in its header and the old inputs.tsv beside it. Returns a log line, or null when
     * nothing was restamped.
     */
    static String restamp(File pack, String titleId, String vkChain, String runtime, String stamp) {
        File to = lib(pack, vkChain);
        if (stamp == null || to.isFile()) return null;
        for (String chunk : stamp.split(";")) {
            String[] p = chunk.trim().split(":");
            if (p.length != 3 || !p[1].equals(vkChain) || !p[2].equals(runtime)) continue;
            File from = lib(pack, p[0]);
            Header h = header(from);
            if (h == null || !titleId.equalsIgnoreCase(h.game)) continue;
            File tmp = new File(to.getParentFile(), "dmsh_vk.lib.tmp");
            try {
                Files.createDirectories(to.getParentFile().toPath());
                Files.copy(from.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
                    raf.seek(8);
                    raf.write(field(vkChain));
                    raf.write(field(runtime));
                }
                File inputs = new File(from.getParentFile(), "inputs.tsv");
                if (inputs.isFile()) Files.copy(inputs.toPath(),
                        new File(to.getParentFile(), "inputs.tsv").toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return "shaders: the library v-" + p[0] + " is restamped as v-" + vkChain;
            } catch (IOException e) {
                tmp.delete();
                return "shaders: the library v-" + p[0] + " cannot be restamped: " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * Whether an update of the shaders goes ahead without the "Update shaders" card: an older
     * library is there and nothing needs translating again, or at most a twentieth of the set
     * does and the game cannot play on the older shaders meanwhile.
     */
    static boolean autoDelta(int delta, int shaderTotal, boolean hasOlder, boolean optional) {
        return hasOlder && delta >= 0 && (delta == 0 || !optional && delta * 20L <= shaderTotal);
    }

    /** The verdict file shader_sample.py writes for a pack. */
    static File sampleResultFile(File pack, String version) {
        return new File(pack, "shaders/v-" + version + "/sampled-keep.json");
    }

    /** Whether the sample already checked this playable library and did not keep it. */
    static boolean sampleDeclined(File pack, File playable, String vkChain) {
        String json = read(sampleResultFile(pack, vkChain));
        String old = text(json, "old");
        return playable != null && old != null && !flag(json, "kept")
                && new File(old).getAbsoluteFile().equals(playable.getAbsoluteFile());
    }

    /**
     * Whether the library of {@code vkChain} was kept after an accepted sample: this title's
     * library is there and sampled-keep.json beside it says kept.
     */
    static boolean keptFor(File pack, String titleId, String vkChain) {
        Header h = header(lib(pack, vkChain));
        return h != null && titleId.equalsIgnoreCase(h.game)
                && flag(read(sampleResultFile(pack, vkChain)), "kept");
    }

    /**
     * Whether a kept library's played shaders still have to be verified: it was kept after a
     * sample and the layer beside it (shaders/layer) has not counted its verify down to 0.
     */
    static boolean keptVerifies(File lib) {
        File dir = lib.getParentFile();
        if (!flag(read(new File(dir, "sampled-keep.json")), "kept")) return false;
        File left = new File(dir.getParentFile(), "layer/lib/" + dir.getName() + "/" + LayerStatus.VERIFY_LEFT);
        return LayerStatus.verifyLeft(left) != 0;
    }

    /**
     * A library of the same translator the game can play on while the layer builds the rest:
     * playable, of the same shader tables, with the layer on. Null otherwise.
     */
    static File optionalUpdate(File pack, String titleId, String vkChain, String runtime,
            String inputs, String env) {
        File lib = playable(pack, titleId, vkChain, runtime, "");
        return lib != null && inputs.equals(inputsOf(lib)) && layerCovers(titleId, env) ? lib : null;
    }

    /**
     * The older library a sample can vouch for: playable, made by a translator of {@code runtime}
     * or of {@code sameAbis} (whose translations are the same), of the same shader tables, with
     * the layer on. Null otherwise.
     */
    static File sampleCandidate(File pack, String titleId, String vkChain, String runtime,
            String abis, String sameAbis, String inputs, String env) {
        File lib = playable(pack, titleId, vkChain, runtime, abis);
        return lib != null && runs(lib, titleId, runtime, sameAbis) && inputs.equals(inputsOf(lib))
                && layerCovers(titleId, env) ? lib : null;
    }

    /** The shader-table identity of a library: its inputs.tsv, else its header. */
    private static String inputsOf(File lib) {
        try {
            for (String line : Files.readAllLines(new File(lib.getParentFile(), "inputs.tsv").toPath(),
                    StandardCharsets.UTF_8)) {
                if (line.startsWith("inputs\t")) return line.substring(7).trim();
            }
        } catch (IOException none) {
            // The header names the tables as well.
        }
        Header h = header(lib);
        return h == null ? null : h.inputs;
    }

    /**
     * Whether shaders are built while playing this title: its profile names its shader tables
     * (a generated one once its scan is done), and {@code env} has no line DM_VK_LAYER=0. A null
     * env is not looked at.
     */
    static boolean layerCovers(String titleId, String env) {
        if (env != null) {
            for (String line : env.split("\n")) if (line.trim().equals("DM_VK_LAYER=0")) return false;
        }
        Profile p = Profile.of(titleId);
        return p != null && !p.shaderInputs.isEmpty();
    }

    /** Whether the layer can be written in the pack's shaders/layer or in {@code temp}. */
    static boolean layerWritable(File pack, File temp) {
        return writable(new File(pack, "shaders/layer")) || temp != null && writable(temp);
    }

    /** Whether a folder is there and writable, or its nearest existing parent is. */
    private static boolean writable(File dir) {
        File d = dir.getAbsoluteFile();
        while (d != null && !d.exists()) d = d.getParentFile();
        return d != null && d.isDirectory() && d.canWrite();
    }

    /** The title's temporary layer folder, under the process's temporary folder (the app's cache). */
    static File tempOf(String titleId) {
        return new File(System.getProperty("java.io.tmpdir"), "layer-" + titleId);
    }

    /**
     * Whether the game starts without a library and builds its shaders while playing: the pack
     * has no library of {@code vkChain} and none playable, and the layer covers the title.
     */
    static boolean onDemand(File pack, String titleId, String vkChain, String runtime,
            String abis, String env) {
        return !lib(pack, vkChain).isFile() && playable(pack, titleId, vkChain, runtime, abis) == null
                && layerCovers(titleId, env);
    }

    /** Estimated minutes the phone takes to build every shader. */
    static int minutes(int shaderTotal) {
        return Math.max(1, (shaderTotal + PER_MINUTE - 1) / PER_MINUTE);
    }

    /** {@link #minutes} as words. */
    static String minutesText(int shaderTotal) {
        int m = minutes(shaderTotal);
        return m == 1 ? "about a minute" : "about " + m + " minutes";
    }

    /**
     * The keys of the game's shader_map.tsv the split's map lacks, when there are some and each
     * is listed in shader_optional.tsv (a row {@code key[\tversions]}, versions space-separated,
     * none meaning every version); null otherwise.
     */
    static List<String> absentOptional(File gameDir, File splitMap, long version)
            throws IOException {
        Set<String> absent = mapKeys(new File(gameDir, "shader_map.tsv"));
        absent.removeAll(mapKeys(splitMap));
        Set<String> optional = new HashSet<>();
        File opt = new File(gameDir, "shader_optional.tsv");
        if (opt.isFile()) {
            for (String[] row : rows(opt)) {
                if (row.length < 2 || row[1].trim().isEmpty()
                        || Arrays.asList(row[1].trim().split(" ")).contains(Long.toString(version)))
                    optional.add(key(row[0]));
            }
        }
        if (absent.isEmpty() || !optional.containsAll(absent)) return null;
        return new ArrayList<>(new TreeSet<>(absent));
    }

    /** The shader keys of a shader_map.tsv: its first field, without ".bin". */
    static Set<String> mapKeys(File shaderMap) throws IOException {
        Set<String> keys = new LinkedHashSet<>();
        for (String[] row : rows(shaderMap)) keys.add(key(row[0]));
        return keys;
    }

    /** Whether two shader maps list the same shaders. */
    static boolean sameMap(File appMap, File splitMap) throws IOException {
        return mapKeys(appMap).equals(mapKeys(splitMap));
    }

    /**
     * The keys whose sources in the game's shader_map.tsv (field 5, a path with /v<N>/) all lie in
     * other versions than {@code version}. A source without a version belongs to every version.
     */
    static Set<String> otherVersionKeys(File gameDir, long version) throws IOException {
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Set<Long>> e : keyVersions(gameDir).entrySet()) {
            if (!e.getValue().contains(version) && !e.getValue().contains(-1L)) out.add(e.getKey());
        }
        return out;
    }

    /** The versions that hold the keys of {@link #otherVersionKeys}, in order. */
    static List<Long> otherVersions(File gameDir, long version) throws IOException {
        Set<Long> out = new TreeSet<>();
        for (Set<Long> v : keyVersions(gameDir).values()) {
            if (!v.contains(version) && !v.contains(-1L)) out.addAll(v);
        }
        return new ArrayList<>(out);
    }

    private static final Pattern VERSION = Pattern.compile("/v(\\d+)/");

    private static Map<String, Set<Long>> keyVersions(File gameDir) throws IOException {
        Map<String, Set<Long>> out = new HashMap<>();
        for (String[] row : rows(new File(gameDir, "shader_map.tsv"))) {
            Matcher m = VERSION.matcher(row.length > 4 ? row[4] : "");
            out.computeIfAbsent(key(row[0]), k -> new HashSet<>())
                    .add(m.find() ? Long.parseLong(m.group(1)) : -1L);
        }
        return out;
    }

    /** The log sentence on the shaders that only other versions of the game hold. */
    static String otherVersionsLine(int scattered, int mapKeys, List<Long> versions, long version) {
        List<String> names = new ArrayList<>();
        for (long v : versions) names.add(Profile.versionName(v));
        return scattered + " of the " + mapKeys + " shaders of the game's list are in other versions of"
                + " the game (" + String.join(", ", names) + "), not in " + Profile.versionName(version);
    }

    /**
     * The keys of shader_seen.tsv that its shader_map.tsv holds, in file order; null when the game
     * has no shader_seen.tsv (every shader is taken).
     */
    static List<String> selection(File gameDir) throws IOException {
        File seen = new File(gameDir, "shader_seen.tsv");
        if (!seen.isFile()) return null;
        Set<String> known = mapKeys(new File(gameDir, "shader_map.tsv"));
        Set<String> out = new LinkedHashSet<>();
        for (String[] row : rows(seen)) if (known.contains(key(row[0]))) out.add(key(row[0]));
        return new ArrayList<>(out);
    }

    /** The tab-separated rows of a table, without empty and # lines. */
    private static List<String[]> rows(File table) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\t", -1));
        }
        return out;
    }

    private static String key(String field) {
        String k = field.trim();
        return k.endsWith(".bin") ? k.substring(0, k.length() - 4) : k;
    }

    /** A small text file, or null. */
    private static String read(File f) {
        if (!f.isFile() || f.length() > 65536) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether a JSON text has {@code "name": true}. */
    private static boolean flag(String json, String name) {
        return json != null && Pattern.compile("\"" + name + "\"\\s*:\\s*true").matcher(json).find();
    }

    /** The string value of {@code "name"} in a JSON text, escapes kept, or null. */
    private static String text(String json, String name) {
        if (json == null) return null;
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
