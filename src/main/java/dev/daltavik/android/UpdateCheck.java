/*
 * Finds an update to offer. parse turns a release listing's JSON into Release objects tied to a
 * Source, and pick and pickAll read each tag as three version numbers. They keep the newest
 * release above the installed version that the channel offers and that has a usable APK, returning
 * it as an Update with that APK and its expected SHA-256. apk and allowedAsset judge assets by
 * name, scheme, host, port and digest, and the shared static android12 flag splits builds between
 * android12-named assets and the rest. kind reads a release's type from its tag or body, which
 * offers, channelFor and dot turn into decisions.
 */
package dev.daltavik.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-app updater: reads release listings, compares their tags to the installed version and picks
 * the release and APK asset to offer on the installed channel.
 */
final class UpdateCheck {

    private UpdateCheck() {}

    /** Where releases are listed and which hosts their assets may be downloaded from. */
    static final class Source {
        final String name;            // display name
        final String api;             // releases endpoint
        final String accept;          // Accept header for the API request
        final String page;            // the releases page for a browser
        final List<String> assetHosts; // hosts an asset url may point to

        Source(String name, String api, String accept, String page, String... assetHosts) {
            this.name = name;
            this.api = api;
            this.accept = accept;
            this.page = page;
            // Hosts are compared after allowedAsset lowercases the url's host, so entries here
            // must themselves be lowercase to ever match.
            this.assetHosts = Arrays.asList(assetHosts);
        }
    }

    static final String REPO = "sample-owner/sample-app";
    static final String GITHUB_HOST = "github.com";
    static final String FORGEJO_HOST = "git.eden-emu.dev";
    /** Release sources to check. */
    static final List<Source> SOURCES = List.of(github(REPO));
    /** Hosts GitHub serves images from; allowed for images of GitHub sources. */
    static final List<String> GITHUB_IMAGE_HOSTS = Arrays.asList(
        "private-user-images.githubusercontent.com",
        "user-images.githubusercontent.com",
        "raw.githubusercontent.com");

    /**
     * per_page=10 limits the check to the first ten releases the API returns; listing GITHUB_HOST
     * among the asset hosts is also what lets allowedImage admit the GitHub image hosts for this
     * source.
     */
    static Source github(String repo) {
        return new Source("GitHub", "https://api.github.com/repos/" + repo + "/releases?per_page=10",
            "application/vnd.github+json", "https://github.com/" + repo + "/releases",
            GITHUB_HOST, "objects.githubusercontent.com");
    }

    /**
     * The host serves as both the display name and the only asset host, so allowedImage never
     * widens images for such a source; limit=10 caps the listing the same way.
     */
    static Source forgejo(String repo) {
        return new Source(FORGEJO_HOST, "https://" + FORGEJO_HOST + "/api/v1/repos/" + repo + "/releases?limit=10",
            "application/json", "https://" + FORGEJO_HOST + "/" + repo + "/releases", FORGEJO_HOST);
    }

    /** Adds a {@code _=stamp} cache-busting query parameter to a url, keeping any fragment at the end. */
    static String busted(String url, String stamp) {
        if (url == null) {
            return null;
        }
        // Splitting at the first '#' keeps the stamp inside the query: head "p?q=1", tail "#f" and
        // stamp 9 give "p?q=1&_=9#f"; a head ending in '?' or '&' needs no joiner, and one without
        // '?' gets "?".
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String tail = hash < 0 ? "" : url.substring(hash);
        String join = head.indexOf('?') < 0 ? "?" : head.endsWith("?") || head.endsWith("&") ? "" : "&";
        return head + join + "_=" + stamp + tail;
    }

    static final String DEFAULT_CHANNEL = "stable";
    static final String STABLE = "stable";
    static final String HOTFIX = "hotfix";
    static final String PREVIEW = "preview";

    /** The update-type marker a release body may carry. Absent means "major". */
    private static final Pattern KIND = Pattern.compile(
        "(?im)^[ \\t*_>#-]*update[ -]type[ \\t]*:[ \\t*_]*(hotfix|critical|major)\\b");

