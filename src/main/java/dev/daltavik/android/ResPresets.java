/*
 * Turns the profile's preset string into resolution presets, each pairing a window row with a 3D
 * mode and height, and maps saved choices back onto them. parse reads the entries, and of looks
 * one up by id. mapStored, current, window, scene and label build on of: they move an old id to a
 * new one, find the preset that matches a saved window and 3D choice, and read a preset's parts or
 * text. windows and scenes build the two lists for the advanced options, and Scene and
 * customDetail describe a choice made there. Nothing is cached; every call works on the list it is
 * given.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Aufloesungspresets: Fenster und 3D-Aufloesung als gemeinsame Stufen, aus den
 * Zeilen des Spielprofils.
 */
final class ResPresets {

  private ResPresets() {
  }

  /** Groesste Abweichung der 3D-Skala, bei der ein Preset noch als passend gilt. */
  static final double MATCH = 0.10;
  /** Hinweistext zu den Presets. */
  static final String NOTE = "Window and 3D picture together; lower is faster and softer."
          + " In a running game the window changes at once, the 3D picture the next time the game starts.";

  /** Auswahl der erweiterten Optionen statt eines Presets. */
  static final String ADVANCED = "advanced";

  /** Ein Preset: Fenster und 3D-Aufloesung, aus einer Zeile des Profils. */
  static final class Preset {
    /**
     * As parse builds them, id is letters, digits, '_' or '-', and window is the raw row text.
     * mode is default, floor or fixed. height is the 3D height and outW and outH the output size;
     * outside default mode all three are positive and height is at most outH.
     */
    final String id;
    final String label;
    final String window;
    final String mode;
    final int height;
    final int outW;
    final int outH;
    /** Die 3D-Maße sind gemessen statt geschaetzt. */
    final boolean measured;

    Preset(String id, String label, String window, String mode, int height, int outW, int outH, boolean measured) {
      this.id = id;
      this.label = label;
      this.window = window;
      this.mode = mode;
      this.height = height;
      this.outW = outW;
      this.outH = outH;
      this.measured = measured;
    }

    /** Hier wird die 3D-Auflösung vorgegeben statt die des Spiels zu erben. */
    boolean overlay() {
      // Any mode but default, so floor and fixed both count.
      return !mode.equals("default");
    }

    /** Verhaeltnis von 3D-Hoehe zur Ausgabehoehe; 0 ist "das Spiel entscheidet". */
    double scale() {
      // Example: height 540 with outH 1080 gives 0.5. Default mode or outH 0 gives 0, which
      // callers treat as no scale.
      return overlay() && outH > 0 ? (double) height / outH : 0;
    }

    /** 3D-Größe als Text, mit "about ", wenn sie nicht gemessen ist. */
    String sceneSize() {
      // The width is the output width times scale and the height is the 3D height itself. Example:
      // outW 1920, scale 0.5 and height 540, not measured, gives "about 960x540".
      return (measured ? "" : "about ") + Math.round(outW * scale()) + "x" + height;
    }

    /** Beschreibung von Fenster und 3D-Aufloesung. */
    String detail() {
      // The window "original" reads as the game's own. A floor preset reads "dynamic, at least"
      // plus the size, and a fixed preset only the size.
      return "window " + (window.equals("original") ? "the game's own" : window)
              + " · 3D " + (!overlay() ? "the game's own dynamic resolution"
              : mode.equals("floor") ? "dynamic, at least " + sceneSize() : sceneSize());
    }

    @Override
    public String toString() {
      // Writes the eight fields in the order parse reads them, so a parsed preset prints back as a
      // matching entry. A blank label comes back as the id.
      return id + "|" + label + "|" + window + "|" + mode + "|"
              + height + "|" + outW + "|" + outH + "|" + (measured ? "measured" : "open");
    }
  }

  /**
   * Parst {@code id|Name|Fenster|Modus|Höhe|Ausgabebreite|Ausgabehöhe|measured oder open}, die Einträge mit ";".
   */
  static List<Preset> parse(String value) {
    // null or blank input gives an empty immutable list.
    if (value == null || value.trim().isEmpty()) {
      return Collections.emptyList();
    }
    List<Preset> out = new ArrayList<>();
    for (String part : value.split(";")) {
      // Limit -1 keeps trailing empty fields, so an entry ending in '|' still counts its last
      // fields; fields beyond the eighth are ignored.
      String[] f = part.trim().split("\\|", -1);
      // Bad entries are skipped silently: fewer than eight fields, an id outside [A-Za-z0-9_-], or
      // an empty window.
      if (f.length < 8 || !f[0].trim().matches("[A-Za-z0-9_-]+") || f[2].trim().isEmpty()) {
        continue;
      }
      String mode = f[3].trim();
      if (!(mode.equals("default") || mode.equals("floor") || mode.equals("fixed"))) {
        continue;
      }
      int height;
      int outW;
      int outH;
      try {
        height = Integer.parseInt(f[4].trim());
        outW = Integer.parseInt(f[5].trim());
        outH = Integer.parseInt(f[6].trim());
      } catch (NumberFormatException e) {
        continue;
      }
      // Ausser bei "default" muessen die Maße positiv sein und die Hoehe in die Ausgabe passen.
      if (!mode.equals("default") && (height <= 0 || outW <= 0 || outH <= 0 || height > outH)) {
        continue;
      }
      String id = f[0].trim();
      // A blank label falls back to the id. Anything but "measured" in the last field, "open"
      // included, counts as not measured. Duplicate ids are all kept, but of only ever returns the
      // first.
      out.add(new Preset(id, f[1].trim().isEmpty() ? id : f[1].trim(),
              f[2].trim(), mode, height, outW, outH, f[7].trim().equals("measured")));
    }
    return Collections.unmodifiableList(out);
  }

