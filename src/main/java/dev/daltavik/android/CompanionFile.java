/*
 * Turns a companion archive into a validated on-disk tree and publishes it as a title's selected
 * version. read unpacks a zip into a temporary stage under the companions root. The constructor
 * checks package.json and dualscreen/manifest.json against each other, the archive filename and
 * RUNTIME, and hashes any native module. install moves the stage to
 * companions/<ID>/v-<version>/<token>, then atomically repoints companions/<ID>/current at it,
 * which is the pointer active reads back. installBundled runs the same read and install path for
 * archives shipped in the app's assets.
 */
package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complete staged companion tree: `package.json`, `dualscreen/manifest.json`
 * and the optional native module.  Companion ID, version and title_id are
 * validated before the caller moves the tree into `companions/`.
 */
final class CompanionFile {
  /** Highest min_runtime a companion may declare for this build. */
  static final int RUNTIME = 25;

  /**
   * stage is the unpacked directory this object validated; id is always 16 upper-case hex digits,
   * and version has passed validVersion.
   */
  final File stage; final String id, version, name; final boolean nativeModule;

  /**
   * Under the no-backup files directory, so installed companions are excluded from Android backup.
   */
  static File root(Context context) {
    return new File(context.getNoBackupFilesDir(), "companions");
  }

  /** Return only the explicitly selected immutable version. */
  static File active(Context context, String id) {
    return active(root(context), id);
  }

  /**
   * Reads the "version/token" text written by install; 69 bytes is its longest form, 32 version
   * characters, a slash and a 36-character UUID. A malformed pointer, a read failure or a tree
   * without dualscreen/manifest.json all give null, so callers treat the title as not installed.
   */
  static File active(File root, String id) {
    if (id == null || !id.matches("[0-9A-Fa-f]{16}")) return null;
    File dir = new File(root, id.toUpperCase(Locale.ROOT));
    File pointer = new File(dir, "current");
    if (!pointer.isFile() || pointer.length() > 69L) {
      return null;
    }
    try {
      String[] selected = new String(
          Files.readAllBytes(pointer.toPath()),
          StandardCharsets.UTF_8).split("/", -1);
      if (selected.length != 2 || !validVersion(selected[0])
          || !selected[1].matches("[0-9a-f-]{36}")) {
        return null;
      }
      File tree = new File(new File(dir, "v-" + selected[0]), selected[1]);
      return new File(tree, "dualscreen/manifest.json").isFile() ? tree : null;
    } catch (IOException representationFailure) {
      return null;
    }
  }

  /**
   * Allows 1 to 32 characters starting with a letter or digit and forbids "..", so "v-" plus the
   * version is one directory name with no slash.
   */
  private static boolean validVersion(String value) {
    return value.matches("[A-Za-z0-9][A-Za-z0-9.\\-]{0,31}")
        && !value.contains("..");
  }

  /**
   * Refuses missing files and anything over 16 MiB (1 << 24 bytes) before reading the whole file
   * into memory.
   */
  private static JSONObject json(File file) throws IOException, JSONException {
    if (!file.isFile() || file.length() > 1L << 24) throw new IOException();
    return new JSONObject(new String(Files.readAllBytes(file.toPath()),
        StandardCharsets.UTF_8));
  }

  /**
   * For display only: any read or parse failure, or a missing "name", gives fallback.
   */
  static String name(File tree, String fallback) {
    try { return json(new File(tree, "package.json")).optString("name", fallback); }
    catch (IOException | JSONException completeFailure) { return fallback; }
  }

  /**
   * A separate type lets callers tell an archive needing a newer runtime from a malformed one.
   */
  static final class NewerRuntime extends IOException {
    private static final long serialVersionUID = 1L;
  }

