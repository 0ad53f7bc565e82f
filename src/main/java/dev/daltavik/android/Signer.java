/*
 * Turns signing-certificate fingerprints into provenance labels and composes the build line shown
 * to users. sha256 produces fingerprints in the lowercase hex form that official, shortId and mark
 * work on; buildId makes the base line, and tag and buildTag append badges to it. Everything is
 * static and keeps no state.
 */
package dev.daltavik.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Distribution-provenance labels derived from signing-certificate
 * fingerprints. These helpers are static and side-effect-free.
 */
final class Signer {
    private Signer() {}

    /** Lowercase hex SHA-256 of a certificate's DER encoding. */
    static String sha256(byte[] der) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(der);
            StringBuilder s = new StringBuilder(64);
            // Each byte becomes two hex digits, high nibble first; masking with 0xF drops sign
            // extension, so byte -1 gives "ff", and 32 digest bytes give 64 characters.
            for (byte b : h)
                s.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);  // SHA-256 is guaranteed
        }
    }

    /** SHA-256 fingerprint (lowercase hex) of the official release signing certificate. */
    static final String OFFICIAL =
            "ad232b1c519e8f14d1f6dbeaa2569847002714306bc93f18924dd3a7e8abe23e";

    /** True when there is exactly one signer and it matches the official fingerprint. */
    static boolean official(String[] signers) {
        // A null array, no signer, or more than one signer is never official; equalsIgnoreCase
        // lets an upper-case fingerprint match too.
        return signers != null && signers.length == 1
                && OFFICIAL.equalsIgnoreCase(signers[0]);
    }

    /**
     * The trust label: null unless the signatures verified, then "official"
     * or "unofficial build" according to {@link #official}.
     */
    static String mark(boolean verified, String[] signers) {
        if (!verified) return null;
        // Verified signatures always get one of the two labels; only unverified ones get null.
        return official(signers) ? "official" : "unofficial build";
    }

    /**
     * Compact signing-key identity — the first 16 hex chars of the first
     * fingerprint, plus "+N" when there are several signers; "unknown" when
     * there is none usable.
     */
    static String shortId(String[] signers) {
        // Fewer than 16 characters in the first fingerprint counts as unusable; e.g. first
        // "ABCDEF0123456789XX" and one more signer give "abcdef0123456789+1".
        if (signers == null || signers.length == 0 || signers[0] == null || signers[0].length() < 16)
            return "unknown";
        return signers[0].substring(0, 16).toLowerCase(Locale.ROOT)
                + (signers.length > 1 ? "+" + (signers.length - 1) : "");
    }

    /**
     * The build line: the commit sha shortened to seven characters (unless
     * it is "unknown") with the stamp suffix appended. The pretty line puts
     * the version in front of it ({@link BuildKind#base} unless a preview);
     * the technical line puts the os tag, without an "android-" prefix, and "@".
     */
    static String buildId(boolean pretty, String versionName, String gitSha,
                          String stampSuffix, String osTag) {
        // "1234567890" shortens to "1234567"; "unknown" and shas of seven or fewer characters are
        // kept whole.
        String sha = (gitSha.length() > 7 && !gitSha.equals("unknown")) ? gitSha.substring(0, 7) : gitSha;
        String mark = sha + stampSuffix;
        if (pretty) {
            // Preview versions are shown in full, every other version through BuildKind.base.
            String shown = versionName.endsWith("-preview") ? versionName : BuildKind.base(versionName);
            return shown + " · " + mark;
        }
        // "android-14" becomes "14"; a tag without the prefix is used as it is.
        String os = osTag.startsWith("android-") ? osTag.substring("android-".length()) : osTag;
        return os + "@" + mark;
    }

    /** The trust badge appended to the build line, or the line as-is. */
    static String tag(String build, boolean verified, String[] signers) {
        String mark = mark(verified, signers);
        return mark == null ? build : build + " · " + mark;
    }

    /**
     * Appends a feature badge to the build line: separated by a space on the
     * pretty line and by a dot on the technical one.
     */
    static String buildTag(String build, boolean pretty, String stamp) {
        return build + (pretty ? " " : " · ") + stamp;
    }
}