  /** Presets aus dem Profil; leer ohne Profil. */
  static List<Preset> presets(Profile profile) {
    return profile == null ? Collections.emptyList() : parse(profile.presets);
  }

  static Preset of(List<Preset> presets, String id) {
    // A null list or null id gives null; otherwise it returns the first preset with that id.
    if (presets == null || id == null) {
      return null;
    }
    for (Preset p : presets) {
      if (p.id.equals(id)) {
        return p;
      }
    }
    return null;
  }

  /** Listeneintrag eines Presets, mit Vermerk, wenn es empfohlen oder das des Spiels ist. */
  static String itemText(Preset p, boolean gamesOwn, boolean recommended) {
    // "recommended" wins when both flags are set.
    return p.label + (recommended ? " (recommended)" : gamesOwn ? " (the game's own)" : "") + "\n" + p.detail();
  }

  /**
   * Bildet eine gespeicherte Preset-ID, die es nicht mehr gibt, ueber die Zuordnungen
   * {@code alt=neu} (getrennt mit ";") auf ein vorhandenes Preset ab; sonst bleibt sie.
   */
  static String mapStored(List<Preset> presets, String map, String stored) {
    // An id that is empty, ADVANCED or still present comes back unchanged, and so does any id when
    // there is no map.
    if (stored == null || stored.isEmpty() || ADVANCED.equals(stored) || of(presets, stored) != null || map == null) {
      return stored;
    }
    for (String pair : map.split(";")) {
      int eq = pair.indexOf('=');
      // Pairs without '=' or with nothing before it are skipped. A pair whose target is missing is
      // passed over, and later pairs for the same id are still tried. Example: with map
      // "old=mid;old=new" and only new present, old maps to new.
      if (eq > 0 && pair.substring(0, eq).trim().equals(stored)) {
        String target = pair.substring(eq + 1).trim();
        if (of(presets, target) != null) return target;
      }
    }
    return stored;
  }

  /**
   * Preset zur gespeicherten Auswahl: die Auswahl selbst, wenn es sie gibt; sonst das
   * Preset, das zu Fenster und 3D-Stufe passt; sonst {@link #ADVANCED}. "" ohne Presets.
   */
  static String current(List<Preset> presets, Profile profile, List<SceneRes.Preset> choices,
                        String selected, boolean choiceMade, String window, String sceneChoice) {
    // Order matters: no presets gives "", ADVANCED and existing ids return as they are, and before
    // any choice is made the first preset is the default.
    if (presets == null || presets.isEmpty()) return "";
    if (ADVANCED.equals(selected)) return ADVANCED;
    if (of(presets, selected) != null) return selected;
    if (!choiceMade) return presets.get(0).id;
    // The saved window and each preset's window both go through profile.windowRow, so they are
    // compared in the same form.
    if (profile != null) window = profile.windowRow(window);
    SceneRes.Preset scene = sceneChoice == null || sceneChoice.isEmpty() ? null : SceneRes.of(choices, sceneChoice);
    // Gewaehlt, aber unbekannt: nicht auf ein Preset ausweichen, sondern die erweiterten Optionen zeigen.
    if (scene == null && sceneChoice != null && !sceneChoice.isEmpty()) return ADVANCED;
    Preset best = null;
    double gap = Double.MAX_VALUE;
    for (Preset p : presets) {
      String row = p.window;
      if (profile != null) row = profile.windowRow(row);
      if (window == null || !window.equals(row)) continue;
      // Without a 3D choice, the first preset for this window that leaves 3D to the game wins at
      // once.
      if (scene == null) {
        // Ohne 3D-Auswahl passt nur ein Preset, das die 3D-Aufloesung dem Spiel laesst.
        if (!p.overlay()) return p.id;
        continue;
      }
      // With a 3D choice, only overlay presets of the same mode and a scale within 0.1 count, and
      // the closest wins. The strict comparison keeps the earlier preset on a tie. Example: fixed
      // 0.5 against presets at 0.5 and 0.55 picks 0.5; against only 0.65 it gives ADVANCED.
      if (!p.overlay() || !p.mode.equals(scene.mode) || Double.isNaN(scene.scale)) continue;
      double d = Math.abs(p.scale() - scene.scale);
      // Grenze mit kleiner Toleranz fuer Rundungsfehler.
      if (d <= 0.100000001 && d < gap) { best = p; gap = d; }
    }
    return best != null ? best.id : ADVANCED;
  }

