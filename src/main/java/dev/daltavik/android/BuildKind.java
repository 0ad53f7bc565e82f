/*
 * The kind of a build, from its version name and the kind it was declared as: a version ending in
 * "-preview" is a preview, otherwise the declared "hotfix", "critical" or "major" is kept, and
 * anything else counts as major. base strips a version name to its X.Y.Z core, and logNote gives
 * the words a log line adds for a build that is not a plain major release.
 */
package dev.daltavik.android;

/** Build kinds: preview, hotfix, critical and major. */
final class BuildKind {

    private BuildKind() {
    }

    /** The kind of a build with this version name and declared kind. */
    static String of(String versionName, String declaredKind) {
        if (versionName != null && versionName.endsWith("-preview")) {
            return "preview";
        }
        if ("hotfix".equals(declaredKind) || "critical".equals(declaredKind)) {
            return declaredKind;
        }
        return "major";
    }

    /** The leading X.Y.Z of a version name, without any suffix; the name itself when it has none. */
    static String base(String versionName) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\d+(\\.\\d+)*").matcher(versionName);
        return m.find() ? m.group() : versionName;
    }

    static boolean isHotfix(String kind) {
        return "hotfix".equals(kind);
    }

    /** Words for a log line naming the build: empty for a major build. */
    static String logNote(String kind) {
        return "major".equals(kind) ? "" : " (" + kind + " build)";
    }
}
