/*
 * Rebuilds main.orig.bin, the game's own bytes under each run listed in main.changed.tsv, while
 * proving that main.patched.bin equals the game's code everywhere else. startIfNeeded checks the
 * pack and runs fill on a background thread. fill parses the table first, then opens the module
 * and hands both streams to make. make validates the NSO header and feeds the code, either stored
 * or decompressed by lz4, in order through Check.take. Check reads the patched image in lockstep
 * and copies run bytes into one array, which fill writes under a part name and then renames.
 */
package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Makes {@code main.orig.bin} from the pack's {@code main.changed.tsv} and
 * {@code main.patched.bin} and the game's own {@code main}.
 *
 * <p>The runs of the table are proved before they are trusted: outside them
 * the patched image must agree with the game's file byte for byte, except
 * where a word differs only in the ordering bit of an exclusive load or
 * store. Any other difference refuses the pack.</p> */
public final class OrigFill {

    /** Logcat tag. */
    private static final String TAG = "companion";
    /** Suffix of the file being written before it is renamed into place. */
    public static final String PART = ".orig.bin.part";
    /** The module the fill works on. */
    private static final String NAME = "main";
    /** The readers' buffer size. */
    private static final int WINDOW = 1 << 16;
    /** Size of the LZ4 decompression window. */
    private static final int CAP = 1 << 21;

    /** At most one fill for the process at a time. */
    private static final AtomicBoolean FILLING = new AtomicBoolean();

    /**
     * Everything is static, so there are no instances.
     */
    private OrigFill() {}

