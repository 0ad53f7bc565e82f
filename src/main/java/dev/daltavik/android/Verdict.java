/*
 * Stamped verdicts: a yes/no answer kept in a preference slot together with a stamp of what it was
 * worked out from, so that a changed input makes the stored answer unknown again. stamp() is the
 * SHA-256 of its two parts in lower-case hex, also used as a folder name and a selection stamp.
 */
package dev.daltavik.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiConsumer;
import java.util.function.Function;

final class Verdict {
    private Verdict() {
    }

    /** The lower-case hex SHA-256 of a and b (a NUL between them, so "ab"+"c" and "a"+"bc" differ). */
    static String stamp(String a, String b) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(String.valueOf(a).getBytes(StandardCharsets.UTF_8));
            d.update((byte) 0);
            d.update(String.valueOf(b).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte x : d.digest()) out.append(String.format("%02x", x & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The verdict kept in slot when it was kept under the same stamp, else null. */
    static Boolean read(Function<String, String> get, String slot, String stamp) {
        String kept = get.apply(slot);
        if (kept == null || !kept.startsWith(stamp + " ")) return null;
        String answer = kept.substring(stamp.length() + 1);
        return answer.equals("yes") ? Boolean.TRUE : answer.equals("no") ? Boolean.FALSE : null;
    }

    /** Keeps the verdict (null as unknown) with its stamp in slot. */
    static void keep(BiConsumer<String, String> put, String slot, String stamp, Boolean verdict) {
        put.accept(slot, stamp + " " + (verdict == null ? "unknown" : verdict ? "yes" : "no"));
    }
}
