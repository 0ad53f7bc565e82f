/*
 * Works out, for a game dump given either as a folder tree or as a Nup package with its companion
 * packages, which versions carry game code, where each logical file is to be read, and whether the
 * dump can be used. Almost every query starts from versions(), which lists the version numbers
 * that have exefs/main. Files are resolved through path() for folders or selector() for packages,
 * both falling back to the base when a version lacks the file. find() is the main entry: it checks
 * the location, then picks the newest version whose module build IDs match a Profile's supported
 * build, or generates a profile through discover(), and fills a Found with the verdict. The class
 * keeps no state of its own between calls.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reads a game dump, either a folder ({@code base/}, {@code updates/<version>/}, {@code dlc/}) or a {@link Nup} package with its companions, and
 * decides which version and build of the game can be used. A version's files are looked for in its own folder first, and what it does not carry
 * itself is taken from the base. **/
final class DumpLayout {
	private DumpLayout() {
	}

	/** The game's versions that carry their own {@code exefs/main}, the base as {@code 0}, oldest first. What was found before a read failure is
	 * still returned. **/
	static List<Long> versions(File dump) {
		List<Long> out = new ArrayList<>();
		try {
			// A package dump lists versions from the package tables of the picked file and its
			// companions; a folder dump lists them from base/ and the numbered update folders.
			if (Nup.isNup(dump)) {
				// The package itself plus the packages beside it.
				List<Nup> holders = new ArrayList<>();
				holders.add(Nup.open(dump));
				holders.addAll(Nup.companions(dump));
				// A version met in two holders is listed once, through the contains check; a DLC
				// (kind 2) or a package without exefs/main is skipped.
				for (Nup nup : holders) for (Nup.Pkg pkg : nup.packages) {
					// kind 0 is the base, kind 1 an update
					long version = pkg.kind == 0 ? 0 : pkg.version;
					if ((pkg.kind == 0 || pkg.kind == 1)
						&& isFile(nup, pkg, "exefs/main") && !out.contains(version)) out.add(version);
				}
			} else {
				// root() lets base/ hold its exefs/ directly or under program/0 or
				// program/0/program.
				if (new File(root(new File(dump, "base")), "exefs/main").isFile()) out.add(0L);
				File[] updates = new File(dump, "updates").listFiles(File::isDirectory);
				// Only all-digit folder names count as updates, such as updates/65536.
				if (updates != null) for (File u : updates) if (u.getName().matches("\\d+") && new File(root(u), "exefs/main").isFile()) {
					out.add(Long.parseLong(u.getName()));
				}
			}
		} catch (IOException | RuntimeException e) {
			// A dump that cannot be read further keeps what was found so far.
		}
		// Sorting last puts the base, 0, first and the newest update last, which newest() and
		// find() rely on, since listFiles gives no fixed order.
		out.sort(null);
		return out;
	}

	/** Whether {@code relative} is a file of a package. **/
	private static boolean isFile(Nup nup, Nup.Pkg pkg, String relative) throws IOException {
		// A null node means the path is absent; a directory at that path does not count as a file.
		Nup.Node node = nup.lookup(pkg, relative);
		return node != null && !node.dir;
	}

	/** A version as the screen says it: the profile's name for it, or the bare number. **/
	static String versionLabel(Profile profile, long version) {
		// A null profile, or one without a name for this version, falls back to the number, e.g.
		// 65536 gives "65536".
		String name = profile == null ? null : profile.display(version);
		return name != null ? name : String.valueOf(version);
	}