    /** A tag that is exactly "X.Y.Z", with an optional leading "v". */
    private static final Pattern TAG = Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})");
    /** The same with a "-preview" suffix. */
    private static final Pattern PREVIEW_TAG = Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})-preview");
    /** "X.Y.Z" at the head of a running version, whatever follows. */
    private static final Pattern APP = Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(?:[^0-9].*)?");
    /** A SHA-256 digest in hex. */
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{64}");

    static final String ANDROID12_MARK = "android12";

    /** Whether this build takes only {@code android12}-named assets (true) or refuses them (false). */
    static boolean android12 = false;

    /** The version numbers of a release tag, or null when it is not "X.Y.Z". */
    static int[] tagVersion(String tag) {
        // Each part is one to six digits, so the parse can never overflow; "1.2.3-preview" gives
        // null here because TAG has no suffix.
        return match(TAG, tag);
    }

    /** The version a running version string starts with, or null when it carries none. */
    static int[] appVersion(String applicationVersion) {
        // Unlike tagVersion, text after the third number is allowed when it starts with a
        // non-digit: "1.2.3-preview" and "1.2.3 (build)" both give {1,2,3}, while "1.2.34" is read
        // whole as {1,2,34}.
        return match(APP, applicationVersion);
    }

    /** Whether a tag names a preview build: "X.Y.Z-preview". */
    static boolean previewTag(String tag) {
        return tag != null && PREVIEW_TAG.matcher(tag.trim()).matches();
    }

    /** Whether the running version is a preview build. */
    static boolean previewApp(String applicationVersion) {
        // Only a trailing "-preview", in any case, counts; the text before it is not checked
        // against any version pattern.
        return applicationVersion != null
            && applicationVersion.trim().toLowerCase(Locale.ROOT).endsWith("-preview");
    }

    /**
     * matches() requires the whole trimmed text to fit; groups 1 to 3 always hold at most six
     * digits, so the three parses always succeed.
     */
    private static int[] match(Pattern v, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = v.matcher(text.trim());
        return m.matches()
            ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))}
            : null;
    }

    /**
     * Compares major, then minor, then patch, stopping at the first difference: {1,10,0} against
     * {1,9,5} is positive because 10 > 9. Both arrays need at least three elements, as match
     * always gives.
     */
    static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }

    /**
     * Formats for display without any leading "v": {1,2,3} gives "1.2.3".
     */
    static String text(int[] v) {
        return v[0] + "." + v[1] + "." + v[2];
    }

    static Update pick(List<Release> releases, int[] current) {
        // The hotfix channel offers hotfix, major and critical releases but no previews.
        return pick(releases, current, false, HOTFIX);
    }

    /** The flag selects the stable channel instead of hotfix; an equal version is never offered here. */
    static Update pick(List<Release> releases, int[] current, boolean sameAllowed) {
        return pick(releases, current, false, sameAllowed ? STABLE : HOTFIX);
    }

    /** "preview" for a preview tag, else the type the body's marker names, else "major". */
    static String kind(Release release) {
        // The tag is checked first, so a preview tag is a preview whatever its body says.
        if (release != null && previewTag(release.tag)) {
            return PREVIEW;
        }
        // KIND is multiline and case-insensitive and find() takes the first marker line: for a
        // body line "**Update type:** Critical" the leading stars, the colon and the stars after
        // it are skipped and the result is "critical".
        Matcher m = release == null || release.body == null ? null : KIND.matcher(release.body);
        return m != null && m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "major";
    }

    /** Whether a channel offers a release of the given kind: previews only on the preview channel,
     * hotfixes on every channel but stable, everything else everywhere. */
    static boolean offers(String channel, String release) {
        // "major" and "critical" fall through to true on every channel; a channel string other
        // than the three behaves like hotfix here, taking hotfixes but not previews.
        if (PREVIEW.equals(release)) {
            return PREVIEW.equals(channel);
        }
        return HOTFIX.equals(release) ? !STABLE.equals(channel) : true;
    }

    /** The newest non-draft release above {@code current} that the channel offers and that has an
     * acceptable APK; with {@code sameAllowed} a non-preview release equal to {@code current} counts
     * too. Among equal versions a non-preview release wins over a preview. */
    static Update pick(List<Release> releases, int[] current, boolean sameAllowed, String channel) {
        Release best = null;
        int[] bestVersion = null;
        // A null list or version yields no update rather than an exception.
        if (releases == null || current == null) {
            return null;
        }
        for (Release r : releases) {
            if (r == null || r.draft) {
                continue;
            }
            // A preview tag is read with PREVIEW_TAG because TAG rejects its suffix; tags fitting
            // neither, such as "nightly", give null and are skipped.
            boolean preview = previewTag(r.tag);
            int[] v;
            if (preview) {
                v = match(PREVIEW_TAG, r.tag);
            } else {
                v = tagVersion(r.tag);
            }
            if (v == null) {
                continue;
            }
            int cmp = compare(v, current);
            // Lower versions are always skipped; an equal one stays only with sameAllowed and a
            // non-preview tag. With current {1,2,3}, "v1.2.3" passes only with sameAllowed and
            // "1.2.3-preview" never does.
            if (cmp < 0 || (cmp == 0 && !(sameAllowed && !preview))) {
                continue;
            }
            if (best != null) {
                int cmpBest = compare(v, bestVersion);
                // On a version tie the candidate replaces the best only when the best is a preview
                // and the candidate is not: "1.3.0-preview" listed before "1.3.0" yields "1.3.0",
                // and in the other order the preview is skipped.
                if (cmpBest < 0 || (cmpBest == 0 && (!previewTag(best.tag) || preview))) {
                    continue;
                }
            }
            // Running after the version tests means a newer release the channel refuses, or one
            // with no usable APK, never displaces an earlier good one. On stable with current
            // 1.2.3, "v1.2.4" marked hotfix and unmarked "v1.2.5" give 1.2.5; the hotfix alone
            // gives null.
            if (!offers(channel, kind(r)) || apk(r) == null) {
                continue;
            }
            best = r;
            bestVersion = v;
        }
        if (best == null) {
            return null;
        }
        // apk already accepted this asset, so its digest is either absent or valid hex, and
        // Update.sha256 ends up as lowercase hex or null.
        Asset apk = apk(best);
        return new Update(best, bestVersion, apk, sha256(apk.digest));
    }

    /** A stored channel as one of the three; anything else falls back to hotfix when the flag is
     * set, else to stable. */
    static String channel(String stored, Boolean hotfix) {
        // Only the three exact lowercase names pass; "Stable" or null falls back, and a null flag
        // counts as false, giving stable.
        if (STABLE.equals(stored) || HOTFIX.equals(stored) || PREVIEW.equals(stored)) {
            return stored;
        }
        return hotfix != null && hotfix ? HOTFIX : STABLE;
    }

    /** Whether a channel skips hotfix releases. */
    static boolean skipsHotfix(String channel) {
        // Agrees with offers, where stable is the only channel that refuses hotfix kinds.
        return STABLE.equals(channel);
    }

    static Update pickAll(List<List<Release>> releases, int[] current) {
        return pickAll(releases, current, false, HOTFIX);
    }

    /** {@link #pick} over several release lists taken together. */
    static Update pickAll(List<List<Release>> releases, int[] current, boolean sameAllowed) {
        return pickAll(releases, current, false, sameAllowed ? STABLE : HOTFIX);
    }

    /**
     * Lists are joined in order before pick, so among equal non-preview versions the earliest
     * listed wins; null inner lists are skipped.
     */
    static Update pickAll(List<List<Release>> releases, int[] current, boolean sameAllowed, String channel) {
        if (releases == null) {
            return null;
        }
        List<Release> all = new ArrayList<>();
        for (List<Release> list : releases) {
            if (list != null) {
                all.addAll(list);
            }
        }
        return pick(all, current, sameAllowed, channel);
    }

    /** For channels other than preview: the update the preview channel would get, when it differs
     * from {@code delivered}. */
    static Update elsewhere(List<List<Release>> releases, int[] current, boolean sameAllowed, String channel, Update delivered) {
        // The preview channel's own pick already covers previews, so there is nothing else to
        // report.
        if (PREVIEW.equals(channel)) {
            return null;
        }
        Update next = pickAll(releases, current, sameAllowed, PREVIEW);
        // The preview pick is reported only when nothing was delivered or its tag string differs
        // from the delivered one.
        return next != null && (delivered == null || !next.tag().equals(delivered.tag())) ? next : null;
    }

    /** The channel a release belongs to. */
    static String channelFor(Release release) {
        // Both "major" and "critical" map to stable; unlike offers, this names the one channel a
        // release belongs to.
        String advertised = kind(release);
        if (PREVIEW.equals(advertised)) {
            return PREVIEW;
        }
        if (HOTFIX.equals(advertised)) {
            return HOTFIX;
        }
        return STABLE;
    }

    /** Whether to mark an update: always for a critical release, otherwise while its tag differs
     * from the last one seen. */
    static boolean dot(Update update, String lastSeenTag) {
        // A critical release stays marked even after its tag has been seen; a null lastSeenTag
        // marks any update.
        return update != null && ("critical".equals(kind(update.release)) || !update.tag().equals(lastSeenTag));
    }

    /** The release's APK for this build: hosted on an allowed host, matching the android12 flag and
     * without a malformed digest. */
    static Asset apk(Release release) {
        // The release itself must be non-null; a null asset list means no APK.
        if (release.assets == null) {
            return null;
        }
        for (Asset a : release.assets) {
            if (a == null || a.name == null || a.url == null) {
                continue;
            }
            // Lowercasing lets ".APK" and "Android12" count. The first asset in listing order
            // passing all four tests wins: .apk suffix, a host allowed for the release's own
            // source, android12 in the name exactly when the flag is set, and a digest absent or
            // well-formed.
            String name = a.name.toLowerCase(Locale.ROOT);
            if (name.endsWith(".apk") && allowedAsset(a.url, release.source)
                && name.contains("android12") == android12 && !UpdateCheck.BAD_DIGEST.equals(sha256(a.digest))) {
                return a;
            }
        }
        return null;
    }

    /** What {@link #sha256} returns for a sha256 digest whose hex is malformed. */
    static final String BAD_DIGEST = "";

    /** The lowercase hex of a "sha256:&lt;hex&gt;" digest, {@link #BAD_DIGEST} when the hex is
     * malformed, or null when there is no sha256 digest. */
    static String sha256(String line) {
        if (line == null) {
            return null;
        }
        String s = line.trim();
        if (s.isEmpty()) {
            return null;
        }
        // Only a "sha256" prefix, in any case and with spaces around the colon, is read; "md5:..."
        // or bare hex gives null, as if no digest were listed.
        int colon = s.indexOf(':');
        if (colon < 0 || !s.substring(0, colon).trim().equalsIgnoreCase("sha256")) {
            return null;
        }
        s = s.substring(colon + 1).trim();
        // The rest must be exactly 64 hex digits; anything else gives BAD_DIGEST, which makes apk
        // pass over the asset.
        return HEX.matcher(s).matches() ? s.toLowerCase(Locale.ROOT) : BAD_DIGEST;
    }

    /** An offered release with its version and the APK to download. */
    static final class Update {
        final Release release;
        final int[] version;
        final Asset apk;
        /** The APK's expected SHA-256, or null when its asset lists none. */
        final String sha256;

        Update(Release release, int[] version, Asset apk, String sha256) {
            this.release = release;
            this.version = version;
            this.apk = apk;
            this.sha256 = sha256;
        }

        String tag() {
            return release.tag;
        }

        /** The tag without a leading "v". */
        String label() {
            // Trims before stripping, so " v1.2.3" gives "1.2.3"; only one leading v is removed.
            String t = release.tag.trim();
            return (t.startsWith("v") || t.startsWith("V")) ? t.substring(1) : t;
        }
    }

    static final class Asset {
        final String name;
        final String url;
        final long size;
        /** The digest the listing gives for the asset, read by {@link UpdateCheck#sha256}. */
        final String digest;

        Asset(String name, String url, long size, String digest) {
            this.name = name;
            this.url = url;
            this.size = size;
            this.digest = digest;
        }
    }

    static final class Release {
        final String tag;
        final boolean draft;
        final boolean prerelease;
        /** The release notes; {@link UpdateCheck#parse} stores "" when absent. */
        final String body;
        final List<Asset> assets;
        /** Where the release was listed. */
        final Source source;

        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets, Source source) {
            this.tag = tag;
            this.draft = draft;
            this.prerelease = prerelease;
            this.body = body;
            this.assets = assets;
            this.source = source;
        }

        /** A release from the first source. */
        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets) {
            // SOURCES holds a single GitHub source, so releases built this way take their allowed
            // asset hosts from it.
            this(tag, draft, prerelease, body, assets, SOURCES.get(0));
        }
    }

    /** Whether a url is an https url on one of the source's asset hosts, without user info and on
     * the default port. */
    static boolean allowedAsset(String url, Source source) {
        if (url == null || source == null) {
            return false;
        }
        URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        // getPort() is -1 when no port is written, so ":443" passes but ":8443" does not; any user
        // info is refused.
        if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null
            || u.getPort() != -1 && u.getPort() != 443) {
            return false;
        }
        String host = u.getHost();
        return host != null && source.assetHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    /** Whether an image url may be loaded: any allowed asset url, or, on a GitHub source, an https
     * url on one of {@link #GITHUB_IMAGE_HOSTS}. */
    static boolean allowedImage(String url, Source source) {
        // Any url allowedAsset accepts is an image too; otherwise only sources listing
        // GITHUB_HOST, as github() builds, widen to the image hosts, under the same scheme,
        // user-info and port rules.
        if (allowedAsset(url, source)) {
            return true;
        }
        if (url == null || source == null || !source.assetHosts.contains(GITHUB_HOST)) {
            return false;
        }
        URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null
            || u.getPort() != -1 && u.getPort() != 443) {
            return false;
        }
        String host = u.getHost();
        return host != null && GITHUB_IMAGE_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    /** Reads a JSON array of releases with their nested assets. Entries that are not objects are
     * skipped; missing names, urls, tags and bodies become "". */
    static List<Release> parse(String json, Source source) {
        // The top level must parse to a List, else IllegalArgumentException; the download url
        // comes from browser_download_url and the digest is kept as given, possibly null.
        Object o = Json.parse(json);
        if (!(o instanceof List)) {
            throw new IllegalArgumentException("not a list of releases");
        }
        List<Release> out = new ArrayList<>();
        for (Object ro : (List<Object>) o) {
            if (!(ro instanceof Map)) {
                continue;
            }
            Map<?, ?> r = (Map<?, ?>) ro;
            List<Asset> assets = new ArrayList<>();
            Object oa = r.get("assets");
            if (oa instanceof List) {
                for (Object ao : (List<Object>) oa) {
                    if (ao instanceof Map) {
                        Map<?, ?> a = (Map<?, ?>) ao;
                        String name = Json.str(a, "name");
                        String url = Json.str(a, "browser_download_url");
                        // Missing names and urls become empty strings rather than null, so apk's
                        // name and url tests run on every parsed asset.
                        assets.add(new Asset(name == null ? "" : name, url == null ? "" : url,
                            Json.num(a, "size"), Json.str(a, "digest")));
                    }
                }
            }
            String tag = Json.str(r, "tag_name");
            String body = Json.str(r, "body");
            // Tying each Release to the source it was read from is what apk checks asset hosts
            // against.
            out.add(new Release(tag == null ? "" : tag, Json.bool(r, "draft"), Json.bool(r, "prerelease"),
                body == null ? "" : body, assets, source));
        }
        return out;
    }

    static String mb(long bytes) {
        // Divides by 1024*1024 and prints one decimal with a dot under Locale.US: 1572864 bytes
        // gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
