/*
 * Extracts display metadata from a game's control.nacp: a localized title and publisher, a version
 * string and an optional icon_*.dat image. read maps a BCP-47 tag to a slot, titles yields the
 * language table (inflating a length-prefixed raw deflate block when present), entry picks a
 * populated slot and text validates each NUL-terminated field. Each slot is 768 bytes: 512 for the
 * title, then 256 for the publisher.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Minimal control.nacp parsing for Android metadata (title, publisher, version, and icon). */
final class Nacp {
    /** Language types 0–15 in the order used by control.nacp. */
    static final String[][] LANGUAGES = {
            {"en-US", "AmericanEnglish"}, {"en-GB", "BritishEnglish"}, {"ja", "Japanese"},
            {"fr", "French"}, {"de", "German"}, {"es-419", "LatinAmericanSpanish"},
            {"es", "Spanish"}, {"it", "Italian"}, {"nl", "Dutch"}, {"fr-CA", "CanadianFrench"},
            {"pt", "Portuguese"}, {"ru", "Russian"}, {"ko", "Korean"},
            {"zh-Hant", "TraditionalChinese"}, {"zh-Hans", "SimplifiedChinese"}, {"pt-BR", "BrazilianPortuguese"},
    };

    private Nacp() {
    }

    /** Maps a BCP-47 language tag to the control.nacp language type. English defaults to US and
     * Chinese defaults to Simplified. */
    static int language(String tag) {
        // Exact tag first, then the Chinese rule, then the base language: "de-AT" gives 4, "zh-TW"
        // gives 13, and "en-AU" finds no base match and ends at 0.
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i][0].equalsIgnoreCase(tag)) return i;
        String base = tag.split("-", 2)[0];
        if (base.equals("zh")) return tag.contains("Hant") || tag.endsWith("TW") || tag.endsWith("HK") ? 13 : 14;
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i][0].equalsIgnoreCase(base)) return i;
        return 0;
    }

    /** 12,288-byte language table. Input with a little-endian length at offset 0 followed by a raw
     * deflate stream is inflated; input without a valid prefix is returned unchanged (truncated to
     * the table size). */
    static byte[] titles(byte[] nacp) {
        // The first two bytes little-endian: 0x34, 0x12 gives 0x1234 = 4660, which must fit behind
        // the prefix.
        int length = nacp.length < 2 ? 0 : (nacp[0] & 0xff) | ((nacp[1] & 0xff) << 8);
        if (length > 0 && length + 2 <= nacp.length) {
            // true selects raw deflate without a zlib header.
            Inflater inflater = new Inflater(true);
            try {
                inflater.setInput(nacp, 2, length);
                // One spare byte beyond 0x6000 exposes overlong output; only a stream finishing at
                // exactly 0x6000 bytes is accepted.
                byte[] result = new byte[0x6001];
                int used = 0;
                while (used < result.length) {
                    int n = inflater.inflate(result, used, result.length - used);
                    // inflate returns 0 when it needs input or is done, ending the loop.
                    if (n <= 0) break;
                    used += n;
                }
                if (inflater.finished() && used == 0x6000) return Arrays.copyOf(result, used);
            } catch (DataFormatException ignored) {
                // Raw bytes may genuinely begin with a little-endian integer.
            } finally {
                // Releases the inflater's native memory on every path.
                inflater.end();
            }
        }
        // Fallback keeps at most 16 slots of 768 bytes.
        return Arrays.copyOf(nacp, Math.min(nacp.length, 16 * 768));
    }

    /** Reads the NUL-terminated text; returns null for empty or malformed field data. */
    private static String text(byte[] table, int at, int max) {
        int end = at;
        while (end < at + max && end < table.length && table[end] != 0) end++;
        // The scan stops at a NUL, at max bytes or at the array end; an immediate NUL yields null.
        if (end == at) return null;
        String decoded = new String(table, at, end - at, StandardCharsets.UTF_8).trim();
        for (int i = 0; i < decoded.length(); i++)
            if (Character.isISOControl(decoded.charAt(i)) || decoded.charAt(i) == '\uFFFD') return null;
        return decoded.isEmpty() ? null : decoded;
    }

    /** Prefers the selected language, then the first populated language. */
    private static int entry(byte[] table, int wanted) {
        // Only the title part decides whether a slot is populated; -1 leaves title and publisher
        // null in decode.
        if ((wanted + 1) * 768 <= table.length && text(table, wanted * 768, 512) != null) return wanted;
        for (int i = 0; (i + 1) * 768 <= table.length; i++) {
            if (text(table, i * 768, 512) != null) return i;
        }
        return -1;
    }

    /** Loads the localized title/publisher plus an icon override. */
    static Control read(File gameDir, String tag) {
        File nacp = new File(gameDir, "control.nacp");
        // Null when control.nacp is missing or any read fails, icon included.
        if (!nacp.isFile()) return null;
        try {
            int wanted = language(tag);
            return decode(Files.readAllBytes(nacp.toPath()), wanted, icon(gameDir, wanted));
        } catch (IOException ignored) {
            return null;
        }
    }

    static Control decode(byte[] source, int wanted, byte[] icon) {
        byte[] table = titles(source);
        int at = entry(table, wanted);
        String title = at < 0 ? null : text(table, at * 768, 512);
        String publisher = at < 0 ? null : text(table, at * 768 + 512, 256);
        // The version comes from the source bytes, not the table, and only when they reach 0x3070.
        String version = source.length >= 0x3070 ? text(source, 0x3060, 16) : null;
        return new Control(title, publisher, version, icon);
    }

    /** An icon override, preferring the selected NACP language and then the US English
     * default; it is absent when the installed content provides no `icon_*.dat` icon. */
    static byte[] icon(File gameDir, int preferred) throws IOException {
        // Preferred language's file, then the AmericanEnglish one; failing both, the
        // alphabetically first icon_*.dat, and null when none exists or the folder cannot be
        // listed.
        for (String suffix : new String[]{LANGUAGES[preferred][1], LANGUAGES[0][1]}) {
            File icon = new File(gameDir, "icon_" + suffix + ".dat");
            if (icon.isFile()) return Files.readAllBytes(icon.toPath());
        }
        File[] others = gameDir.listFiles((directory, name) ->
                name.startsWith("icon_") && name.endsWith(".dat"));
        if (others == null || others.length == 0) return null;
        Arrays.sort(others);
        return Files.readAllBytes(others[0].toPath());
    }

    static String phoneLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Plain holder; any field is null when the data lacked it.
     */
    static final class Control {
        final String title, publisher, version;
        final byte[] icon;

        Control(String title, String publisher, String version, byte[] icon) {
            this.title = title;
            this.publisher = publisher;
            this.version = version;
            this.icon = icon;
        }
    }
}
