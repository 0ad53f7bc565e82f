/*
 * Restores an NCA from an NCZ by copying the 0x4000-byte header and reading a table of contiguous
 * 64-byte ranges. It then streams the decompressed body, either one zstd stream or NCZBLOCK blocks
 * that are stored raw or as zstd, into a Sink. The Sink re-encrypts type 3 and 4 ranges with CTR,
 * then hashes, writes and reports progress. The native decompressor feeds the same Sink, so every
 * output byte takes that one path.
 */
package dev.daltavik.android;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

final class Ncz {
  /**
   * HEADER is both the size of the copied header and the offset where the section table begins.
   */
  private static final int HEADER = 0x4000, CHUNK = 128 << 10;
  interface Sink { void write(byte[] buf, int len) throws IOException; }
  private static final class ZstdStream {
    static { System.loadLibrary("nximport_zstd"); }
    /**
     * Decompresses compressed bytes starting at offset and delivers output lengths in total to
     * sink.
     */
    static native void inflate(NspCrypto.View source, long offset, long compressed, long output, Sink sink) throws IOException;
  }
  private static boolean magic(byte[] a, String s) { for (int i = 0; i < s.length(); i++) if (a[i] != s.charAt(i)) return false; return true; }
  /** Rebuilds the original NCA from an NCZ, re-encrypting CTR ranges and hashing all output; returns the NCA size. */
  static long restore(NspCrypto.View source, RandomAccessFile out, MessageDigest hash, long remaining, BooleanSupplier stopped, LongConsumer progress) throws IOException {
    byte[] prefix = Nsp.rd(source, HEADER, 16, "NCZ header");
    long ranges = Nup.u64(prefix, 8);
    // Limiting ranges to 65536 keeps the range table at or below 4 MiB.
    Nsp.need(magic(prefix, "NCZSECTN") && ranges > 0 && ranges <= 65536, "Invalid NCZ section header");
    byte[] table = Nsp.rd(source, HEADER + 16, ranges * 64, "NCZ range table");
    long expected = 0;
    long out_size = 0;
    try { // Validate the ranges before reading the compressed stream.
      for (int i = 0; i < table.length; i += 64) {
        long offset = Nup.u64(table, i), size = Nup.u64(table, i + 8), type = Nup.u64(table, i + 16);
        NspCrypto.range(offset, size, Long.MAX_VALUE, "NCZ extent");
        // Ranges must be contiguous, so expected ends as the total NCA size.
        Nsp.need(size > 0 && (i == 0 || offset == expected), "Gap or overlap in NCZ ranges");
        Nsp.need(type == 1 || (type >= 3 && type <= 6), "Unsupported NCZ encryption type");
        expected = offset + size;
      }
      // out_size is the body length after the header; the finished file must fit in the remaining
      // temporary space.
      out_size = expected - HEADER;
      Nsp.need(out_size > 0 && expected <= remaining, "Invalid NCZ size or insufficient temporary space");

      byte[] ncaHeader = Nsp.rd(source, 0, HEADER, "NCA header");
      out.write(ncaHeader); hash.update(ncaHeader); // Copy once, then decompress below.
      Sink sink = new Sink() {
        // range is a byte offset into the table and only moves forward, because output arrives in
        // order.
        int range; long output_position = HEADER;
        @Override public void write(byte[] buffer, int size) throws IOException {
          Nsp.checkStopped(stopped);
          int done = 0;
          while (done < size) {
            Nsp.need(range < table.length, "NCZ expanded past the final range");
            long start = Nup.u64(table, range), end = start + Nup.u64(table, range + 8);
            if (output_position >= end) { range += 64; continue; }
            // Before a range's start, take runs up to that start and bytes pass unchanged; inside
            // a range it runs to the range's end. At 0x4000 with a range ending at 0x5000 and
            // 0x2000 bytes pending, 0x1000 is handled first.
            int take = (int) Math.min(size - done, (output_position < start ? start : end) - output_position);
            long type = Nup.u64(table, range + 16);
            // The key comes from +32 and the counter from +48, and the absolute output position is
            // the CTR offset.
            if (output_position >= start && (type == 3 || type == 4)) {
              byte[] key = Arrays.copyOfRange(table, range + 32, range + 48), counter = Arrays.copyOfRange(table, range + 48, range + 56);
              try { NspCrypto.ctr(key, counter, output_position, buffer, done, take); }
              finally { Arrays.fill(key, (byte) 0); }
            }
            output_position += take; done += take;
          }
          // The buffer is hashed and written only after its encrypted ranges are transformed in
          // place.
          hash.update(buffer, 0, size); out.write(buffer, 0, size); progress.accept(size);
        }
      };

      long position = HEADER + 16 + ranges * 64;
      if (magic(Nsp.rd(source, position, 8, "NCZ stream"), "NCZBLOCK")) {
        byte[] block = Nsp.rd(source, position, 24, "NCZ block header");
        int exponent = block[11] & 255;
        // The exponent range gives block sizes from 512 bytes to 4 GiB.
        Nsp.need(block[8] == 2 && block[9] == 1 && block[10] == 0 && exponent >= 9 && exponent <= 32, "Invalid NCZ block format");
        long block_size = 1L << exponent, block_count = Nup.u32(block, 12);
        // An out_size of 1,000,000 with exponent 17 (131072-byte blocks) needs (999999/131072)+1 =
        // 8 blocks.
        Nsp.need(Nup.u64(block, 16) == out_size && block_count == (out_size - 1) / block_size + 1, "Invalid NCZ block count");
        // Block sizes follow the range table and the 16-byte section header plus the 24-byte block
        // header.
        long sizes = HEADER + 0x28 + ranges * 64, size_bytes = block_count * 4;
        NspCrypto.range(sizes, size_bytes, source.size, "NCZ block sizes");
        byte[] sizeBuffer = new byte[HEADER], inputBuffer = new byte[CHUNK];
        position = sizes + size_bytes;
        for (long b = 0; b < block_count; b++) {
          // Block sizes are read in chunks rather than all at once.
          int in = (int) (b % (HEADER / 4)) * 4;
          // Every 4096 blocks, the next 16384 bytes of sizes, or fewer at the end, are loaded.
          if (in == 0) source.read(sizes + b * 4, sizeBuffer, 0, (int) Math.min(HEADER, (block_count - b) * 4));
          // Only the last block may be shorter than block_size.
          long size = Nup.u32(sizeBuffer, in), expected_size = Math.min(block_size, out_size - block_size * b);
          NspCrypto.range(position, size, source.size, "NCZ block");
          Nsp.need(size > 0 && size <= expected_size, "Invalid NCZ stored block size");
          if (size == expected_size) // A block whose stored size equals its output size is stored raw.
            for (long copied = 0; copied < size; copied += CHUNK) { int chunk = (int) Math.min(size - copied, CHUNK); source.read(position + copied, inputBuffer, 0, chunk); sink.write(inputBuffer, chunk); }
          else ZstdStream.inflate(source, position, size, expected_size, sink);
          position += size;
        }
        Nsp.need(position == source.size, "Trailing bytes after NCZ blocks");
      } else ZstdStream.inflate(source, position, source.size - position, out_size, sink);
      // The written file must end exactly at the last range's end.
      Nsp.need(out.length() == expected, "NCZ output size mismatch");
    }
    finally { Arrays.fill(table, (byte) 0); }
    return expected;
  }
}
