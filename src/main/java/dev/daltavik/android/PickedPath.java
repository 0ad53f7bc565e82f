/*
 * Stand-in paths for files picked through the system picker. A picked Uri gets a key derived from
 * its text; its stand-in File is root/picked/<key>/<name>, so the key can be read back from the
 * path. Also which names the app can take as a picked container, and how a container spec is
 * pointed at a descriptor that another process inherits.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.Locale;

final class PickedPath {
    private PickedPath() {
    }

    /** A 32-hex key for a Uri, stable across runs. */
    static String key(String uri) {
        return Verdict.stamp(uri, "picked").substring(0, 32);
    }

    /** The stand-in File for a picked entry. */
    static File standIn(File root, String key, String name) {
        return new File(new File(new File(root, "picked"), key), name);
    }

    /** The key of a stand-in under root, or null for any other File. */
    static String keyOf(File root, File entry) {
        if (entry == null) return null;
        File dir = entry.getAbsoluteFile().getParentFile();
        if (dir == null || dir.getParentFile() == null) return null;
        String key = dir.getName();
        return key.matches("[0-9a-f]{32}") && dir.getParentFile().equals(new File(root, "picked").getAbsoluteFile()) ? key : null;
    }

    /** Null when the name can be taken as a picked container, else a sentence why not. */
    static String nameProblem(String name) {
        if (name == null || CopyPlan.safeName(name) == null || name.indexOf('\\') >= 0)
            return "The picked file has no name the app can use.";
        if (Nup.extOf(name) == null) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (Nup.extOf(lower) != null)
                return name + ": rename it so that its name ends in \".nup\" or \".nsp\" (lower case); the tools and the game read only that name.";
            return name + " is not a .nup or .nsp.";
        }
        return null;
    }

    /** Whether a single copied file is an archive the app can import although not a container. */
    static boolean importArchive(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /** The spec with its file replaced by the path of a descriptor the host process holds. */
    static String forHost(String spec, File source, int fd) {
        Nup.Ref ref = Nup.parse(spec);
        if (ref == null || !ref.path.equals(source.getPath())) return spec;
        return Nup.spec(new File("/proc/self/fd/" + fd), ref.selector, ref.logical);
    }
}
