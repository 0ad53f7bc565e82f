/*
 * Keeps fixed-size Mii records as raw byte arrays and stores up to 100 of them in one file. Each
 * record holds a 16-byte random id, then a UTF-16LE nickname at 0x10, then one-byte appearance
 * fields from 0x26. Those fields are read with get and written through set, which clamps each
 * value to its field's range. create and duplicate build new records, and save always writes the
 * whole list that load reads back.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class MiiStore {
    /**
     * The header is the 8-byte magic followed by a little-endian 4-byte record count, so records
     * begin at byte 12.
     */
    static final int HEADER_SIZE = 0x0C;
    static final int SIZE = 0x58;
    static final int MAX = 100;
    static final int NAME_MAX = 10;
    private static final int FIRST_FIELD = 0x26;
    private static final byte[] MAGIC = {'D','M','M','I','I','1',0,0};
    // Upper bound of each appearance field, starting at FIRST_FIELD.
    private static final int[] MAX_VALUE = {3,11,1,127,127,1,3,11,9,11,11,131,99,1,59,99,7,6,7,12,18,23,99,8,6,11,12,18,17,8,18,35,99,8,6,18,99,5,5,8,16,19,99,7,20,1,8,16,30};

    private MiiStore() {}

    /**
     * Valid only for fields 0x26 through 0x56, the 49 entries of MAX_VALUE; any other offset
     * throws ArrayIndexOutOfBoundsException.
     */
    static int max(int field) {
        return MAX_VALUE[field - FIRST_FIELD];
    }

    static int min(int field) {
        return field == 0x41 ? 3 : 0;
    }

    static int get(byte[] data, int field) {
        return data[field] & 0xFF;
    }

    static void set(byte[] data, int field, int value) {
        // set(data, 0x41, 1) stores 3, and set(data, 0x26, 200) also stores 3 because MAX_VALUE[0]
        // is 3.
        data[field] = (byte) Math.max(min(field), Math.min(max(field), value));
    }

    static String name(byte[] data) {
        return nickname(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), 0x10);
    }

    static String nickname(ByteBuffer buffer, int offset) {
        StringBuilder value = new StringBuilder(NAME_MAX);
        for (int i = 0; i < NAME_MAX; i++) {
            char character = buffer.getChar(offset + i * 2);
            if (character == 0) break;
            value.append(character);
        }
        return value.toString();
    }

    static void rename(byte[] data, String value) {
        int count = Math.min(NAME_MAX, value.length());
        // Avoid cutting a surrogate pair in half.
        if (count > 0 && Character.isHighSurrogate(value.charAt(count - 1))) count--;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Writes 11 slots, bytes 0x10 to 0x25. Slot 10 is always zero, so a full 10-character name
        // still ends in a terminator, and zero padding clears any longer old name.
        for (int i = 0; i <= NAME_MAX; i++) {
            buffer.putChar(0x10 + i * 2, i < count ? value.charAt(i) : 0);
        }
    }

    static byte[] create(String name) {
        byte[] mii = new byte[SIZE];
        // Defaults for all 49 fields from 0x26; duplicate then fills in the id and name.
        byte[] template = {0,0,0,0x40,0x40,0,0,0,0,0,0,0x21,1,0,2,8,4,3,4,2,0xC,6,1,4,3,6,2,0xA,1,4,9,0x17,0x13,4,3,0xD,8,0,0,4,0xA,0,8,4,0xA,0,4,2,0x14};
        System.arraycopy(template, 0, mii, FIRST_FIELD, template.length);
        return duplicate(mii, name);
    }

    static byte[] duplicate(byte[] source, String name) {
        byte[] mii = source.clone();
        UUID id = UUID.randomUUID();
        // The buffer keeps its default big-endian order here, so the id fills bytes 0 through 15,
        // most significant byte first.
        ByteBuffer.wrap(mii).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        rename(mii, name);
        return mii;
    }

    static File database(File appFiles) {
        return new File(appFiles, "miis.bin");
    }

    static List<byte[]> load(File appFiles) throws IOException {
        File file = database(appFiles);
        List<byte[]> miis = new ArrayList<>();
        if (!file.exists()) return miis;
        // The length is checked before reading, so at most 12 + 88 * 100 = 8812 bytes are read.
        if (file.length() > HEADER_SIZE + (long) SIZE * MAX) throw new IOException("Mii database too large");
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.remaining() < HEADER_SIZE) throw new IOException("Incomplete Mii database header");
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        int count = buffer.getInt();
        // The body must hold exactly count whole records, so a count of 2 needs exactly 176 bytes;
        // extra or missing bytes reject the whole file.
        if (!Arrays.equals(magic, MAGIC) || count < 0 || count > MAX || buffer.remaining() != count * SIZE) {
            throw new IOException("Invalid Mii database");
        }
        while (buffer.hasRemaining()) {
            byte[] mii = new byte[SIZE];
            buffer.get(mii);
            miis.add(mii);
        }
        return miis;
    }

    static void save(File appFiles, List<byte[]> miis) throws IOException {
        if (miis.size() > MAX) throw new IOException("Too many Miis");
        // The buffer is sized for SIZE bytes per record, so each record must be exactly that long
        // to line up with load.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + miis.size() * SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(MAGIC).putInt(miis.size());
        for (byte[] mii : miis) buffer.put(mii);
        // The temporary file sits in the same folder so the move can be atomic; the finally step
        // removes it only if the move did not happen.
        Path temporary = Files.createTempFile(appFiles.toPath(), "miis-", ".tmp");
        try {
            Files.write(temporary, buffer.array());
            Files.move(temporary, database(appFiles).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    // Finds a Mii by its 16-byte id.
    static int index(List<byte[]> miis, byte[] value) {
        // Only the first 16 bytes are compared, so value needs at least 16 bytes; the first match
        // wins.
        for (int i = 0; i < miis.size(); i++) {
            byte[] candidate = miis.get(i);
            int index = 0;
            while (index < 16 && candidate[index] == value[index]) index++;
            if (index == 16) return i;
        }
        return -1;
    }
}
