/*
 * Builds, byte by byte, the game dumps the tests read, and every run yields the same bytes because
 * all randomness is seeded. Small builders produce the pieces: npdm, nso, nacp, pfs0 and romfs.
 * nca lays sections into an NCA header, encrypts them with NspCrypto under the three fixed keys,
 * and returns both the plain and the stored form; keys renders two of those keys as keys-file
 * text. nsp packs program, control and meta NCAs into a PFS0 and can turn the program into an NCZ
 * through ncz. folder and nup give the other two dump forms. All multi-byte values are
 * little-endian through le.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Builds the dumps the tests read: folder dumps, a .nup, and NCAs/NSPs/NCZs under made-up keys. */
final class TestDumps {
    /**
     * Parsed as unsigned hex into a long wherever a title id is written: npdm, nup, nca and the
     * cnmt.
     */
    static final String T = "0100000000010000";
    /**
     * Drawn from Random with fixed, different seeds, so the keys are the same on every run and
     * differ from each other.
     */
    static final byte[] HEADER_KEY = random(32, 1), AREA_KEY = random(16, 2), CTR_KEY = random(16, 3);

    /**
     * The same n and seed always give the same bytes, which is why nso(seed) and buildId(seed)
     * agree.
     */
    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * A buffer of n zero bytes; absolute puts leave the position alone, while relative puts
     * advance it.
     */
    static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Lowercase hex of the first n bytes; masking with 255 keeps a negative byte such as -1 as
     * "ff".
     */
    static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(String.format("%02x", b[i] & 255));
        return s.toString();
    }

    static byte[] npdm(String titleId) {
        // "META" goes at 0 and the byte at 12 is set to 1; the name follows at 0x20.
        ByteBuffer b = le(0xC0).put("META".getBytes(StandardCharsets.US_ASCII));
        b.put(12, (byte) 1).position(0x20);
        // The int at 0x70 holds 0x80, the offset where the ACI0 block is then written.
        b.put("Test Game".getBytes(StandardCharsets.US_ASCII)).putInt(0x70, 0x80).putInt(0x74, 0x40);
        b.position(0x80);
        // The title id goes at 0x90, 0x10 into the ACI0 block.
        b.put("ACI0".getBytes(StandardCharsets.US_ASCII)).putLong(0x90, Long.parseUnsignedLong(titleId, 16));
        return b.array();
    }

    /** An NSO with a 32-byte build ID made from seed and 16 bytes of stored code after its header. */
    static byte[] nso(int seed) {
        // The ints at 0x10 and 0x18 hold 0x100 and 16, which span the last 16 bytes of the
        // 0x110-byte buffer.
        byte[] b = le(0x110).putInt(0x10, 0x100).putInt(0x18, 16).array();
        System.arraycopy("NSO0".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        // The build id is written at 0x40; buildId(seed) returns the hex of these same 32 bytes.
        System.arraycopy(random(32, seed), 0, b, 0x40, 32);
        System.arraycopy(random(8, seed), 0, b, 0x108, 8);
        return b;
    }

    static String buildId(int seed) {
        return hex(random(32, seed), 32);
    }

    /** A dump folder: base/exefs/{main, main.npdm}, base/romfs/data.bin. */
    static File folder(File dir, int seed) throws IOException {
        write(new File(dir, "base/exefs/main"), nso(seed));
        write(new File(dir, "base/exefs/main.npdm"), npdm(T));
        write(new File(dir, "base/romfs/data.bin"), random(100, seed));
        return dir;
    }

    static void write(File f, byte[] b) throws IOException {
        // Creates any missing parent folders; an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /** A metadata block: control.nacp with title, publisher and version, then the icon. */
    static byte[] nacp() {
        // A 0x4000 block: title at 0, publisher at 0x200, version at 0x3060. The rest stays zero,
        // so each string ends in a zero byte.
        ByteBuffer b = le(0x4000);
        b.put("Test Game".getBytes(StandardCharsets.UTF_8)).position(0x200);
        b.put("Test Maker".getBytes(StandardCharsets.UTF_8)).position(0x3060);
        b.put("1.0.2".getBytes(StandardCharsets.UTF_8));
        return b.array();
    }

    static final byte[] ICON = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    /** A .nup with one base package: exefs {main, main.npdm}, romfs {data.bin, sub/x.txt}. */
    static byte[] nup() {
        // Parallel arrays indexed by node. A dirs entry is {first child, child count}: exefs {1,2}
        // covers main and main.npdm, romfs {4,2} covers data.bin and sub, and sub {6,1} covers
        // x.txt.
        String[] names = {"exefs", "main", "main.npdm", "romfs", "data.bin", "sub", "x.txt"};
        byte[][] data = {null, nso(7), npdm(T), null, random(100, 7), null, "x".getBytes()};
        long[][] dirs = {{1, 2}, null, null, {4, 2}, null, {6, 1}, null};
        ByteArrayOutputStream names0 = new ByteArrayOutputStream(), tail = new ByteArrayOutputStream();
        // The header is 32 bytes, one package record is 40, and each node is 24, so the names
        // start at 72 + 24 × 7 = 240.
        int nodesAt = 32 + 40, namesAt = nodesAt + 24 * names.length;
        int[] nameOff = new int[names.length];
        // Names are joined with no terminator; each node stores its name's offset and length.
        for (int i = 0; i < names.length; i++) { nameOff[i] = names0.size(); names0.writeBytes(names[i].getBytes()); }
        // The names take 39 bytes, so tailAt is 279, where the metadata and file data begin.
        int tailAt = namesAt + names0.size();
        // The metadata is an int length of 0x4000, then the nacp block, then the icon bytes.
        byte[] meta = le(4 + 0x4000 + ICON.length).putInt(0x4000).put(nacp()).put(ICON).array();
        tail.writeBytes(meta);
        ByteBuffer b = le(tailAt).put("NUP0".getBytes()).putInt(1).putInt(1).putInt(names.length).putLong(namesAt).putLong(names0.size());
        // The package record holds the title id, then the metadata's offset (tailAt) and length.
        b.put((byte) 0).put((byte) 0).putShort((short) 0).putInt(0).putInt(3).putInt(0).putLong(Long.parseUnsignedLong(T, 16)).putLong(tailAt).putInt(meta.length).putInt(0);
        for (int i = 0; i < names.length; i++) {
            // Each node holds its name offset, its name length and a directory flag. A directory
            // holds its child range; a file holds an absolute offset, tailAt plus the tail so far,
            // and its data is then appended.
            b.putInt(nameOff[i]).putShort((short) names[i].length()).putShort((short) (dirs[i] != null ? 1 : 0));
            if (dirs[i] != null) b.putLong(dirs[i][0]).putLong(dirs[i][1]);
            else { b.putLong(tailAt + tail.size()).putLong(data[i].length); tail.writeBytes(data[i]); }
        }
        b.put(names0.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        // The header buffer is exactly tailAt bytes long, so the absolute offsets written above
        // land on the right data.
        out.writeBytes(tail.toByteArray());
        return out.toByteArray();
    }

    /** The keys file these tests' NCAs are made under. */
    static String keys() {
        // Two lines, each key as lowercase hex, the only keys these NCAs need.
        return "header_key = " + hex(HEADER_KEY, 32) + "\nkey_area_key_application_00 = " + hex(AREA_KEY, 16) + "\n";
    }

    /**
     * Builds a PFS0: 16-byte header, 24-byte entries, zero-terminated name table, then data. Data
     * offsets count from the data start and name offsets from the table start. Order follows the
     * map, and callers pass LinkedHashMaps.
     */
    static byte[] pfs0(Map<String, byte[]> files) {
        ByteArrayOutputStream names = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        ByteBuffer t = le(16 + 24 * files.size());
        t.put("PFS0".getBytes()).putInt(files.size()).putInt(0).putInt(0);
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            t.putLong(data.size()).putLong(e.getValue().length).putInt(names.size()).putInt(0);
            names.writeBytes(e.getKey().getBytes());
            names.write(0);
            data.writeBytes(e.getValue());
        }
        // The name table size is known only after the loop, so it is written back at offset 8.
        t.putInt(8, names.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(t.array());
        out.writeBytes(names.toByteArray());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /** A RomFS with the files in its root directory. */
    static byte[] romfs(Map<String, byte[]> files) {
        ByteArrayOutputStream meta = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        int i = 0;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            byte[] name = e.getKey().getBytes();
            // An entry is 0x20 bytes plus the name padded to 4: "data.bin" (8) gives 0x28,
            // "control.nacp" (12) gives 0x2C, "icon_AmericanEnglish.dat" (24) gives 0x38.
            int len = 0x20 + (name.length + 3) / 4 * 4;
            // Parent 0, next sibling (-1 for the last entry, otherwise this entry's end), data
            // offset, size, hash -1 and name length.
            meta.writeBytes(le(0x20).putInt(0).putInt(++i == files.size() ? -1 : meta.size() + len).putLong(data.size())
                .putLong(e.getValue().length).putInt(-1).putInt(name.length).array());
            meta.writeBytes(Arrays.copyOf(name, len - 0x20));
            data.writeBytes(e.getValue());
        }
        ByteBuffer h = le(0x50 + 0x18 + meta.size());
        // After the 0x50 header size come offset and size pairs: directory hash table (0x50, 0),
        // directory entries (0x50, 0x18), file hash table (0x68, 0), file entries (0x68, meta
        // size). The data offset comes last.
        h.putLong(0x50).putLong(0x50).putLong(0).putLong(0x50).putLong(0x18).putLong(0x68).putLong(0).putLong(0x68).putLong(meta.size()).putLong(0x68 + meta.size());
        // The 0x18-byte root directory entry: no sibling or child directory, first file at 0, and
        // an empty name.
        h.putInt(0).putInt(-1).putInt(-1).putInt(0).putInt(-1).putInt(0).put(meta.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(h.array());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /** An NCA: plain[0] is the decrypted image, plain[1] the NCA as stored. Sections are {fsType, bytes}; PFS0 (1) or RomFS (0). */
    static byte[][] nca(int contentType, Object[]... sections) throws IOException {
        ByteBuffer h = le(0xC00);
        // "NCA3" goes at 0x200 and the content type at 0x205; the rest of the 0xC00 header fills
        // in below.
        h.put(0x200, (byte) 'N').put(0x201, (byte) 'C').put(0x202, (byte) 'A').put(0x203, (byte) '3').put(0x205, (byte) contentType);
        h.putLong(0x210, Long.parseUnsignedLong(T, 16));
        // A 0x40-byte key area in which only bytes 0x20 to 0x2F hold CTR_KEY; it is stored
        // ECB-encrypted under AREA_KEY at 0x300.
        byte[] area = new byte[0x40];
        System.arraycopy(CTR_KEY, 0, area, 0x20, 16);
        h.position(0x300);
        h.put(NspCrypto.ecb(AREA_KEY, area, true));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long[] starts = new long[sections.length];
        for (int i = 0; i < sections.length; i++) {
            byte[] s = (byte[]) sections[i][1];
            // Section i's header sits at 0x400 + 0x200 × i, and its data begins after the header
            // and the sections before it.
            int fsType = (Integer) sections[i][0], off = 0x400 + 0x200 * i;
            starts[i] = 0xC00 + body.size();
            // Data is zero-padded to a whole 0x200 block, for example 100 bytes become 0x200.
            body.writeBytes(Arrays.copyOf(s, (s.length + 0x1FF) / 0x200 * 0x200));
            // The section table entry at 0x240 + 0x10 × i holds start and end in 0x200-byte units.
            h.putInt(0x240 + 0x10 * i, (int) (starts[i] / 0x200)).putInt(0x244 + 0x10 * i, (int) ((0xC00 + body.size()) / 0x200));
            // The byte at +3 is 2 for PFS0 and 3 for RomFS, and the byte at +4 is 3 for both.
            h.put(off + 2, (byte) fsType).put(off + 3, (byte) (fsType == 1 ? 2 : 3)).put(off + 4, (byte) 3);
            if (fsType == 1) h.putInt(off + 0x2C, 2).putLong(off + 0x48, s.length);
            else h.putLong(off + 0x98, s.length);
            // Set to i + 1, the same value the CTR nonce below carries in its last byte.
            h.put(off + 0x140, (byte) (i + 1));
        }
        // The whole NCA's size in bytes.
        h.putLong(0x208, 0xC00 + body.size());
        byte[] plain = new byte[0xC00 + body.size()];
        System.arraycopy(h.array(), 0, plain, 0, 0xC00);
        System.arraycopy(body.toByteArray(), 0, plain, 0xC00, body.size());
        byte[] stored = plain.clone();
        for (int i = 0; i < sections.length; i++) {
            byte[] nonce = new byte[8];
            nonce[7] = (byte) (i + 1);
            // Each section is encrypted from its start to the next section's start, or to the end,
            // padding included.
            long end = i + 1 < sections.length ? starts[i + 1] : plain.length;
            // The counter starts at the section's byte offset, so the keystream follows each
            // byte's place in the file.
            NspCrypto.ctr(CTR_KEY, nonce, starts[i], stored, (int) starts[i], (int) (end - starts[i]));
        }
        // The header is encrypted last, from sector 0, so it is done after the section bodies.
        NspCrypto.xts(HEADER_KEY, 0, stored, 0, 0xC00, true);
        return new byte[][] {plain, stored};
    }

    static String contentId(byte[] nca) throws Exception {
        // The content id is the first 16 bytes of the SHA-256 of the stored NCA, written as 32 hex
        // characters.
        return hex(MessageDigest.getInstance("SHA-256").digest(nca), 16);
    }

    /** An .nsp of the game: program (exefs, romfs), control and meta NCAs; the program as an .ncz when ncz. */
    static byte[] nsp(boolean ncz) throws Exception {
        Map<String, byte[]> exefs = new LinkedHashMap<>(), romfs = new LinkedHashMap<>(), control = new LinkedHashMap<>();
        exefs.put("main", nso(9));
        exefs.put("main.npdm", npdm(T));
        romfs.put("data.bin", random(0x5000, 9));
        control.put("control.nacp", nacp());
        control.put("icon_AmericanEnglish.dat", ICON);
        // The program NCA (type 0) holds a PFS0 exefs and a RomFS; the control NCA (type 2) holds
        // a RomFS.
        byte[][] program = nca(0, new Object[] {1, pfs0(exefs)}, new Object[] {0, romfs(romfs)}), ctl = nca(2, new Object[] {0, romfs(control)});
        // A 0x30 header plus two 0x38 records. The header holds the title id and the byte 0x80,
        // the short at 0xE is 0x10, and the short at 0x10 is 2, the record count.
        ByteBuffer cnmt = le(0x30 + 2 * 0x38).putLong(Long.parseUnsignedLong(T, 16)).putInt(0).put((byte) 0x80);
        cnmt.putShort(0xE, (short) 0x10).putShort(0x10, (short) 2);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        int at = 0x30;
        for (byte[][] content : new byte[][][] {program, ctl}) {
            String id = contentId(content[1]);
            cnmt.position(at + 0x20);
            // Each record takes the first 16 bytes of the SHA-256 at +0x20, matching the file
            // name's id; its type at +0x36 is 1 for the program and 3 for control.
            cnmt.put(MessageDigest.getInstance("SHA-256").digest(content[1]), 0, 16).put(at + 0x36, (byte) (content == program ? 1 : 3));
            // Even as an .ncz, the program keeps the name derived from its stored NCA.
            entries.put(id + (ncz && content == program ? ".ncz" : ".nca"), ncz && content == program ? ncz(content) : content[1]);
            at += 0x38;
        }
        Map<String, byte[]> meta = new LinkedHashMap<>();
        meta.put("Application_" + T.toLowerCase() + ".cnmt", cnmt.array());
        // The meta NCA is type 1 and holds the cnmt in a PFS0.
        byte[][] metaNca = nca(1, new Object[] {1, pfs0(meta)});
        entries.put(contentId(metaNca[1]) + ".cnmt.nca", metaNca[1]);
        return pfs0(entries);
    }

    /** An NCZ of an NCA: its first 0x4000 bytes as stored, one range per section, the rest plain in a zstd frame of raw blocks. */
    static byte[] ncz(byte[][] nca) {
        // The section table and the body are read from the plain image; only the first 0x4000
        // bytes are copied as stored.
        byte[] plain = nca[0];
        List<long[]> ranges = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each of the four table slots gives start and end in 0x200 units; a slot whose end is
            // not past its start is skipped.
            long start = ByteBuffer.wrap(plain, 0x240 + 0x10 * i, 8).order(ByteOrder.LITTLE_ENDIAN).getInt() * 0x200L;
            long end = ByteBuffer.wrap(plain, 0x244 + 0x10 * i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 0x200L;
            if (end > start) ranges.add(new long[] {start, end - start, i + 1});
        }
        ByteBuffer t = le(16 + 64 * ranges.size()).put("NCZSECTN".getBytes()).putLong(ranges.size());
        for (long[] r : ranges) {
            // A 64-byte record: offset, size, the long 3, the long 0, CTR_KEY, then a 16-byte
            // counter of 7 zeros, the section number and 8 zeros, as nca used.
            t.putLong(r[0]).putLong(r[1]).putLong(3).putLong(0).put(CTR_KEY);
            t.put(new byte[7]).put((byte) r[2]).putLong(0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Arrays.copyOf(nca[1], 0x4000));
        out.writeBytes(t.array());
        // The zstd magic number, followed by the frame header bytes.
        out.writeBytes(new byte[] {0x28, (byte) 0xB5, 0x2F, (byte) 0xFD, 0, 0x38});
        for (int at = 0x4000; at < plain.length; at += 0x8000) {
            // A raw block header is the size shifted left 3 with the lowest bit marking the last
            // block. A full 0x8000 block gives 0x40000 (bytes 00 00 04), and a last block of
            // 0x1000 gives 0x8001 (bytes 01 80 00).
            int n = Math.min(0x8000, plain.length - at), head = (n << 3) | (at + n >= plain.length ? 1 : 0);
            out.writeBytes(new byte[] {(byte) head, (byte) (head >> 8), (byte) (head >> 16)});
            out.write(plain, at, n);
        }
        return out.toByteArray();
    }
}
