/*
 * The 3D scene presets a game profile lists beside its resolution presets: each names a render
 * scale for the game's 3D picture. A preset is either given to the game as a launch argument, or
 * needs an overlay resource that Prepare puts in the pack (the pack.tsv scene_res rows, read into
 * Pack.scenes). presets parses the profile's list, of and label look one up by name, and overlay
 * finds the pack's resource for a preset.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 3D scene presets of a game profile. */
final class SceneRes {

    private SceneRes() {
    }

    /** One 3D scene preset. */
    static final class Preset {
        /** The name stored in a game's scene_res setting. */
        final String name;
        final String label;
        /** "fixed", "floor" or "default". */
        final String mode;
        /** 3D height over output height; NaN when the profile gives none. */
        final double scale;
        private final boolean arg;

        Preset(String name, String label, String mode, double scale, boolean arg) {
            this.name = name;
            this.label = label;
            this.mode = mode;
            this.scale = scale;
            this.arg = arg;
        }

        /** True when the game takes the preset as a launch argument, false when it needs the
         *  pack's overlay. */
        boolean arg() {
            return arg;
        }
    }

    /** The profile's presets, from its "scenes" row; empty without a profile. */
    static List<Preset> presets(Profile profile) {
        return profile == null ? Collections.emptyList() : parse(profile.s("scenes"));
    }

    /**
     * Presets parsed from {@code name|label|mode|scale|arg or overlay} entries joined with ";";
     * entries with a bad name or mode are skipped, and a scale that is no number reads as NaN.
     */
    static List<Preset> parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Preset> out = new ArrayList<>();
        for (String part : value.split(";")) {
            String[] f = part.trim().split("\\|", -1);
            if (f.length < 5 || !f[0].trim().matches("[A-Za-z0-9_.-]+")
                    || !f[2].trim().matches("fixed|floor|default")) {
                continue;
            }
            double scale;
            try {
                scale = f[3].trim().isEmpty() ? Double.NaN : Double.parseDouble(f[3].trim());
            } catch (NumberFormatException e) {
                scale = Double.NaN;
            }
            String name = f[0].trim();
            out.add(new Preset(name, f[1].trim().isEmpty() ? name : f[1].trim(), f[2].trim(), scale,
                    f[4].trim().equals("arg")));
        }
        return Collections.unmodifiableList(out);
    }

    /** The preset of that name; null for null, "" or an unknown name. */
    static Preset of(List<Preset> presets, String name) {
        if (presets == null || name == null || name.isEmpty()) return null;
        for (Preset p : presets) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    /** The preset's label, or the game's own dynamic resolution for "" or an unknown name. */
    static String label(List<Preset> presets, String name) {
        Preset p = of(presets, name);
        return p != null ? p.label : Tx.s(R.string.game_game_default_its_own_dynamic);
    }

    /** The pack's overlay resource for a scene, when the pack declares it and the file is there;
     *  null otherwise, and without a pack. */
    static File overlay(Map<String, String> packScenes, File pack, String id) {
        if (pack == null || packScenes == null || id == null) return null;
        String resource = packScenes.get(id);
        if (resource == null) return null;
        File file = new File(pack, resource);
        return file.exists() ? file : null;
    }

    /** The same for a profile preset by name; a launch argument preset needs no overlay and
     *  gives its own preset. */
    static Object overlay(List<Preset> presets, Map<String, String> packScenes, File pack, String name) {
        Preset p = of(presets, name);
        if (p == null) return null;
        return p.arg() ? p : overlay(packScenes, pack, name);
    }
}
