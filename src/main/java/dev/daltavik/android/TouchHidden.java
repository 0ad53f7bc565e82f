/*
 * The on-screen controls the user hid, per layout: a comma-separated list of control keys in
 * TouchControls' preferences. parse reads it against the keys that exist, encode writes it, and
 * toggle gives a new set with one key flipped.
 */
package dev.daltavik.android;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The stored set of hidden touch controls. */
final class TouchHidden {

    private TouchHidden() {}

    /** The stored keys that are among known, in known's order. */
    static Set<String> parse(String stored, List<String> known) {
        Set<String> keys = new LinkedHashSet<>();
        if (stored != null) for (String k : stored.split(",")) keys.add(k.trim());
        Set<String> out = new LinkedHashSet<>();
        for (String k : known) if (keys.contains(k)) out.add(k);
        return out;
    }

    /** The set as stored: keys joined by commas, "" for none. */
    static String encode(Set<String> hidden) {
        return String.join(",", hidden);
    }

    /** A new set with key added or removed; an equal set when key is not known. */
    static Set<String> toggle(Set<String> hidden, String key, List<String> known) {
        Set<String> out = new LinkedHashSet<>(hidden);
        if (!known.contains(key)) return out;
        if (!out.remove(key)) out.add(key);
        return parse(encode(out), known);
    }
}
