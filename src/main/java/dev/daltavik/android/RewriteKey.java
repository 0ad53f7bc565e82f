package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The optional game code's preparation cache key: a SHA-256 over the tools, the
 * module's hook, the profile's {@code patches.py} and the game table.
 *
 * <ul>
 *   <li>per tool, every equivalent byte form: the bare {@code dm/tools/<tool>} or the
 *       form recorded for it under {@code rewriter_equiv/<tool>.<sha256>}, plus the extra
 *       forms listed under {@code rewriter_equiv/<tool>.<sha256>.*};</li>
 *   <li>the tools section (tool name, NUL, form per tool in that order), then the module
 *       name and the module's hook, then {@code patches.py} when the profile has one, then
 *       the game table's build rows under the fixed name {@code game.tsv build rows}, the
 *       raw {@code game.tsv}, and the table on disk when it differs only in cell
 *       whitespace; every key ends in {@code target=android}.</li>
 * </ul>
 *
 * One tee of digest copies is fed once, so every combination of forms is computed in one pass.
 */
final class RewriteKey {
    /** The name under which the table's build rows are hashed. */
    static final String ROWS = "game.tsv build rows";
    static final String EQUIV = "dm/tools/rewriter_equiv/";

    private RewriteKey() {}

    /**
     * The rows that can change the output, with stripped cells: the {@code build} row,
     * the decoupled timing ({@code fps_decouple}) and the {@code provisional} note.
     */
    static byte[] buildRows(byte[] tsvBytes) {
        final StringBuilder lines = new StringBuilder();
        for (String line : new String(tsvBytes, StandardCharsets.ISO_8859_1).split("\n", -1)) {
            // The cells are stripped first (a hand-edited file may carry spare whitespace),
            // so the test sees the stripped cells, and the output is built from them.
            String[] cells = line.split("\t", -1);
            for (int i = 0; i < cells.length; i++) cells[i] = strip(cells[i]);
            if (cells[0].equals("build") || cells[0].equals("fps_decouple")
                    || cells[0].equals("provisional")) {
                lines.append(String.join("\t", cells)).append('\n');
            }
        }
        return lines.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Strips spaces, carriage returns, vertical tabs and form feeds from both ends. */
    private static String strip(String s) {
        final String ws = " \r\u000b\f";
        int a = 0, b = s.length();
        while (a < b && ws.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && ws.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    /** The map with the profile's game.tsv and patches.py taken from the extracted folder;
     *  patches.py is dropped when the folder has none. */
    static Map<String, byte[]> withProfile(Map<String, byte[]> assets, String profileDir,
                                           File extracted) throws IOException {
        final Map<String, byte[]> d = new HashMap<String, byte[]>(assets);
        d.put(profileDir + "game.tsv", Files.readAllBytes(new File(extracted, "game.tsv").toPath()));
        File patchesFile = new File(extracted, "patches.py");
        if (patchesFile.isFile()) {
            d.put(profileDir + "patches.py", Files.readAllBytes(patchesFile.toPath()));
        } else {
            d.remove(profileDir + "patches.py");
        }
        return d;
    }

    /**
     * Every key this build may derive: one per combination of the tools' equivalent
     * forms, for each spelling of the game table hashed after them.
     *
     * @param tools the tool names, in hash order
     */
    static List<String> keys(Map<String, byte[]> assets, String[] tools, String profileDir,
                             String moduleName, Module module, byte[] gameTsvOnDisk)
            throws IOException {
        // Per tool, per equivalent form; every variant multiplies out.
        List<List<Object[]>> combos = new ArrayList<List<Object[]>>();
        combos.add(new ArrayList<Object[]>());
        for (String tool : tools) {
            byte[] primary = assets.get("dm/tools/" + tool);
            if (primary == null) {
                throw new IOException("the APK's tools have no dm/tools/" + tool);
            }
            List<byte[]> variants = new ArrayList<byte[]>();
            String prefix = EQUIV + tool + ".";
            byte[] rec = assets.get(prefix + hex(sha256().digest(primary)));
            if (rec != null) primary = rec;
            variants.add(primary);
            String eprefix = prefix + hex(sha256().digest(primary)) + ".";
            for (Map.Entry<String, byte[]> e : new TreeMap<String, byte[]>(assets).entrySet()) {
                if (e.getKey().startsWith(eprefix)) variants.add(e.getValue());
            }
            List<List<Object[]>> next = new ArrayList<List<Object[]>>();
            for (List<Object[]> combo : combos) {
                for (byte[] v : variants) {
                    Object[] part = {tool, v};
                    List<Object[]> c = new ArrayList<Object[]>(combo);
                    c.add(part);
                    next.add(c);
                }
            }
            combos = next;
        }

        // The tools section, then the module's hook, both under every variant combination.
        List<MessageDigest> hs = new ArrayList<MessageDigest>();
        for (List<Object[]> combo : combos) {
            MessageDigest dg = sha256();
            for (Object[] part : combo) part(dg, (String) part[0], (byte[]) part[1]);
            hs.add(dg);
        }
        MessageDigest h = new Tee(hs);
        h.update((moduleName + "\0").getBytes(StandardCharsets.UTF_8));
        module.hash(h);
        byte[] patches = assets.get(profileDir + "patches.py");
        if (patches != null) part(h, "patches.py", patches);

        byte[] gameTsv = assets.get(profileDir + "game.tsv");
        if (gameTsv == null) {
            throw new IOException("the APK's tools have no " + profileDir + "game.tsv");
        }
        // The build rows, the raw table, then the table on disk when it differs from the
        // APK's only in stripped cells.
        List<Object[]> fed = new ArrayList<Object[]>();
        fed.add(new Object[] {ROWS, buildRows(gameTsv)});
        fed.add(new Object[] {"game.tsv", gameTsv});
        if (gameTsvOnDisk != null && !Arrays.equals(gameTsvOnDisk, gameTsv)
                && Arrays.equals(buildRows(gameTsvOnDisk), buildRows(gameTsv))) {
            fed.add(new Object[] {"game.tsv", gameTsvOnDisk});
        }

        List<String> out = new ArrayList<String>();
        for (Object[] part : fed) {
            for (MessageDigest dg : hs) {
                MessageDigest c;
                try {
                    c = (MessageDigest) dg.clone();
                } catch (CloneNotSupportedException shouldNotHappen) {
                    throw new IOException(shouldNotHappen);
                }
                part(c, (String) part[0], (byte[]) part[1]);
                out.add(hex(c.digest()) + " target=android");
            }
        }
        return out;
    }

    /** The module's piece of the key. */
    interface Module {
        void hash(MessageDigest h) throws IOException;
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void part(MessageDigest h, String name, byte[] data) {
        h.update((name + "\0").getBytes(StandardCharsets.UTF_8));
        h.update(data);
    }

    /** Feeds every update to all the digests at once, so one pass serves every combination. */
    private static final class Tee extends MessageDigest {
        private final List<MessageDigest> ds;

        Tee(List<MessageDigest> ds) {
            super("tee");
            this.ds = ds;
        }

        @Override
        protected void engineUpdate(byte data) {
            for (MessageDigest d : ds) d.update(data);
        }

        @Override
        protected void engineUpdate(byte[] data, int offset, int len) {
            for (MessageDigest d : ds) d.update(data, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineReset() {
            for (MessageDigest d : ds) d.reset();
        }
    }
}