    /** Starts the fill for [key] when it has a pack and the pack lacks a
     * {@code main.orig.bin} it could be made from, on a thread of its own.
     * A fill already running makes this one skip. */
    static void startIfNeeded(Context context, String key, File gameFile, File packDir) {
        // A null from CompanionFile.active ends the start here, before any file is looked at.
        if (CompanionFile.active(context, key) == null) return;
        // Skips when the output is already there or when either file it is made from is missing.
        if (new File(packDir, NAME + ".orig.bin").isFile()
                || !new File(packDir, NAME + ".patched.bin").isFile()
                || !new File(packDir, NAME + ".changed.tsv").isFile()) return;
        // From here on, every path must clear FILLING again: the catch below does it, and so does
        // the thread's finally.
        if (!FILLING.compareAndSet(false, true)) return;
        final File part = new File(packDir, NAME + PART);
        // Creating the part file first finds a folder that cannot be written
        // before the thread starts.
        try {
            // Truncates or creates the same part file that fill later writes; whichever way the
            // thread ends, it deletes the file.
            new FileOutputStream(part).close();
        } catch (IOException e) {
            FILLING.set(false);
            Log.w(TAG, "main.orig.bin not made: the pack folder cannot be written"
                    + " (" + e.getMessage() + ")");
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                final String[] label = { null };
                // Arguments are evaluated left to right, so label[0] is read only after mainOf has
                // set it.
                long len = fill(packDir, NAME, mainOf(gameFile, packDir, label), label[0]);
                // fill returns -1 at once when main.orig.bin already exists and leaves the empty
                // part file made above, so this delete is still needed; after a rename there is
                // nothing left to delete.
                part.delete();
                Log.i(TAG, len < 0 ? NAME + ".orig.bin is there"
                        : NAME + ".orig.bin made from " + label[0] + " (" + len + " bytes)");
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                part.delete();
                // The fill's own exceptions already carry a sentence.
                Log.w(TAG, "main.orig.bin not made: " + (e instanceof OutOfMemoryError
                        ? "out of memory reading the game's " + NAME
                        : (e.getMessage() != null ? e.getMessage() : e.toString())));
            } finally {
                FILLING.set(false);
            }
        }, "origfill");
        // Runs one step below normal priority.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    /** Whether the difference at [i] is only bit 15 of a word, clear in the
     * game's file and set in the patched image, in a word of one of four
     * load/store-exclusive encodings. A word the range [lo, hi) cuts is let
     * through. */
    static boolean orderedExclusive(byte[] src, int i, byte patched, long offset, int lo, int hi) {
        // Only the second byte of a little-endian word holds bits 8 to 15, and its 0x80 bit is bit
        // 15; for example, offset 0x1001 qualifies and 0x1002 does not.
        if ((offset & 3) != 1) return false;
        byte orig = src[i];
        // The game's byte must have the bit clear, and the patched byte must be that same byte
        // with the bit set; no other change passes.
        if ((orig & 0x80) != 0 || patched != (byte) (orig | 0x80)) return false;
        // The word needs bytes i-1 to i+2, and a chunk from lz4 can end anywhere, so a word that
        // lies across the chunk edge is accepted without decoding.
        if (i - 1 < lo || i + 3 > hi) return true;
        // Builds the game's word little-endian; the masks below include bit 15 and their constants
        // have it clear, so the word is matched in its unset form.
        int word = (src[i - 1] & 0xff) | (orig & 0xff) << 8 | (src[i + 1] & 0xff) << 16
                | (src[i + 2] & 0xff) << 24;
        return (word & 0x3ffffc00) == 0x085f7c00
                || (word & 0xbfff8000) == 0x887f0000
                || (word & 0x3fe0fc00) == 0x08007c00
                || (word & 0xbfe08000) == 0x88200000;
    }

    /** The game's main module for the pack's game version; [label] gets the
     * name it is reported under. */
    private static Module mainOf(File gameFile, File packDir, String[] label) throws IOException {
        // Pack.read supplies the game version, and BuildCheck.mod picks the module for it.
        BuildCheck.Mod mod = BuildCheck.mod(gameFile, Pack.read(packDir).gameVersion(gameFile), NAME);
        // The label is set before any throw.
        label[0] = mod.label;
        if (mod.error != null) throw new IOException(mod.error);
        if (mod.file != null) {
            File file = mod.file;
            if (!file.isFile()) throw new IOException("the game's file is not there (" + file + ")");
            // Each open makes a fresh buffered stream over the file.
            return () -> new BufferedInputStream(new FileInputStream(file), WINDOW);
        }
        // Without a file, the module must be a non-directory node that can be read through nup.
        if (mod.nup == null || mod.node == null || mod.node.dir)
            throw new IOException("the game has no " + mod.label + " (" + gameFile.getName() + ")");
        // The whole module is held in memory, which is one way the OutOfMemoryError caught in
        // startIfNeeded can arise.
        byte[] bytes = mod.nup.read(mod.node, -1L);
        return () -> new ByteArrayInputStream(bytes);
    }

    /** The runs of the pack's table and the build they belong to. */
    static final class Table {
        /** The BUILD_ID the pack names, lowercase. */
        String buildId;
        /** The runs in offset order: where, and how many bytes. */
        long[] off = new long[1024];
        /**
         * Parallel to off and of equal length; both start at 1024 entries and are doubled by
         * table().
         */
        int[] len = new int[1024];
        /**
         * How many entries of off and len are in use.
         */
        int n;
        /** What their lengths add up to. */
        long bytes;
    }

    /** A pack the file will not be made from, and why. */
    public static final class Refused extends IOException {
        /**
         * An IOException, so callers catching IOException also get the refusal and its sentence.
         */
        public Refused(String s) { super(s); }
    }

    /** Opens the game's module, from a file or from bytes already read. */
    public interface Module {
        /**
         * fill calls this once; the stream must start at the NSO header.
         */
        InputStream open() throws IOException;
    }

    /** Reads a hexadecimal number, with or without a 0x prefix. */
    private static long parseHex(String s) {
        // For example, "0x1F" and "1f" both give 31; empty or non-hex text throws
        // NumberFormatException, which table() turns into a refusal.
        String t = s.trim();
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        return Long.parseLong(t, 16);
    }

    /** A number as 0x-prefixed hexadecimal. */
    private static String hexOf(long off) {
        // For example, 4096 gives 0x1000.
        return "0x" + Long.toHexString(off);
    }

    /** Fills [name].orig.bin in [dir] from what the module gives, through
     * [name].changed.tsv; [label] names the module in messages. Returns the
     * bytes written, or -1 when the file is there already (or appeared while
     * this wrote it). A half-made file is never left under the real name, and
     * a pack without the table is refused. */
    public static long fill(File dir, String name, Module module, String label) throws IOException {
        File orig = new File(dir, name + ".orig.bin");
        File changed = new File(dir, name + ".changed.tsv");
        File patched = new File(dir, name + ".patched.bin");
        // Returns before anything is read or parsed.
        if (orig.isFile()) return -1;
        if (!changed.isFile())
            throw new Refused("the pack has no " + changed.getName() + " (made before the"
                    + " rewriter listed what it changed): only a rebuild makes " + orig.getName());
        if (!patched.isFile())
            throw new Refused("the pack has no " + patched.getName());
        // The table is checked before the module is opened, so a bad table refuses without reading
        // the game's file.
        Table table = table(changed, name);
        byte[] image;
        try (InputStream in = module.open();
             InputStream p = new BufferedInputStream(new FileInputStream(patched), WINDOW)) {
            // The image is exactly table.bytes long; both streams are closed before anything is
            // written.
            image = make(in, p, patched.length(), table, name, label);
        }
        // Written under the part name and renamed, so the real name only ever
        // holds a whole file.
        File part = new File(dir, name + PART);
        try {
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(image);
                // Synced so the data is on disk before the rename makes it visible.
                out.getFD().sync();
            }
            // A main.orig.bin that appeared meanwhile is not replaced; the throw lands in the
            // catch, which finds the file and returns -1.
            if (orig.isFile() || !part.renameTo(orig))
                throw new IOException(orig.isFile() ? "it appeared meanwhile" : "the rename failed");
        } catch (IOException e) {
            // The part file never outlives a failure.
            part.delete();
            if (!orig.isFile())
                throw new Refused(orig.getName() + " cannot be written (" + e.getMessage() + ")");
            return -1;
        }
        return image.length;
    }

    /** The original bytes under the table's runs, read out of the game's NSO
     * while the rest of its code is checked against [patched]. */
    static byte[] make(InputStream in, InputStream patched, long patchedLen, Table table, String name, String label) throws IOException {
        // The 256-byte header must be readable in full and begin with NSO0.
        byte[] head = new byte[256];
        if (readFully(in, head, 0, head.length) < head.length
                || head[0] != 'N' || head[1] != 'S' || head[2] != 'O' || head[3] != '0')
            throw new Refused(label + " is not an NSO");
        // Read as the code below uses them: sfo is where the code starts in the file, memo must be
        // zero, and size is the code's decompressed length.
        long flags = u32(head, 12);
        long sfo = u32(head, 16);
        long memo = u32(head, 20);
        long size = u32(head, 24);
        // Flags bit 0: the code segment is compressed, its stored size at 96.
        long fsize = (flags & 1) != 0 ? u32(head, 96) : size;
        // The build id of the game's file must be the one the pack names.
        StringBuilder built = new StringBuilder();
        // Bytes 64 to 79 give 32 lowercase hex digits, which must equal the table's lowercased
        // BUILD_ID.
        for (int i = 64; i < 80; i++) built.append(String.format(Locale.ROOT, "%02x", head[i] & 0xff));
        if (!built.toString().equals(table.buildId))
            throw new Refused("the pack's " + name + " is of build " + table.buildId
                    + ", the game's file is " + built + ": another version of the"
                    + " game than the pack was built from");
        // An sfo below 256 would make the skip below negative, and a size over Integer.MAX_VALUE
        // is refused.
        if (memo != 0 || size > Integer.MAX_VALUE || sfo < head.length || fsize > size)
            throw new Refused(label + ": the NSO's code segment is not one this reads");
        if ((flags & 1) != 0 && (flags & 0x80) != 0)
            throw new Refused(label + " stores its code in the newer compression (ZBIC),"
                    + " which the app reads only while it builds: only a rebuild makes "
                    + name + ".orig.bin");
        // Runs are sorted and do not overlap, so checking only the last run covers them all.
        if (table.n > 0 && table.off[table.n - 1] + table.len[table.n - 1] > size)
            throw new Refused(name + ".changed.tsv names " + hexOf(table.off[table.n - 1])
                    + "+" + hexOf(table.len[table.n - 1]) + ", past the end of the code ("
                    + hexOf(size) + ")");
        // A patched image longer than the code is allowed; only its first size bytes are read.
        if (patchedLen < size)
            throw new Refused(name + ".patched.bin has " + hexOf(patchedLen)
                    + " bytes, less than the code (" + hexOf(size) + "): the pack is damaged");
        // The header has already been consumed, so this skips from byte 256 to the start of the
        // code.
        skipFully(in, sfo - head.length, label);
        Check check = new Check(patched, table, name);
        if ((flags & 1) != 0) lz4(in, fsize, size, check, label);
        else {
            byte[] buf = new byte[WINDOW];
            // Stored code goes to the check in chunks of up to 64 KiB.
            for (long r = 0; r < size; ) {
                int n = (int) Math.min(buf.length, size - r);
                if (readFully(in, buf, 0, n) < n)
                    throw new Refused(label + " ends inside its code: the file is cut short or damaged");
                check.take(buf, 0, n);
                r += n;
            }
        }
        // lz4 can stop when its stored bytes run out before size bytes were produced, so the count
        // is checked here.
        if (check.at != size)
            throw new Refused(label + ": the code decompresses to " + hexOf(check.at)
                    + " bytes, not the " + hexOf(size) + " of the header: the file is damaged");
        // Flags bit 3: the header holds the code's SHA-256.
        if ((flags & 8) != 0 && !Arrays.equals(check.sha.digest(), Arrays.copyOfRange(head, 160, 192)))
            throw new Refused(label + ": the code does not match its SHA-256 in the header:"
                    + " the file is damaged");
        // Full: every run lies within [0, size), and all size bytes went through take.
        return check.out;
    }

    /** Takes the decompressed code in order: copies the bytes under the runs
     * out, and checks that everywhere else the patched image is the game's,
     * but for what {@link #orderedExclusive} lets through. The patched image
     * is read alongside, never held whole. */
    private static final class Check {
        /**
         * Kept for the run offsets and counts that take walks.
         */
        final Table table;
        final String name;
        /**
         * Run bytes in table order, table.bytes long.
         */
        final byte[] out;
        /**
         * Hashes all of the code for the header check in make.
         */
        final MessageDigest sha;
        /** The pack's patched image, and a buffer over it. */
        final InputStream patched;
        /**
         * Grows when a chunk is larger: lz4 can hand over up to CAP bytes at once.
         */
        byte[] pbuf = new byte[WINDOW];
        /** Bytes of code taken so far, the current run, and how much of the
         * output is written. */
        long at;
        /**
         * run is the first run not wholly before the current position; because chunks arrive in
         * order it only moves forward. pos is the next write index in out.
         */
        int run, pos;

        Check(InputStream patched, Table table, String name) {
            this.patched = patched;
            this.table = table;
            this.name = name;
            // table() has already refused sums over Integer.MAX_VALUE - 16, so the cast does not
            // overflow.
            out = new byte[(int) table.bytes];
            // SHA-256 is a standard algorithm of the Java platform, so the catch is not expected
            // to run.
            try { sha = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }

        /** The next [n] bytes of the decompressed code, given in [b] at [off]. */
        void take(byte[] b, int off, int n) throws IOException {
            sha.update(b, off, n);
            if (pbuf.length < n) pbuf = new byte[n];
            // The patched image is consumed n bytes for n, so it stays at the same code offset as
            // the game's bytes.
            if (readFully(patched, pbuf, 0, n) < n)
                throw new Refused(name + ".patched.bin ends inside the code: the pack is damaged");
            // r runs in code offsets over [at, at + n).
            for (long e = at + n, r = at; r < e; ) {
                while (run < table.n && table.off[run] + table.len[run] <= r) run++;
                // end is where the current run starts, or Long.MAX_VALUE once no runs are left.
                long end = run < table.n ? table.off[run] : Long.MAX_VALUE;
                if (r >= end) {
                    // Copies up to the run's end or the chunk's end; patched bytes under runs are
                    // never compared. For example, with a run at 0x100 of 8 bytes and a chunk 0x0
                    // to 0x104, this copies 4 bytes, and the next chunk copies the other 4.
                    int m = (int) (Math.min(end + table.len[run], e) - r);
                    System.arraycopy(b, off + (int) (r - at), out, pos, m);
                    pos += m;
                    r += m;
                    continue;
                }
                // Outside the runs the patched code must be the game's: the
                // span is compared whole and walked byte by byte only when it
                // differs.
                int m = (int) (Math.min(end, e) - r);
                // s indexes b and w indexes pbuf, at the same code offset r.
                int s = off + (int) (r - at);
                int w = (int) (r - at);
                // off and off+n are passed as the chunk's bounds, so orderedExclusive sees cut
                // words as cut. The error offset is rounded down to the start of its word.
                if (!ByteBuffer.wrap(b, s, m).equals(ByteBuffer.wrap(pbuf, w, m)))
                    for (int i = 0; i < m; i++)
                        if (b[s + i] != pbuf[w + i]
                                && !orderedExclusive(b, s + i, pbuf[w + i], r + i,
                                        off, off + n))
                            throw new Refused(name + ".patched.bin differs from the"
                                    + " game's file at " + hexOf((r + i) & ~3L)
                                    + ", outside the runs of " + name
                                    + ".changed.tsv: the pack's code is not made from"
                                    + " this file (a mod's module, or a damaged pack)");
                r += m;
            }
            at += n;
        }
    }

    /** Reads the rewriter's table: a BUILD_ID line and tab-separated hex
     * offset and length pairs, in order and not overlapping. */
    static Table table(File tsv, String name) throws IOException {
        // prevEnd starts at 0, so a negative offset is refused as starting before it.
        Table t = new Table();
        long prevEnd = 0;
        int lineNo = 0;
        // The whole file is read and split on newlines; a trailing carriage return is removed
        // next, so CRLF files also parse.
        for (String line : new String(Files.readAllBytes(tsv.toPath()), StandardCharsets.UTF_8).split("\n")) {
            lineNo++;
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            // The value is the second tab column; a later BUILD_ID line overwrites an earlier one,
            // and a line without a value leaves an empty string, which is refused below.
            if (line.startsWith("# BUILD_ID")) {
                String[] c = line.split("\t");
                t.buildId = c.length > 1 ? c[1].trim().toLowerCase(Locale.ROOT) : "";
                continue;
            }
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] col = line.split("\t");
            long off, len;
            try {
                // A line with fewer than two columns gets the same refusal as bad hex.
                if (col.length < 2) throw new NumberFormatException();
                off = parseHex(col[0]);
                len = parseHex(col[1]);
            } catch (NumberFormatException e) {
                throw new Refused(name + ".changed.tsv line " + lineNo
                        + " is not an offset and a length");
            }
            // Runs are whole instructions and their lengths fit an int.
            if (len <= 0 || len > Integer.MAX_VALUE || off % 4 != 0 || len % 4 != 0)
                throw new Refused(name + ".changed.tsv line " + lineNo + " is not whole instructions ("
                        + hexOf(off) + ", " + hexOf(len) + ")");
            // Touching runs are allowed: after 0x10+0x8, a run at 0x18 passes and one at 0x14 is
            // refused.
            if (off < prevEnd)
                throw new Refused(name + ".changed.tsv line " + lineNo + " starts at " + hexOf(off)
                        + ", before the end of the run above it ("
                        + hexOf(prevEnd) + ")");
            // Doubles both arrays together so they stay the same length.
            if (t.n == t.off.length) {
                t.off = Arrays.copyOf(t.off, 2 * t.n);
                t.len = Arrays.copyOf(t.len, 2 * t.n);
            }
            t.off[t.n] = off;
            t.len[t.n++] = (int) len;
            t.bytes += len;
            prevEnd = off + len;
        }
        if (t.buildId == null || t.buildId.isEmpty())
            throw new Refused(name + ".changed.tsv has no BUILD_ID line:"
                    + " the build its runs belong to is unknown");
        // The output is one byte array, so the sum must fit one.
        if (t.bytes > Integer.MAX_VALUE - 16)
            throw new Refused(name + ".changed.tsv lists " + t.bytes
                    + " bytes: not a table of the rewriter's");
        return t;
    }

    /** Decompresses the LZ4 code segment into [check] through a window of
     * CAP bytes: when it fills, its bytes go to the check and the last 64 KiB
     * are kept for matches to reach back into. */
    private static void lz4(InputStream in, long stored, long size, Check check, String label) throws IOException {
        // In stops reading after the stored size, so the bytes after the code are never consumed.
        In src = new In(in, stored, label);
        byte[] win = new byte[CAP];
        // How far back a match may reach.
        final int back = 1 << 16;
        long done = 0;
        // free is where the window is written to; from is the first window byte not yet given to
        // the check.
        int free = 0, from = 0;
        while (src.left > 0) {
            int token = src.read();
            // The high nibble is the literal count; 15 adds extension bytes until one is below
            // 255, so 0xF0 followed by 255 and 10 gives 280 literals.
            long lit = token >>> 4;
            if (lit == 15) { int b; do { b = src.read(); lit += b; } while (b == 255); }
            // Checked before copying, so damaged input cannot write beyond size.
            if (done + lit > size)
                throw new Refused(label + ": the code decompresses to more"
                        + " than the " + hexOf(size) + " bytes of the header: the file is damaged");
            while (lit > 0) {
                // A full window goes to the check from from. Its last 64 KiB move to the front,
                // and from is set past them so those bytes are not given twice.
                if (free == win.length) {
                    check.take(win, from, free - from);
                    System.arraycopy(win, free - back, win, 0, back);
                    free = back;
                    from = back;
                }
                int n = (int) Math.min(lit, win.length - free);
                src.read(win, free, n);
                free += n;
                done += n;
                lit -= n;
            }
            // The last sequence ends with its literals.
            if (src.left == 0) break;
            // Two bytes, little-endian.
            int offset = src.read() | src.read() << 8;
            // The low nibble plus 4 is the match length, extended the same way as the literal
            // count.
            long match = 4 + (token & 15);
            if ((token & 15) == 15) { int b; do { b = src.read(); match += b; } while (b == 255); }
            // An offset of zero, or one reaching before the first output byte, is refused; at most
            // 65535 always stays within the 64 KiB kept when the window slides.
            if (offset == 0 || offset > Math.min(done, 65535))
                throw new Refused(label + ": the code does not decompress (a match before its start): the file is damaged");
            // Counted before copying, so an oversized match is refused before it is written.
            done += match;
            if (done > size)
                throw new Refused(label + ": the code decompresses to more"
                        + " than the " + hexOf(size) + " bytes of the header: the file is damaged");
            while (match > 0) {
                if (free == win.length) {
                    check.take(win, from, free - from);
                    System.arraycopy(win, free - back, win, 0, back);
                    free = back;
                    from = back;
                }
                int n = (int) Math.min(match, win.length - free);
                // Overlapping matches are copied byte by byte so that the pattern repeats;
                // arraycopy copies as if through a temporary array. For example, offset 1 with n 5
                // repeats the last byte five times.
                if (offset >= n) System.arraycopy(win, free - offset, win, free, n);
                else for (int i = 0; i < n; i++) win[free + i] = win[free - offset + i];
                free += n;
                match -= n;
            }
        }
        // Hands over whatever the last window holds.
        check.take(win, from, free - from);
    }

    /** A buffered reader over the stored code that never reads past its
     * [left] bytes. */
    private static final class In {
        final InputStream in;
        /**
         * Stored bytes not yet consumed; read() lowers it per byte taken, not per byte buffered.
         */
        long left;
        final String label;
        final byte[] buf = new byte[WINDOW];
        int at, end;

        In(InputStream in, long left, String label) {
            this.in = in;
            this.left = left;
            this.label = label;
        }

        private void more() throws IOException {
            // Running out of stored bytes while a sequence still needs more means the data is
            // damaged.
            if (left <= 0)
                throw new Refused(label + ": the code does not decompress (its"
                        + " stored bytes end inside a sequence): the file is damaged");
            at = 0;
            // Never asks for more than is left, so the stream stays at the end of the code.
            end = in.read(buf, 0, (int) Math.min(buf.length, left));
            // A read returning zero is treated as the end of the stream, the same as -1.
            if (end <= 0)
                throw new Refused(label + " ends inside its code: the file is cut short or damaged");
        }

        int read() throws IOException {
            if (at == end) more();
            left--;
            return buf[at++] & 255;
        }

        void read(byte[] out, int pos, int n) throws IOException {
            while (n > 0) {
                if (at == end) more();
                int m = Math.min(n, end - at);
                System.arraycopy(buf, at, out, pos, m);
                at += m;
                pos += m;
                n -= m;
                left -= m;
            }
        }
    }

    /** Four little-endian bytes at [at], unsigned. */
    private static long u32(byte[] b, int at) {
        // Returned as a long so values of 2^31 and above stay positive.
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16
                | (b[at + 3] & 0xffL) << 24;
    }

    /** Reads up to [n] bytes, stopping only at the end of the stream; returns
     * how many were read. */
    private static int readFully(InputStream in, byte[] b, int off, int n) throws IOException {
        int r = 0;
        while (r < n) {
            // A short count is returned only at the end of the stream; callers compare it with n.
            int m = in.read(b, off + r, n - r);
            if (m < 0) break;
            r += m;
        }
        return r;
    }

    /** Skips [n] bytes, reading them where the stream will not skip. */
    private static void skipFully(InputStream in, long n, String label) throws IOException {
        byte[] buf = null;
        while (n > 0) {
            // skip may return 0 without the stream having ended, so the bytes are then read
            // instead; a read of -1 throws EOFException, which is not a Refused.
            long m = in.skip(n);
            if (m <= 0) {
                if (buf == null) buf = new byte[16384];
                m = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (m < 0)
                    throw new EOFException(label
                            + " ends before its code: the file is cut short or damaged");
            }
            n -= m;
        }
    }
}