	/** What the dump holds, line by line, for display. **/
	static List<Item> contents(File dump, Profile profile) {
		List<Item> out = new ArrayList<>();
		// Builds of a generated profile are not offered as supported, so only a curated profile
		// can mark a version as a build this app supports.
		Set<Long> supported = profile == null || profile.generated ? Set.of() : profile.buildMap().keySet();
		try {
			if (Nup.isNup(dump)) {
				List<Nup> holders = new ArrayList<>();
				holders.add(Nup.open(dump));
				holders.addAll(Nup.companions(dump));
				// Items follow package order, holder by holder, not the sorted order versions()
				// gives; an update's detail notes nonzero flags as a whole game.
				for (Nup nup : holders) for (Nup.Pkg pkg : nup.packages) {
					// kind 0 is the base, 1 an update, 2 a DLC; an exefsDir of 0xFFFFFFFF means none
					if (pkg.kind == 0) out.add(new Item("base", "Base game",
						pkg.exefsDir == Nup.NONE ? "no game code of its own" : null));
					else if (pkg.kind == 1) out.add(new Item("update", "Update " + versionLabel(profile, pkg.version),
						"version " + pkg.version + (supported.contains(pkg.version) ? ", a build this app supports" : "")
							+ (pkg.flags != 0 ? ", a whole game (packed from an update dump)" : "")));
					else if (pkg.kind == 2) {
						// Its title where its metadata carries one, its ID where it does not.
						String name = null;
						// A DLC whose metadata cannot be read is still listed, by its ID.
						try {
							byte[] meta = nup.metaBlock(pkg);
							if (meta != null) name = Nup.Meta.parse(meta).title;
						} catch (IOException e) {}
						// Sixteen upper-case hex digits, zero-padded, e.g. 0x1000 gives
						// 0000000000001000.
						String id = String.format(Locale.ROOT, "%016X", pkg.titleId);
						// With a title, the ID becomes the detail; without one, the title shows
						// the ID and the detail the low 12 bits, e.g. an ID ending in 003 gives
						// "add-on 3".
						out.add(new Item("dlc", name != null ? name : "DLC " + id, name == null ? "add-on " + (pkg.titleId & 0xFFF) : id));
					}
				}
			} else {
				// Folder dumps list only versions with game code, so an update folder without
				// exefs/main does not appear.
				for (long version : versions(dump)) out.add(version == 0 ? new Item("base", "Base game",
					supported.contains(0L) ? "a build this app supports" : null)
					: new Item("update", "Update " + versionLabel(profile, version), "version " + version
						+ (supported.contains(version) ? ", a build this app supports" : "")));
				// Each folder under dlc/ is one add-on, and its entries are taken as its versions:
				// none gives "empty", one no detail, three "3 versions".
				File[] dlcs = new File(dump, "dlc").listFiles(File::isDirectory);
				if (dlcs != null) {
					// Sorting keeps the DLC lines in name order.
					Arrays.sort(dlcs);
					for (File dlc : dlcs) {
						String[] versions = dlc.list();
						out.add(new Item("dlc", "DLC " + dlc.getName().toUpperCase(Locale.ROOT),
							versions == null || versions.length == 0 ? "empty" : versions.length == 1 ? null : versions.length + " versions"));
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// What was listed so far is still shown, with what stopped it.
			out.add(new Item("problem", "Cannot be read", e.getMessage()));
		}
		// Runs after the catch as well, so a failed read still gets a DLC line when none was
		// listed before the failure.
		if (out.stream().noneMatch(i -> i.kind.equals("dlc"))) out.add(new Item("dlc", "No DLC", null));
		return out;
	}

	/** One line of the report: what the dump holds. **/
	static final class Item {
		final String kind;
		final String title;
		final String detail;

		Item(String kind, String title, String detail) {
			this.kind = kind;
			this.title = title;
			this.detail = detail;
		}

		@Override
		public String toString() {
			// E.g. kind "dlc", title "No DLC" and no detail give "dlc: No DLC".
			return kind + ": " + title + (detail == null ? "" : " — " + detail);
		}
	}

	/** The newest version with its own game code, or {@code -1} where there is none. **/
	static long newest(File dump) {
		List<Long> versions = versions(dump);
		// versions() is sorted ascending, so the last entry is the newest.
		return versions.isEmpty() ? -1 : versions.get(versions.size() - 1);
	}

	/** The folder of one version: {@code updates/<version>}, or the base (the dump folder itself where it is a flat tree with {@code exefs/}). **/
	static File dir(File dump, long version) {
		// Updates always resolve under updates/<version>, whether or not that folder exists.
		if (version != 0) return root(new File(dump, "updates/" + version));
		File base = new File(dump, "base");
		// base/ wins when it exists; a dump with no base/ but an exefs/ of its own is read as the
		// base itself; with neither, base/ is returned even though it is absent.
		return base.isDirectory() || !new File(dump, "exefs").isDirectory() ? root(base) : dump;
	}

	/** The folder that holds {@code exefs/} or {@code romfs/}: {@code full} itself, {@code program/0} or {@code program/0/program} below it, else
	 * {@code full}. **/
	static File root(File full) {
		// Order matters: full itself is checked first, so a folder with both its own exefs/ and
		// program/0/exefs/ resolves to itself. E.g. updates/65536 holding only program/0/exefs
		// resolves to updates/65536/program/0.
		for (String prefix : new String[] {"", "program/0", "program/0/program"}) {
			File candidate = prefix.isEmpty() ? full : new File(full, prefix);
			if (new File(candidate, "exefs").isDirectory() || new File(candidate, "romfs").isDirectory()) return candidate;
		}
		return full;
	}

	/** The folder of the newest version holding {@code exefs/main.npdm} for the given program, or {@code null}. **/
	static File programDir(File dump, int program) {
		Object[] entry = program(dump, program);
		return entry == null ? null : (File) entry[1];
	}

	/** The version {@link #programDir} reads from, or {@code -1}. **/
	static long programVersion(File dump, int program) {
		Object[] entry = program(dump, program);
		// entry[0] is the boxed Long that program() stored.
		return entry == null ? -1 : (Long) entry[0];
	}

	/** The version and folder {@link #programDir} reads, together; {@code null} for a package or where none is found. **/
	private static Object[] program(File dump, int program) {
		// Packages have no program folders, so only folder dumps can name another program.
		if (Nup.isNup(dump)) return null;
		List<Object[]> candidates = new ArrayList<>();
		// Update candidates come first, in listing order; that order does not decide the winner,
		// since a later candidate replaces an earlier one only with a strictly higher version.
		for (File u : numbered(new File(dump, "updates"))) candidates.add(new Object[] {Long.parseLong(u.getName()), u, false});
		candidates.add(new Object[] {0L, new File(dump, "base"), false});
		// The dump folder itself is a second base candidate for flat trees; because base/ was
		// added first, base/ wins a tie at version 0.
		candidates.add(new Object[] {0L, dump, false});
		// Only program 1 also looks in switch2/, whose folders carry the program at their top;
		// these entries are flagged true.
		if (program == 1) {
			for (File u : numbered(new File(dump, "switch2/updates"))) candidates.add(new Object[] {Long.parseLong(u.getName()), u, true});
			candidates.add(new Object[] {0L, new File(dump, "switch2/base"), true});
		}
		long best = -1;
		File bestDir = null;
		// E.g. updates 65536 and 131072 both holding program/1/exefs/main.npdm: whichever is met
		// first sets best, and 131072 ends as the result either way. A version-0 candidate can
		// only win while best is still -1.
		for (Object[] in : candidates) {
			long version = (Long) in[0];
			File folder = (File) in[1];
			List<File> roots = new ArrayList<>();
			// Switch 2 folders hold the program directly.
			if ((Boolean) in[2]) roots.add(folder);
			else {
				roots.add(new File(folder, "program/" + program));
				roots.add(new File(folder, "program/" + program + "/program"));
				// Folders numbered with padding, such as program01, count for the same program number.
				File[] padded = folder.listFiles(f -> f.isDirectory() && f.getName().matches("program0*[1-9]\\d{0,2}")
					&& Integer.parseInt(f.getName().substring(7)) == program);
				// substring(7) drops the seven letters of "program", so program01 and program001
				// both parse to 1; listFiles gives null when the version folder does not exist.
				if (padded != null) {
					// In text order program001 comes before program01; the plain program/N folders
					// added above are still tried first.
					Arrays.sort(padded);
					roots.addAll(Arrays.asList(padded));
				}
			}
			// The first root with exefs/main.npdm stands for this candidate, and break stops
			// looking at further roots once it is taken.
			for (File dir : roots) if (version > best && new File(dir, "exefs/main.npdm").isFile()) {
				best = version;
				bestDir = dir;
				break;
			}
		}
		// The pair is returned as {Long, File} and read back by cast in programDir and
		// programVersion.
		return bestDir == null ? null : new Object[] {best, bestDir};
	}

	/** The folder holding {@code control.nacp}: the newest update first, then {@code base/}, then the dump folder; {@code null} for a package or where
	 * there is none. **/
	static File controlDir(File dump) {
		if (Nup.isNup(dump)) return null;
		List<File> candidates = numbered(new File(dump, "updates"));
		// Sorted newest first by numeric value, so update 10 is tried before update 9; a
		// descending text sort would reverse them.
		candidates.sort((a, b) -> Long.compare(Long.parseLong(b.getName()), Long.parseLong(a.getName())));
		candidates.add(new File(dump, "base"));
		candidates.add(dump);
		// For each candidate, three places are tried: control/ beside the resolved exefs root,
		// program/0/control, then control/ directly. The first that holds control.nacp wins.
		for (File version : candidates) for (File root : new File[] {new File(root(version), "control"), new File(version, "program/0/control"),
				new File(version, "control")}) if (new File(root, "control.nacp").isFile()) return root;
		return null;
	}

	private static List<File> numbered(File dir) {
		List<File> out = new ArrayList<>();
		// At most 18 digits, so Long.parseLong on these names cannot overflow.
		File[] children = dir.listFiles(f -> f.isDirectory() && f.getName().matches("\\d{1,18}"));
		if (children != null) out.addAll(Arrays.asList(children));
		return out;
	}

	/** Whether the folder holds any entry. **/
	private static boolean nonEmpty(File dir) {
		// list() gives null for a missing or unreadable folder, which counts as empty.
		String[] children = dir.list();
		return children != null && children.length > 0;
	}

	/** Where a file of the dump is to be read: the version's own, unless the version lacks it and the base has it (see {@link #has}). For a package,
	 * a spec naming the holder and the package selector. **/
	static String path(File dump, long version, String logical) {
		// Both "romfs" itself and anything under romfs/ follow the RomFS rule, which judges the
		// whole tree rather than the single file.
		boolean romfs = logical.equals("romfs") || logical.startsWith("romfs/");
		if (Nup.isNup(dump)) {
			// For packages, the choice of package is left to selector() and the choice of holder
			// to Nup.
			String own = selector(dump, version, romfs);
			return Nup.spec(Nup.holder(dump, own), own, logical);
		}
		File own = dir(dump, version), base = dir(dump, 0L);
		// Falls back to the base only for an update whose folder exists and lacks the file while
		// the base has it. E.g. update 65536 with an empty romfs/ and a base with files:
		// path(dump, 65536, "romfs") gives the base's romfs. A missing update folder keeps its
		// own path.
		if (version != 0 && own.isDirectory() && !has(own, romfs, logical) && has(base, romfs, logical)) return new File(base, logical).getPath();
		return new File(own, logical).getPath();
	}

	/** Whether one version's folder carries the file; for the RomFS, whether its {@code romfs/} holds anything. **/
	private static boolean has(File dir, boolean romfs, String logical) {
		// For the RomFS, an empty romfs/ folder counts as absent; other names count by existence
		// alone, so a folder of that name also counts.
		return romfs ? nonEmpty(new File(dir, "romfs")) : new File(dir, logical).exists();
	}

	/** The package selector for a version, or {@code "base"} where the update's package lacks the ExeFS (or, for {@code romfs}, a RomFS with
	 * entries) and the base's package has it. **/
	static String selector(File dump, long version, boolean romfs) {
		String own = Nup.versionSelector(version);
		// The base needs no fallback. An update falls back only when its package exists but lacks
		// what is asked and the base package in the same holder has it, so a missing update
		// package keeps its own selector.
		if (version != 0) try {
			Nup nup = Nup.open(Nup.holder(dump, own));
			Nup.Pkg pkg = nup.find(own), base = nup.base();
			boolean held = pkg != null && (romfs ? hasRomfs(nup, pkg) : pkg.exefsDir != Nup.NONE);
			// E.g. an update package whose exefsDir is 0xFFFFFFFF, beside a base that has an
			// ExeFS, yields "base".
			if (!held && pkg != null && base != null && (romfs ? hasRomfs(nup, base) : base.exefsDir != Nup.NONE)) return "base";
		} catch (IOException e) {
			// Unreadable: the version's own selector is kept.
		}
		return own;
	}

	/** Whether a package's RomFS directory has entries. **/
	private static boolean hasRomfs(Nup nup, Nup.Pkg pkg) throws IOException {
		// The child count of the RomFS root directory decides; a null node means no RomFS.
		Nup.Node romfs = nup.dir(pkg.romfsDir);
		return romfs != null && romfs.childCount > 0;
	}

	/** Whether the version reads a RomFS with files, its own or the base's. **/
	static boolean hasRomfs(File dump, long version) {
		try {
			if (Nup.isNup(dump)) {
				// Same fallback as path(): the selector may name the base package.
				String selector = selector(dump, version, true);
				Nup nup = Nup.open(Nup.holder(dump, selector));
				Nup.Pkg pkg = nup.find(selector);
				return pkg != null && hasRomfs(nup, pkg);
			}
			// For folders, path() has already chosen the version's or the base's romfs/, so only
			// emptiness remains; an I/O error counts as no RomFS.
			return nonEmpty(new File(path(dump, version, "romfs")));
		} catch (IOException e) {
			return false;
		}
	}

	/** Whether any version has both {@code exefs/main.npdm} and a RomFS with files. **/
	static boolean preparable(File dump) {
		// Every version with game code is checked, and the first with both answers true.
		for (long version : versions(dump)) if (exists(dump, version, "exefs/main.npdm") && hasRomfs(dump, version)) return true;
		return false;
	}

	/** Whether the version holds a file by a logical name, read where {@link #path} or {@link #selector} points. **/
	static boolean exists(File dump, long version, String logical) {
		// isFile, so a folder with that name does not count.
		if (!Nup.isNup(dump)) return new File(path(dump, version, logical)).isFile();
		try {
			// Any logical name starting with "romfs" takes the RomFS fallback.
			String selector = selector(dump, version, logical.startsWith("romfs"));
			Nup nup = Nup.open(Nup.holder(dump, selector));
			Nup.Pkg pkg = nup.find(selector);
			if (pkg != null && isFile(nup, pkg, logical)) return true;
		} catch (IOException e) {
			// Not readable means not present here; the caller will say what is wrong.
		}
		return false;
	}

	/** What the version is called in messages. **/
	static String name(long version) {
		// E.g. 0 gives "the base", 65536 gives "update 65536".
		return version == 0 ? "the base" : "update " + version;
	}

	/** The dump's versions in words, each with the start of its main build ID. **/
	static String describe(File dump) {
		List<Long> versions = versions(dump);
		if (versions.isEmpty()) return "no game code (no exefs/main in the base or an update)";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < versions.size(); i++) {
			long v = versions.get(i);
			// The separators build a sentence: [0, 65536, 131072] reads "the base, update 65536
			// and update 131072", and two versions read "the base and update 65536".
			out.append(i == 0 ? "" : i == versions.size() - 1 ? " and " : ", ").append(name(v));
			String build = mainBuild(dump, v);
			// Only the first 16 of mainBuild's 32 hex digits are shown, followed by an ellipsis; a
			// version without a readable main gets no parenthesis.
			if (build != null) out.append(" (main ").append(build, 0, 16).append("…)");
		}
		return out.toString();
	}

	/** What was found, or why the folder was refused. **/
	static final class Found {
		/** Why the dump was refused, or {@code null} where it was taken. **/
		String error;
		/** The chosen version, {@code -1} where none was chosen. **/
		long version = -1;
		/** Build IDs of the chosen version's modules, by module name. **/
		final Map<String, String> buildIds = new LinkedHashMap<>();
		/** The version was taken without matching a supported build. **/
		boolean untested;
		/** The game's title ID. **/
		String titleId;
		/** The dump holds no build this app supports. **/
		boolean otherBuild;
		/** The profile generated for a game without a curated one. **/
		Profile profile;
		/** The matched build, {@code -1} where none was found. **/
		long build = -1;
		/** Number of add-on packs. **/
		int dlc;
		/** More about a refused build: what the dump holds and what is supported. **/
		String detail = "";
	}

	/** Reads the folder through and returns the verdict. **/
	static Found find(File dump) {
		return find(dump, false);
	}

	static Found find(File dump, boolean allowOther) {
		// Defaults to program 0, the game itself.
		return find(dump, allowOther, 0);
	}

	/** {@link #find} for one program of the dump ({@code 0} is the game itself). **/
	static Found find(File dump, boolean allowOther, int program) {
		Found out = new Found();
		// A null error means the dump was taken; the Found keeps whatever was filled in either
		// way.
		out.error = find(out, dump, allowOther, program);
		return out;
	}

	private static String find(Found out, File dump, boolean allowOther, int program) {
		String name = dump.getName();
		boolean nup = Nup.isNup(dump);
		// The name's case is checked before anything is opened.
		if (Nup.wrongCase(dump))
			return name + ": rename it so that its name ends in \".nup\" or \".nsp\" (lower case); the tools and the game read only that name.";
		if (nup) {
			// Unless Nup.picked says otherwise, the package must be a readable plain file; opening
			// it here reports format errors before any listing.
			if (!Nup.picked(dump) && (!dump.isFile() || !dump.canRead()))
				return dump + " is not a file this app can read. Check that All files access is on.";
			try {
				Nup.open(dump);
			} catch (IOException e) {
				return name + " cannot be used: " + e.getMessage();
			}
		} else if (!dump.isDirectory())
			return dump + " is not a folder this app can read. Check that All files access is on.";
		// An empty list means neither the base nor any update has exefs/main; the messages tell a
		// single version's folder, a package and other folders apart.
		List<Long> versions = versions(dump);
		if (versions.isEmpty()) {
			if (!nup && new File(dump, "exefs/main.npdm").isFile())
				return name + " is one version's folder. Pick the dump folder above it, the one with base/ (and updates/).";
			if (nup)
				return name + " holds no game code: no exefs/main in its base or an update package.";
			return dump + " is not a dump folder: it has no base/exefs/main and no updates/<version>/exefs/main." +
				" Pick the folder with base/ or updates/ (and dlc/).";
		}
		// For another program, its folder must be found before the title ID can be read from its
		// main.npdm.
		File programFolder = program > 0 ? programDir(dump, program) : null;
		if (program > 0 && programFolder == null) return name + " has no program " + program + " (a Switch 2 Edition's updates/<version>/program/" + program + "/exefs/main.npdm, or the base's).";
		try {
			// The title ID comes from the program's own main.npdm, or, for program 0, from the
			// dump through Pack.titleIdOf.
			out.titleId = programFolder != null ? Pack.programId(new File(programFolder, "exefs/main.npdm"))
				: Pack.titleIdOf(dump);
		} catch (IOException e) {
			return e.getMessage();
		}
		Profile profile = Profile.curated(out.titleId);
		// Another program of the dump is only taken through a generated profile.
		if (program > 0 && (profile != null || !Profile.canGenerate(out.titleId))) return profile == null ? Profile.notIncluded(out.titleId, null)
			: out.titleId + " (program " + program + " of this dump) has a profile of its own: make its pack on a computer with scripts/pack_android.py --program " + program + ".";
		// No curated profile: one is generated from the dump itself.
		if (profile == null && Profile.canGenerate(out.titleId)) try {
			// For the game itself, a profile is generated only when the title ID is the one the
			// dump plays, unless Profile.switch2 accepts the ID.
			if (program == 0 && !Profile.switch2(out.titleId) && !Pack.playableIdOf(dump).equals(out.titleId)) return Profile.notIncluded(out.titleId, null);
			// The newest version is taken without build matching; versions is known to be
			// non-empty here.
			long chosen = program > 0 ? programVersion(dump, program) : versions.get(versions.size() - 1);
			out.profile = discover(dump, out.titleId, chosen, out.buildIds, program);
			out.build = chosen;
			out.version = chosen;
			// DLC counts as packages of kind 2 in the picked file, or as folders under dlc/.
			if (nup) out.dlc = Nup.open(dump).of(2).size();
			else {
				File[] dlcs = new File(dump, "dlc").listFiles(File::isDirectory);
				out.dlc = dlcs == null ? 0 : dlcs.length;
			}
			return null;
		} catch (IOException e) {
			return e.getMessage();
		}
		if (profile == null) {
			// When the playable ID cannot be read, the title ID takes its place, which reports the
			// profile as missing.
			String playing; try { playing = Pack.playableIdOf(dump); } catch (IOException e) { playing = out.titleId; }
			return playing.equals(out.titleId) ? Profile.missing(out.titleId, null) : Profile.notIncluded(out.titleId, null);
		}
		// The newest version whose modules match a supported build.
		Map<Long, Map<String, String>> supported = profile.buildMap();
		// Versions are tried newest first and builds in the profile's map order; the first build
		// whose prefixes all match wins, and the outer loop ends as soon as out.version is set.
		for (int i = versions.size() - 1; i >= 0 && out.version < 0; i--) {
			long v = versions.get(i);
			for (Map.Entry<Long, Map<String, String>> ask : supported.entrySet()) {
				Map<String, String> got = ids(dump, v, ask.getValue());
				if (got != null) {
					out.version = v;
					out.build = ask.getKey();
					out.buildIds.putAll(got);
					break;
				}
			}
		}
		// Try anyway: the newest complete version, with the build IDs of the modules a supported build names, marked untested.
		if (out.version < 0 && allowOther) {
			// Only the module names of the first supported build are used; with no supported build
			// there are none, so no main is read and no version is chosen.
			Map<String, String> base = supported.isEmpty() ? Map.of() : supported.values().iterator().next();
			for (int i = versions.size() - 1; i >= 0 && out.version < 0; i--) {
				long v = versions.get(i);
				// Only versions with both main.npdm and a RomFS with files are tried.
				if (!exists(dump, v, "exefs/main.npdm") || !hasRomfs(dump, v)) continue;
				Map<String, String> ids = new LinkedHashMap<>();
				for (String module : base.keySet()) {
					BuildCheck.Mod mod;
					try {
						mod = BuildCheck.mod(dump, String.valueOf(v), module);
						// Absent or unreadable modules are left out, and so is a build ID that
						// cannot be read.
						if (!mod.exists()) continue;
					} catch (RuntimeException e) {
						continue;
					}
					try {
						ids.put(module, BuildCheck.nsoBuildId(mod.head(96), mod.label));
					} catch (IOException e) {
					}
				}
				// A version counts only when main's build ID was read.
				if (ids.containsKey("main")) {
					out.version = v;
					out.untested = true;
					out.buildIds.putAll(ids);
				}
			}
		}
		// The refusal names the newest version even though none matched, and detail describes the
		// whole dump.
		if (out.version < 0) {
			out.otherBuild = true;
			out.detail = "The dump holds " + describe(dump) + ".\n" + profile.supported();
			return "This dump holds " + profile.name + " (" + Profile.versionName(versions.get(versions.size() - 1))
				+ "), not a build this app supports (it supports " + profile.supportedShort() + "). Dump that version, or Try anyway: parts of the picture are likely to be missing, or it may not start or crash.";
		}
		long version = out.version;
		// For packages, the place is named by file name and selector, e.g. name:base when the
		// update takes the base's ExeFS.
		String where = nup ? name + ":" + selector(dump, version, false) : name(version);
		// Matching read only module headers, so the chosen version is checked here for main.npdm
		// and a RomFS.
		if (!exists(dump, version, "exefs/main.npdm"))
			return where + " has no exefs/main.npdm: the dump is incomplete.";
		if (!hasRomfs(dump, version))
			return name(version) + " of " + name + " has no RomFS with files (neither its own nor the base's): the dump is incomplete.";
		try {
			String id = npdmTitle(dump, version);
			// The chosen version's main.npdm must carry the same ID as the game.
			if (!id.equals(out.titleId))
				return where + " is of " + id + ", the game is " + out.titleId + ".";
			if (nup) out.dlc = Nup.open(dump).of(2).size();
		} catch (IOException e) {
			return where + ": " + e.getMessage();
		}
		// One add-on per directory under dlc/.
		if (!nup) {
			File[] dlcs = new File(dump, "dlc").listFiles(File::isDirectory);
			out.dlc = dlcs == null ? 0 : dlcs.length;
		}
		// An untested version is not checked against the profile's RomFS.
		if (out.untested) return null;
		// A matched version is checked against the curated RomFS, using the matched build or,
		// where build is -1, the version; the check's result becomes the error.
		return RomfsCheck.check(profile, path(dump, version, "romfs"),
			out.buildIds.get("main"), out.build >= 0 ? out.build : version);
	}

	/** The newest version whose modules match the given build IDs, or {@code -1}. **/
	static long versionWith(File dump, Map<String, String> curated) {
		// Without wanted IDs, no version can match.
		if (curated == null || curated.isEmpty()) return -1;
		List<Long> versions = versions(dump);
		for (int i = versions.size() - 1; i >= 0; i--)
			if (ids(dump, versions.get(i), curated) != null) return versions.get(i);
		return -1;
	}

	/** The full build IDs of the version's modules where each starts with the wanted one; {@code null} where any is missing, unreadable or
	 * different, or nothing is wanted. **/
	private static Map<String, String> ids(File dump, long version, Map<String, String> want) {
		Map<String, String> ids = new LinkedHashMap<>();
		// Without this, an empty want would match every version.
		if (want.isEmpty()) return null;
		for (Map.Entry<String, String> module : want.entrySet()) try {
			BuildCheck.Mod mod = BuildCheck.mod(dump, String.valueOf(version), module.getKey());
			if (!mod.exists()) return null;
			String id = BuildCheck.nsoBuildId(mod.head(96), mod.label);
			// Wanted IDs are prefixes: a curated "abc" matches a read "abcdef…", and the full read
			// ID is kept.
			if (!id.startsWith(module.getValue())) return null;
			ids.put(module.getKey(), id);
		} catch (IOException e) {
			// A read failure counts as no match rather than an error.
			return null;
		}
		return ids;
	}

	/** The program ID in the version's {@code exefs/main.npdm}. **/
	static String npdmTitle(File dump, long version) throws IOException {
		// For folders, path() applies the base fallback, so an update lacking main.npdm reads the
		// base's.
		if (!Nup.isNup(dump)) return Pack.programId(new File(path(dump, version, "exefs/main.npdm")));
		Nup nup = Nup.open(dump);
		String selector = selector(dump, version, false);
		Nup.Pkg pkg = nup.find(selector);
		Nup.Node main = pkg == null ? null : nup.lookup(pkg, "exefs/main.npdm");
		if (main == null || main.dir) throw new IOException("no exefs/main.npdm");
		// -1 reads the whole node; the label names the file in error messages.
		return Pack.programId(nup.read(main, -1), dump.getName() + ":" + selector + "/exefs/main.npdm");
	}

	/** Checks the version's ExeFS, fills {@code buildIds} with its modules' build IDs and registers a generated profile for the title. **/
	private static Profile discover(File dump, String titleId, long version,
			Map<String, String> buildIds, int program) throws IOException {
		String game = null;
		// For program > 0, the folder from programDir is used throughout, and the RomFS checked is
		// the newest version's.
		File programFolder = program > 0 ? programDir(dump, program) : null;
		boolean programRoot = programFolder != null;
		boolean whole = programRoot ? new File(programFolder, "romfs").isDirectory() && hasRomfs(dump, newest(dump))
			: program == 0 && hasRomfs(dump, version);
		// The version must fit in 32 unsigned bits, and a dump without a usable RomFS is refused
		// before any module is read.
		if (version < 0 || version > 0xFFFFFFFFL || !whole)
			throw new IOException("The selected version has no usable RomFS or version number.");
		List<String> modules = new ArrayList<>();
		byte[] npdm;
		if (Nup.isNup(dump)) {
			// The version's own selector with no base fallback, so the ExeFS read is that
			// package's own.
			String selector = Nup.versionSelector(version);
			Nup nup = Nup.open(Nup.holder(dump, selector));
			Nup.Pkg pkg = nup.find(selector);
			long id = Long.parseUnsignedLong(titleId, 16);
			// The package is the title's own, or its update (kind 1) under the title ID with 0x800 set.
			if (pkg == null || pkg.titleId != id && (pkg.kind != 1 || pkg.titleId != (id | 0x800)))
				throw new IOException("The package title ID differs from the program ID.");
			Nup.Node main = nup.lookup(pkg, "exefs/main.npdm");
			// A main.npdm over 0x400000 bytes is refused before it is read whole.
			if (main == null || main.dir || main.size > 0x400000L) throw new IOException("Invalid or missing exefs/main.npdm.");
			npdm = nup.read(main, -1);
			// Every file node of the package's ExeFS directory is a module candidate.
			for (Nup.Node node : nup.children(nup.dir(pkg.exefsDir))) if (!node.dir) modules.add(node.name);
			// The package's game metadata gives the name; folder dumps take it from main.npdm
			// further down.
			game = nup.gameMeta().title;
		} else {
			File exefs = new File(programFolder != null ? programFolder : dir(dump, version), "exefs");
			File main = new File(exefs, "main.npdm");
			if (!main.isFile() || main.length() > 0x400000L)
				throw new IOException("Invalid or missing exefs/main.npdm.");
			npdm = Files.readAllBytes(main.toPath());
			File[] files = exefs.listFiles(File::isFile);
			// listFiles gives null when exefs/ cannot be read, which is reported as an error.
			if (files == null) throw new IOException("Cannot read " + exefs);
			for (File file : files) modules.add(file.getName());
		}
		// The ID in main.npdm must equal the title being registered.
		if (!Pack.programId(npdm, "main.npdm").equals(titleId))
			throw new IOException("The selected version belongs to another title.");
		// The ACI0 offset and size stand at 0x70 and 0x74.
		ByteBuffer npdm0 = ByteBuffer.wrap(npdm).order(ByteOrder.LITTLE_ENDIAN);
		// Both are read as unsigned 32-bit values, so their sum fits a long and cannot wrap.
		long aci = Integer.toUnsignedLong(npdm0.getInt(0x70));
		long acil = Integer.toUnsignedLong(npdm0.getInt(0x74));
		// E.g. aci 0x80 and acil 0x20 need an npdm at least 0xA0 bytes long.
		if (aci < 0x80 || acil < 0x18 || aci + acil > npdm.length)
			throw new IOException("Invalid ACI0 section in main.npdm.");
		// A clear bit 0 in byte 12 is refused as 32-bit code.
		if ((npdm[12] & 1) == 0)
			throw new IOException("This program uses 32-bit instructions. The Android host requires AArch64.");
		if (game == null) {
			// The name field of main.npdm: up to 16 bytes at 0x20, ended by a zero.
			int end = 0x20;
			while (end < 0x30 && npdm[end] != 0) end++;
			// E.g. a zero at 0x25 gives a five-byte name, and no zero within 16 bytes takes all
			// 16; the bytes are decoded as UTF-8.
			game = new String(npdm, 0x20, end - 0x20, StandardCharsets.UTF_8);
		}
		for (String module : modules) {
			if (module.equals("main.npdm")) continue;
			// Names that are empty, hold a path separator, or are "." or ".." are refused.
			if (module.isEmpty() || module.contains("/") || module.contains("\\")
				|| module.equals(".") || module.equals(".."))
				throw new IOException("Invalid ExeFS file name.");
			// The known module names are main, rtld, sdk and subsdk0 to subsdk9.
			boolean known = module.matches("main|rtld|sdk|subsdk[0-9]");
			// Known modules are read for their NSO header; any other file only to refuse one that is an NSO too.
			byte[] head = BuildCheck.mod(dump, programFolder != null ? "program/" + program : String.valueOf(version), module)
				.head(known ? 256 : 4);
			if (!known) {
				if (Arrays.equals(head, new byte[] {'N', 'S', 'O', '0'}))
					throw new IOException("Unsupported ExeFS module " + module);
				continue;
			}
			// A known module shorter than 256 bytes cannot hold a full NSO header.
			if (head.length < 256)
				throw new IOException("Truncated NSO header in " + module);
			String id = BuildCheck.nsoBuildId(head, module);
			// An ID whose first 32 hex digits are all zero counts as absent.
			if (id.substring(0, 32).matches("0+"))
				throw new IOException("Missing build ID in " + module);
			// put returns the earlier value, so a non-null result means the module already had an
			// ID in this map.
			if (buildIds.put(module, id) != null) throw new IOException("Duplicate ExeFS module " + module);
		}
		// Without main, nothing is registered.
		if (!buildIds.containsKey("main")) throw new IOException("The selected version has no main NSO.");
		return Profile.register(dump, titleId, game, version, buildIds);
	}

	/** The first 32 hex digits of the version's main build ID in lower case, or {@code null} where there is no readable main. **/
	static String mainBuild(File dump, long version) {
		try {
			BuildCheck.Mod main = BuildCheck.mod(dump, String.valueOf(version), "main");
			if (!main.exists()) return null;
			// Only the first 96 bytes are read, and any error gives null, so describe() shows the
			// version without a build.
			return BuildCheck.nsoBuildId(main.head(96), main.label).substring(0, 32).toLowerCase(Locale.ROOT);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
