/*
 * Reads the facts kept about a GPU driver. A readiness report (from the game host, or the GL
 * query for the system driver) is cut down by Recommend.keep to "key=value" lines; facts parses
 * those lines back into a map, and driverWord makes the short driver description the game page's
 * chip shows from them.
 */
package dev.daltavik.android;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stored driver facts, parsed. */
final class Readiness {

    private Readiness() {
    }

    /** The "key=value" lines of stored facts as a map; empty for "" or null, never null. */
    static Map<String, String> facts(String stored) {
        Map<String, String> out = new LinkedHashMap<>();
        if (stored == null) return out;
        for (String line : stored.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return out;
    }

    /** The driver's name and version from the facts, e.g. "Qualcomm 762.10"; null without a name. */
    static String driverWord(Map<String, String> facts) {
        String name = facts.get("driver");
        if (name == null || name.isEmpty()) return null;
        String version = facts.get("driver_version");
        return version == null || version.isEmpty() ? name : name + " " + version;
    }
}
