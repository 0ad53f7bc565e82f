/*
 * Turns a database file chosen by the user into a list of 88-byte records in MiiStore's layout.
 * read accepts either the raw file or a ZIP holding an entry named MiiDatabase.dat and hands the
 * bytes to parse. parse checks the exact size and header, then walks up to 100 records of 68
 * bytes, copying 16 identifying bytes, the nickname and the bit fields unpacked per FIELDS.
 */
package dev.daltavik.android;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class MiiImport {
    private static final int DATABASE_SIZE = 6808;
    private static final int STORE_SIZE = 68;
    /**
     * 256 << 20 is 268,435,456 bytes, the most ZIP data scanned before giving up.
     */
    private static final long ZIP_LIMIT = 256L << 20;
    /**
     * Row j is written to record offset 38 + j; a row with 0 bits masks to 0, so that field always
     * imports as 0.
     */
    private static final int[][] FIELDS;

    static {
        // {word, shift, bits} for each field, in editor order
        FIELDS = new int[][]{
                {0, 0, 0},
                {5, 8, 4},
                {1, 7, 1},
                {0, 8, 7},
                {0, 16, 7},
                {0, 0, 0},
                {0, 0, 0},
                {5, 12, 4},
                {5, 16, 4},
                {5, 20, 4},
                {5, 24, 4},
                {0, 0, 8},
                {0, 24, 7},
                {0, 23, 1},
                {2, 8, 6},
                {1, 0, 7},
                {4, 21, 3},
                {4, 13, 3},
                {4, 5, 3},
                {5, 28, 4},
                {2, 24, 5},
                {3, 0, 5},
                {1, 8, 7},
                {6, 0, 4},
                {3, 29, 3},
                {6, 4, 4},
                {6, 8, 4},
                {6, 12, 4},
                {3, 8, 5},
                {6, 16, 4},
                {3, 16, 5},
                {2, 16, 6},
                {1, 16, 7},
                {6, 20, 4},
                {3, 21, 3},
                {3, 24, 5},
                {1, 24, 7},
                {3, 13, 3},
                {3, 5, 3},
                {6, 24, 4},
                {4, 0, 5},
                {5, 0, 5},
                {2, 0, 7},
                {2, 29, 3},
                {4, 8, 5},
                {0, 15, 1},
                {6, 28, 4},
                {4, 16, 5},
                {4, 24, 5},
        };
    }

    private MiiImport() {
    }

    static List<byte[]> read(final InputStream input) throws IOException {
        final var stream = new BufferedInputStream(input);
        // Mark and reset let the four-byte peek at the ZIP local header signature PK 3 4 leave the
        // stream at its start for either path.
        stream.mark(4);
        final var first = stream.read();
        final var second = stream.read();
        final var third = stream.read();
        final var fourth = stream.read();
        stream.reset();
        if (first == 'P' && second == 'K' && third == 3 && fourth == 4) {
            var total = 0L;
            final var buffer = new byte[8192];
            try (var archive = new ZipInputStream(stream)) {
                ZipEntry entry;
                while ((entry = archive.getNextEntry()) != null) {
                    var path = entry.getName().replace('\\', '/');
                    var file = path.substring(path.lastIndexOf('/') + 1);
                    if (!entry.isDirectory() && file.equalsIgnoreCase("MiiDatabase.dat")) {
                        // Asking for one byte past DATABASE_SIZE means an oversized entry fails
                        // validHeader's exact-length test; the first valid entry wins and invalid
                        // ones only add to the scanned total.
                        var database = Streams.readUpTo(archive, DATABASE_SIZE + 1);
                        if (validHeader(database))
                            return parse(database);
                        total += database.length;
                    }
                    // skip the rest of the entry, bounded by the scan limit
                    int read;
                    while (total <= ZIP_LIMIT && (read = archive.read(buffer)) != -1)
                        total += read;
                    // The total spans all entries, so many small entries also reach the limit.
                    if (total > ZIP_LIMIT)
                        throw new IOException("ZIP scan limit exceeded");
                }
            }
            throw new IOException("ZIP has no Mii database");
        }
        // Non-ZIP input is parsed directly and throws unless it is exactly one valid database.
        return parse(Streams.readUpTo(stream, DATABASE_SIZE + 1));
    }

    private static boolean validHeader(final byte[] database) {
        // With 68-byte records, a count of 100 ends at byte 6800, before the bytes checked at 6804
        // and 6805.
        return database.length == DATABASE_SIZE && database[0] == 'N' && database[1] == 'F' && database[2] == 'D' && database[3] == 'B' && database[6804] == 1 && (database[6805] & 0xff) <= 100;
    }

    private static List<byte[]> parse(final byte[] database) throws IOException {
        if (!validHeader(database))
            throw new IOException("Invalid Mii database");
        var source = ByteBuffer.wrap(database).order(ByteOrder.LITTLE_ENDIAN);
        int count = database[6805] & 0xFF;
        var miis = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            // Record 99 starts at 99 * 68 = 6732 and ends at byte 6799.
            int srcOffset = i * STORE_SIZE;
            int outOffset = srcOffset + 4; // field words start 4 bytes into each record
            byte[] mii = new byte[MiiStore.SIZE];
            // The 16 bytes at record offset 52 begin the output record; records where all of them
            // are zero are skipped.
            System.arraycopy(database, srcOffset + 52, mii, 0, 16);

            var ready = false;
            for (byte b : mii) {
                ready |= b != 0;
            }

            var name = MiiStore.nickname(source, srcOffset + 32);
            // Records with no nickname, or already collected as MiiStore.index sees it, are
            // skipped too.
            if (!ready || name.isEmpty() || MiiStore.index(miis, mii) >= 0)
                continue;
            MiiStore.rename(mii, name);
            for (int j = 0; j < FIELDS.length; j++) {
                var row = FIELDS[j];
                // Reads a little-endian word and masks out the field; row {5, 8, 4} takes bits 8
                // to 11 of the int at record offset 24.
                int value = (source.getInt(outOffset + row[0] * 4) >>> row[1]) & ((1 << row[2]) - 1);
                if (j == 27)
                    value += 3; // this field is stored with an offset of 3
                MiiStore.set(mii, 38 + j, value);
            }
            miis.add(mii);
        }
        return miis;
    }
}
