/*
 * The NSP formats' AES layer and byte-range views. A View is a size plus a positional reader, so
 * layers (slices, CTR decryption, sparse and patch maps) stack without copying. ctr() is
 * AES-128-CTR at any byte offset with the NCA counter (8 nonce bytes, then the block index
 * big-endian); xts() decrypts NCA headers with AES-128-XTS whose tweak is the sector number
 * big-endian; ecb() unwraps key-area keys and title keys. javax.crypto does the AES itself.
 */
package dev.daltavik.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class NspCrypto {
    private NspCrypto() {
    }

    /** Reads length bytes at position into buffer at offset. */
    interface Reader { void read(long position, byte[] buffer, int offset, int length) throws IOException; }

    /** A readable range of bytes; reads past its size throw. The native zstd library calls read too. */
    static final class View {
        final long size;
        private final Reader reader;

        View(long size, Reader reader) {
            this.size = size;
            this.reader = reader;
        }

        /** Fills buffer[offset, offset+length) from position. */
        void read(long position, byte[] buffer, int offset, int length) throws IOException {
            range(position, length, size, "Read");
            if (length > 0) reader.read(position, buffer, offset, length);
        }

        /** The bytes [offset, offset+length) of this view as a view of their own. */
        View slice(long offset, long length) throws IOException {
            range(offset, length, size, "Slice");
            return new View(length, (p, b, o, l) -> read(offset + p, b, o, l));
        }
    }

    /** Throws unless 0 <= offset, 0 <= length and offset+length <= limit, without overflow. */
    static void range(long offset, long length, long limit, String what) throws IOException {
        if (offset < 0 || length < 0 || offset > limit || length > limit - offset)
            throw new IOException(what + " out of range (" + offset + "+" + length + " of " + limit + ")");
    }

    /** Whether any of the length bytes at at is not zero. */
    static boolean nonzero(byte[] b, int at, int length) {
        for (int i = at; i < at + length; i++) if (b[i] != 0) return true;
        return false;
    }

    /** AES-128-CTR in place over buffer[at, at+length), which lies at offset in the counter's stream. */
    static void ctr(byte[] key, byte[] counter, long offset, byte[] buffer, int at, int length) throws IOException {
        if (length <= 0) return;
        byte[] iv = Arrays.copyOf(counter, 16);
        ByteBuffer.wrap(iv).putLong(8, offset >>> 4);
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            int skip = (int) (offset & 15);
            if (skip > 0) c.update(new byte[skip]);
            byte[] out = c.update(buffer, at, length);
            System.arraycopy(out, 0, buffer, at, length);
        } catch (GeneralSecurityException e) {
            throw new IOException("AES-CTR failed: " + e.getMessage(), e);
        }
    }

    /** A view reading v at p and decrypting it as CTR offset base+p; v itself without a key. */
    static View decrypted(View v, byte[] key, byte[] counter, long base) {
        if (key == null) return v;
        return new View(v.size, (p, b, o, l) -> {
            v.read(p, b, o, l);
            ctr(key, counter, base + p, b, o, l);
        });
    }

    /** AES-128-ECB over whole blocks: unwraps a key-area key or title key (or wraps, for encrypt). */
    static byte[] ecb(byte[] key, byte[] data, boolean encrypt) throws IOException {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("AES-ECB failed: " + e.getMessage(), e);
        }
    }

    /**
     * AES-128-XTS over 0x200-byte sectors in place, the first one numbered sector; the 32-byte key
     * is the data key then the tweak key, and the tweak is the sector number big-endian.
     */
    static void xts(byte[] key, long sector, byte[] data, int at, int length, boolean encrypt) throws IOException {
        byte[] k1 = Arrays.copyOfRange(key, 0, 16), k2 = Arrays.copyOfRange(key, 16, 32);
        for (int s = 0; s < length / 0x200; s++, sector++) {
            byte[] tweak = new byte[16];
            ByteBuffer.wrap(tweak).putLong(8, sector);
            tweak = ecb(k2, tweak, true);
            int base = at + s * 0x200;
            byte[] block = new byte[0x200];
            // Each 16-byte block uses the tweak multiplied by x^i in GF(2^128), little-endian.
            byte[] tweaks = new byte[0x200];
            for (int i = 0; i < 32; i++) {
                System.arraycopy(tweak, 0, tweaks, i * 16, 16);
                for (int j = 0; j < 16; j++) block[i * 16 + j] = (byte) (data[base + i * 16 + j] ^ tweak[j]);
                int carry = 0;
                for (int j = 0; j < 16; j++) {
                    int v = (tweak[j] & 255) << 1 | carry;
                    carry = v >> 8;
                    tweak[j] = (byte) v;
                }
                if (carry != 0) tweak[0] ^= (byte) 0x87;
            }
            block = ecb(k1, block, encrypt);
            for (int i = 0; i < 0x200; i++) data[base + i] = (byte) (block[i] ^ tweaks[i]);
        }
    }
}