  private CompanionFile(File stage, String filename)
      throws IOException, JSONException {
    this.stage = stage;
    JSONObject pkg = json(new File(stage, "package.json")),
        man = json(new File(stage, "dualscreen/manifest.json"));
    // The manifest's title_id may carry a 0x prefix in either case, so "0x0123456789abcdef"
    // becomes "0123456789abcdef"; an empty value on either side does not constrain the ID.
    String packageId = pkg.optString("title_id"),
        manifestId = man.optString("title_id").replaceFirst("^(?i:0x)", "");
    if (!packageId.isEmpty() && !manifestId.isEmpty()
        && !packageId.equalsIgnoreCase(manifestId)) {
      throw new IOException();
    }
    id = (manifestId.isEmpty() ? packageId : manifestId)
        .toUpperCase(Locale.ROOT);
    if (!id.matches("[0-9A-F]{16}")) {
      throw new IOException();
    }
    // The ID is pure hex after the check above, so it adds no regex syntax to the pattern.
    Matcher fileName = Pattern.compile("(?i)^" + id
        + "-[a-z0-9]+-([0-9][a-z0-9.\\-]*)\\.dsmod\\.zip$")
        .matcher(filename);
    // The filename is used only when package.json has no "version" key:
    // "0123456789ABCDEF-pack-1.2.dsmod.zip" yields "1.2", and a non-matching or empty name yields
    // "", which validVersion rejects.
    version = pkg.optString("version",
        fileName.matches() ? fileName.group(1) : "");
    if (!validVersion(version)) {
      throw new IOException();
    }
    name = pkg.optString("name", id);
    // optInt gives 0 for an absent key, so the stricter of the two declarations decides and none
    // at all passes.
    if (Math.max(pkg.optInt("min_runtime"), man.optInt("min_runtime"))
        > RUNTIME) {
      throw new NewerRuntime();
    }
    // A missing libraries entry, path or sha256 throws JSONException, which read treats as failure
    // like any IOException.
    if ((nativeModule = man.has("module"))) {
      JSONObject lib = man.getJSONObject("module")
          .getJSONObject("libraries").getJSONObject("android-arm64-v8a");
      // The declared path must equal this ID-derived name; the file is read from under the stage's
      // dualscreen directory.
      String path = "modules/android-arm64-v8a/" + id + ".so";
      if (!path.equals(lib.getString("path"))) {
        throw new IOException();
      }
      MessageDigest sha;
      try {
        sha = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException impossible) {
        throw new AssertionError(impossible);
      }
      try (InputStream input =
          new FileInputStream(new File(stage, "dualscreen/" + path))) {
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) {
          sha.update(buffer, 0, count);
        }
      }
      // Builds lower-case hex; the comparison ignores case, so an upper-case sha256 also matches.
      StringBuilder hex = new StringBuilder();
      for (byte value : sha.digest()) {
        hex.append(String.format(Locale.ROOT, "%02x", value & 255));
      }
      if (!hex.toString().equalsIgnoreCase(lib.getString("sha256"))) {
        throw new IOException();
      }
    } else if (man.optBoolean("requires_module")) {
      throw new IOException();
    }
  }

  /**
   * The stage is created inside root, so install's ATOMIC_MOVE stays on one file system. On
   * success the caller owns the stage and must install or delete it; on any exception the finally
   * block deletes it.
   */
  static CompanionFile read(File root, InputStream source, String filename)
      throws IOException, JSONException {
    Files.createDirectories(root.toPath());
    File stage = Files.createTempDirectory(root.toPath(), ".import-").toFile();
    boolean committed = false;
    try (ZipInputStream zip = new ZipInputStream(source)) {
      byte[] buffer = new byte[65536];
      long bytes = 0;
      HashSet<String> seen = new HashSet<>();
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        String name = entry.getName();
        // Stripping the trailing slash makes "a/" and a later file "a" collide in the duplicate
        // check.
        if (entry.isDirectory() && name.endsWith("/")) {
          name = name.substring(0, name.length() - 1);
        }
        if (name.length() > 1024 || name.indexOf('\\') >= 0
            || !seen.add(name) || seen.size() > 16384) {
          throw new IOException();
        }
        // Limit -1 keeps empty segments, so a leading, doubled or trailing slash fails here along
        // with "." and "..", and every entry resolves below stage.
        for (String part : name.split("/", -1)) {
          if (part.isEmpty() || part.equals("..") || part.equals(".")) {
            throw new IOException();
          }
        }
        File out = new File(stage, name);
        if (entry.isDirectory()) {
          // A directory entry must carry no data.
          if (zip.read() != -1) {
            throw new IOException();
          }
          Files.createDirectories(out.toPath());
          continue;
        }
        Files.createDirectories(out.getParentFile().toPath());
        // CREATE_NEW fails if the path exists, so no entry replaces anything written earlier.
        try (OutputStream output = Files.newOutputStream(
            out.toPath(), StandardOpenOption.CREATE_NEW)) {
          for (int count; (count = zip.read(buffer)) != -1; ) {
            // Counts decompressed bytes across all entries, capping the tree at 512 MiB (1 << 29)
            // however small the archive is.
            bytes += count;
            if (bytes > 1L << 29) {
              throw new IOException();
            }
            output.write(buffer, 0, count);
          }
        }
      }
      // Validation runs on the fully unpacked stage; if it throws, committed stays false and the
      // stage is removed.
      CompanionFile companion = new CompanionFile(stage, filename);
      committed = true;
      return companion;
    } finally {
      if (!committed) {
        Mods.deleteTree(stage);
      }
    }
  }

  /**
   * The parent of a tree from active is "v-<version>", so "v-1.2" gives "1.2".
   */
  static String version(File tree) {
    return tree.getParentFile().getName().substring(2);
  }

  /**
   * Install only {@code companions/*.dsmod.zip} assets, and only when their
   * filename names a newer companion than the active installed version.
   */
  static void installBundled(Context context) {
    String[] assets;
    try { assets = context.getAssets().list("companions"); }
    catch (IOException missing) {
      Log.w("companion", "bundled list: " + missing);
      return;
    }
    if (assets == null) return;
    File apps = root(context);
    for (String asset : assets) {
      String bundledVersion = bundledVersion(asset);
      if (bundledVersion == null) {
        continue;
      }
      // The first 16 characters are the hex ID the asset pattern guarantees; an equal or newer
      // installed version is left in place, so startup does not downgrade a user's import.
      File active = active(apps, asset.substring(0, 16));
      if (active != null && !newer(bundledVersion, version(active))) {
        continue;
      }
      try (InputStream input = context.getAssets().open("companions/" + asset)) {
        CompanionFile bundled = read(apps, input, asset);
        // After a successful install the stage has already been moved away; on failure this
        // removes it.
        try { bundled.install(apps); }
        finally { Mods.deleteTree(bundled.stage); }
      } catch (IOException | JSONException invalid) {
        // One bad asset is logged and skipped so the rest still install.
        Log.w("companion", "bundled " + asset + ": " + invalid);
      }
    }
  }

  static String bundledVersion(String asset) {
    Matcher match = Pattern.compile(
        "^[0-9A-Fa-f]{16}-[A-Za-z0-9]+-([0-9][A-Za-z0-9.\\-]*)"
            + "\\.dsmod\\.zip$").matcher(asset);
    return match.matches() && validVersion(match.group(1))
        ? match.group(1) : null;
  }

  /**
   * Compares dot- or dash-separated parts left to right, padding the shorter side with "0"; parts
   * of up to nine digits on both sides compare as numbers, others as strings. "1.10" beats "1.9"
   * since 10 > 9, "1.0" against "1" is equal and so not newer, and "1.0-beta" beats "1.0-alpha".
   */
  static boolean newer(String candidate, String current) {
    String[] left = candidate.split("[.\\-]"), right = current.split("[.\\-]");
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      String a = i < left.length ? left[i] : "0",
          b = i < right.length ? right[i] : "0";
      int order = a.matches("\\d{1,9}") && b.matches("\\d{1,9}")
          ? Integer.compare(Integer.parseInt(a), Integer.parseInt(b))
          : a.compareTo(b);
      if (order != 0) {
        return order > 0;
      }
    }
    return false;
  }

  /** Sole publication point; only here do users start seeing the file. */
  void install(File root) throws IOException {
    File dir = new File(root, id);
    // A fresh token means reinstalling a version creates a sibling tree rather than writing into
    // one active may be returning.
    String token = UUID.randomUUID().toString();
    Files.createDirectories(new File(dir, "v-" + version).toPath());
    File tree = new File(new File(dir, "v-" + version), token);
    // Writing the pointer to a temporary in the same directory lets one rename replace current, so
    // readers see the old or new selection, not a partial file.
    File pointer = File.createTempFile(".current-", null, dir);
    try {
      // The tree is moved into place before the pointer names it, so current never names a missing
      // tree.
      Files.move(stage.toPath(), tree.toPath(),
          StandardCopyOption.ATOMIC_MOVE);
      Files.write(pointer.toPath(),
          (version + "/" + token).getBytes(StandardCharsets.UTF_8));
      Files.move(pointer.toPath(), new File(dir, "current").toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException failure) {
      // Only the new tree is removed; earlier version trees and the old current pointer are
      // untouched.
      Mods.deleteTree(tree);
      throw failure;
    } finally {
      // ATOMIC_MOVE has consumed the temporary on success; afterwards delete()
      // is a harmless no-op, while a failed move can no longer leak it.
      pointer.delete();
    }
  }
}