  /** Fenstereintrag eines Presets, sonst der uebergebene Wert. */
  static String window(List<Preset> presets, String id, String fallback) {
    Preset p = of(presets, id);
    return p != null ? p.window : fallback;
  }

  /** 3D-Auswahl, die ein Preset mitbringt; bei {@link #ADVANCED} die eigene Wahl. */
  static String scene(List<Preset> presets, String id, String custom) {
    Preset p = of(presets, id);
    // A preset that sets the 3D resolution returns its own id as the 3D choice, and a default-mode
    // preset returns "". An unknown id gives custom only when it is ADVANCED and custom is not
    // null; otherwise it gives "".
    return p != null ? (p.overlay() ? p.id : "") : ADVANCED.equals(id) && custom != null ? custom : "";
  }

  /** Die Fenster des Katalogs, jedes einmal, aufsteigend nach Ausgabehoehe; Eintraege ohne Ausgabehoehe zaehlen nicht. */
  static List<Preset> windows(List<Preset> presets) {
    List<Preset> out = new ArrayList<>();
    for (Preset p : presets) {
      // Keeps the first preset for each window text, so its outH is the one used for sorting.
      // Presets with outH 0, which default mode allows, are left out. The sort is stable, so equal
      // heights keep catalog order.
      if (p.outH > 0 && out.stream().noneMatch(o -> o.window.equals(p.window))) out.add(p);
    }
    out.sort(Comparator.comparingInt(o -> o.outH));
    return out;
  }

  /** One scene choice of the advanced options. */
  static final class Scene {
    /** "" is the game's own value. */
    final String name;
    final String mode;
    final double scale;

    Scene(String name, String mode, double scale) {
      this.name = name;
      this.mode = mode;
      this.scale = scale;
    }

    /** What this scene does at a given window size. */
    String text(Preset base) {
      // The size is the base's output size times scale, with both sides rounded. Example: fixed
      // 0.5 on a measured 1920x1080 base reads "960x540"; floor adds "at least " and an unmeasured
      // base adds "about ".
      return name.isEmpty() ? "the game's own dynamic resolution"
              : (mode.equals("floor") ? "at least " : "") + (base.measured ? "" : "about ") + Math.round(base.outW * scale)
              + "x" + Math.round(base.outH * scale);
    }
  }

  /**
   * 3D-Auswahl fuer die erweiterten Optionen: Katalog- und Metadaten-Stufen mit echter Skala,
   * nach Skala sortiert und ohne Doppel, zuletzt der Wert des Spiels.
   */
  static List<Scene> scenes(List<Preset> catalog, List<SceneRes.Preset> metadata, Predicate<String> offered) {
    List<Scene> out = new ArrayList<>();
    for (Preset p : catalog) {
      // Catalog presets enter under their id and metadata presets under their name, each only with
      // a positive scale and if offered accepts it.
      if (p.overlay() && p.scale() > 0 && offered.test(p.id)) out.add(new Scene(p.id, p.mode, p.scale()));
    }
    for (SceneRes.Preset p : metadata) {
      if (p.mode.equals("fixed") || p.mode.equals("floor")) {
        if (p.scale > 0 && offered.test(p.name)) out.add(new Scene(p.name, p.mode, p.scale));
      }
    }
    // Kleinste Skala zuerst; bei gleicher Skala kommt "floor" nach "fixed".
    out.sort(Comparator.<Scene>comparingDouble((e) -> e.scale).thenComparing((e) -> e.mode.equals("floor")));
    // Gleicher Modus mit fast gleicher Skala nur einmal.
    List<Scene> seen = new ArrayList<>();
    for (Scene e : out) {
      // Each entry is compared with every entry kept so far. Because the list is sorted and the
      // sort is stable, the one kept is the smallest scale; on an exact tie the catalog entry is
      // kept over the metadata one.
      if (seen.stream().noneMatch(o -> o.mode.equals(e.mode) && Math.abs(o.scale - e.scale) < 0.005)) seen.add(e);
    }
    // The game's own choice is always last, with name "" and scale 0.
    seen.add(new Scene("", "default", 0));
    return seen;
  }

  /** Fenster und 3D-Stufe der eigenen Wahl in einer Zeile. */
  static String customDetail(Preset window, Scene scene) {
    // Shows the raw window text, so "original" is not rewritten here as it is in detail.
    return "window " + window.window + " · 3D " + scene.text(window);
  }

  /** Anzeigename eines Presets mit Beschreibung, sonst "Advanced". */
  static String label(List<Preset> presets, String id) {
    Preset p = of(presets, id);
    // An unknown or null id gives the fixed text "Advanced".
    return p != null ? p.label + " · " + p.detail() : "Advanced";
  }

}
