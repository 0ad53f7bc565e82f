/*
 * Reading whole or capped streams into memory. Neither method closes the stream, so both serve a
 * ZipInputStream entry by entry, where the end of the entry is the end of the stream.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Bounded and unbounded reads of a stream that the caller keeps open. */
final class Streams {
    private Streams() {}

    /** Everything up to the end of the stream. */
    static byte[] readAll(InputStream in) throws IOException {
        return readUpTo(in, Integer.MAX_VALUE);
    }

    /** At most max bytes; fewer when the stream ends first. */
    static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
