/*
 * Exports and imports a game's pack in three flows: zipping it to a player-picked folder,
 * replacing it from a picked zip or pack folder, and adding one shader library file to it. Each
 * pick method checks ready, stores the game in the static pending fields and opens a picker. The
 * picker result comes back through documentResult or activityResult, which clears pending and
 * calls the matching run method. Each run method checks ready again and passes its work to run,
 * which marks the title busy, does the work on a background thread and reports the outcome on the
 * UI thread.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The pack import/export actions: zipping a game's pack out to a chosen folder and pulling a pack
 * back in (a zip made by an export, or a pack folder). Both need storage access, like the saves
 * folder picks.
 *
 * Every failure is reported to the player with the reason it happened.
 */
final class PackUi {

	/** The export destination folder / an imported zip file / a whole pack folder / a shader
	 *  library file. */
	static final int PICK_EXPORT = 40, PICK_IMPORT_ZIP = 41, PICK_IMPORT_DIR = 42,
			PICK_IMPORT_LIB = 43;

	/** The game the last import/export pick was for, until the picker hands its result back. */
	private static Game pending;
	/** Run once a library import has succeeded. */
	private static Runnable pendingAgain;

	private PackUi() {}

	// One pack job per game at a time.
	private static final Set<String> busy = new HashSet<>();
	static synchronized boolean busy(String titleId) { return busy.contains(titleId); }
	/**
	 * HashSet.add returns false when the title is already in the set, so run can refuse a second
	 * job with one call; give is called from run's UI-thread callback once the job ends.
	 */
	private static synchronized boolean take(String titleId) { return busy.add(titleId); }
	private static synchronized void give(String titleId) { busy.remove(titleId); }

	/**
	 * The shared precondition of every pick and run method. When needAccess returns true this
	 * returns false with no message of its own; the busy and running cases report an error naming
	 * the game.
	 */
	private static boolean ready(MainActivity a, Game g) {
		if (a.needAccess()) {
			return false;
		}
		if (busy(g.titleId)) {
			a.error(Tx.s(R.string.err_pack_still_working, g.name));
			return false;
		}
		if (SaveUi.gameRunning(a, g)) {
			a.error(Tx.s(R.string.err_game_running_stop_first, g.name));
			return false;
		}
		return true;
	}

	/** Zip a game's pack, the player picks the folder to save it to. */
	static void exportPick(MainActivity a, Game g) {
		if (!ready(a, g)) {
			return;
		}
		// Check BEFORE asking for the folder: there is no point in picking one when there's
		// nothing to export.
		try {
			// The parsed pack is thrown away; the call only proves a readable pack exists, and its
			// exception message becomes part of the error.
			Pack.read(new File(g.packDir));
		} catch (IOException e) {
			a.error(Tx.s(R.string.err_no_pack_to_export, e.getMessage()));
			return;
		}
		// Only one pick can be pending: a second pick before the first result arrives overwrites
		// the game.
		pending = g;
		a.pickFolder(PICK_EXPORT, Tx.s(R.string.prepare_pick_the_folder_for_the));
	}

	/** Pull a pack into a game: a zip made by an export, or a pack folder, each picked by the
	 *  player. */
	static void importPick(MainActivity a, Game g) {
		if (!ready(a, g)) {
			return;
		}
		new PadFocus.Builder(a).setTitle(Tx.s(R.string.prepare_import_pack_from, g.name))
				.setItems(new String[] { Tx.s(R.string.prepare_a_zip_file_made_by),
								Tx.s(R.string.prepare_a_pack_folder_with_pack) },
						(dlg, which) -> {
							// The game is stored only once an item is chosen, so cancelling the
							// dialog leaves pending as it was; item 0 is the zip, item 1 the
							// folder.
							pending = g;
							if (which == 1) {
								a.pickFolder(PICK_IMPORT_DIR, Tx.s(R.string.common_pick_the_pack_folder_the));
							} else {
								Toast.makeText(a, Tx.s(R.string.prepare_pick_the_pack_s_zip), Toast.LENGTH_LONG).show();
								// the document picker, opened at the root of the primary storage
								android.content.Intent dp = new android.content.Intent(
										android.content.Intent.ACTION_OPEN_DOCUMENT)
										.addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("*/*");
								dp.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI,
										android.net.Uri.parse(
												"content://com.android.externalstorage.documents/document/primary%3A"));
								// The chosen document comes back through documentResult under
								// PICK_IMPORT_ZIP.
								a.startActivityForResult(dp, PICK_IMPORT_ZIP);
							}
						})
				.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}

	/** Reads the pack extras of an incoming intent; none of them is acted on here. */
	static void fromIntent(MainActivity a, android.content.Intent it) {
		it.getStringExtra("pack_title");
		it.getStringExtra("pack_game");
		it.getStringExtra("pack_export");
		it.getStringExtra("pack_import");
	}

	/** Ask the player for a shader library file for the game; the pick comes back in
	 *  documentResult. */
	static void importLibraryPick(MainActivity a, Game g, Runnable again) {
		if (!ready(a, g)) {
			return;
		}
		// Both fields are read and cleared together by documentResult for PICK_IMPORT_LIB.
		pending = g;
		pendingAgain = again;
		Toast.makeText(a, Tx.s(R.string.prepare_pick_the_game_s_dmsh), Toast.LENGTH_LONG).show();
		a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*"), PICK_IMPORT_LIB);
	}

	/** Copy the picked library into a staging file in the pack's shaders folder, check its header,
	 *  then move it into the version folder it names, next to a stamp of the inputs it was built
	 *  from. A bad pick leaves the pack untouched. */
	private static void importLibraryRun(MainActivity a, Game g, Uri doc, Runnable again) {
		if (!ready(a, g)) {
			return;
		}
		// The staging file sits inside the shaders folder, so the final rename into v-<chain>
		// moves within the same folder tree.
		File dir = new File(g.packDir), shaders = new File(dir, "shaders"), staging = new File(shaders,
				".import-dmsh_vk.lib.tmp");
		// Read on the UI thread before the work starts; a null profile passes null shader inputs
		// to the header check.
		Profile prof = Pack.profileFor(dir, g.titleId);
		run(a, g, Tx.s(R.string.prepare_importing_the_shader_library), () -> {
			if (!dir.isDirectory()) {
				throw new IOException("the game has no pack folder yet (" + dir
						+ "): prepare it, or import a whole pack, first");
			}
			if (!shaders.isDirectory() && !shaders.mkdirs()) {
				throw new IOException("the pack's shaders folder cannot be made (" + shaders + ")");
			}
			// refuse up front when the pack's storage can't take the library plus some headroom
			long want = -1;
			// The size comes from the provider's OpenableColumns.SIZE; when it is missing or the
			// query fails, want stays -1 and the space guard below is skipped.
			try (Cursor c = a.getContentResolver().query(doc, new String[] { OpenableColumns.SIZE }, null, null,
					null)) {
				if (c != null && c.moveToFirst() && !c.isNull(0)) {
					want = c.getLong(0);
				}
			} catch (RuntimeException ignored) {
				// the size is advisory: the copy below fails on its own if it must
			}
			// The headroom is 64 MiB: a 100 MiB library needs at least 164 MiB usable in the
			// shaders folder.
			if (want >= 0 && shaders.getUsableSpace() < 64L * 1024 * 1024 + want) {
				throw new IOException("the library needs " + SaveStore.size(want) + ", and the pack's storage has "
						+ SaveStore.size(shaders.getUsableSpace()) + " free");
			}
			// Removes any staging file left by an earlier run before the copy starts.
			staging.delete();
			try (InputStream in = a.getContentResolver().openInputStream(doc);
					FileOutputStream out = new FileOutputStream(staging)) {
				if (in == null) {
					throw new IOException("the file cannot be opened");
				}
				byte[] buf = new byte[1 << 20];
				int n;
				// Copies in 1 MiB chunks until read returns -1 at the end of the stream.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// Forces the bytes to storage before the header is read and the file is renamed
				// into place.
				out.getFD().sync();
			}
			try {
				// refuse a library built for another game, version or profile
				ShaderLibs.Header h = ShaderLibs.header(staging);
				// importProblem returns null when the library fits this game, the fixed
				// identifiers passed here and the profile's inputs; any other value is the reason,
				// which becomes the error.
				String wrong = ShaderLibs.importProblem(h, staging.length(), g.titleId, "ffef6249a256",
						"4e5aa1485a71", "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6 674db0a4ff79",
						prof == null ? null : prof.shaderInputs);
				if (wrong != null) {
					throw new IOException(wrong);
				}
				// The folder name comes from the library's own header, and the same vkChain is
				// returned as ver to the callback.
				File dest = new File(shaders, "v-" + h.vkChain), lib = new File(dest, "dmsh_vk.lib");
				if (!dest.isDirectory() && !dest.mkdirs()) {
					throw new IOException("the folder " + dest + " cannot be made");
				}
				// final re-check: a game started during the copy must not have its library replaced
				if (SaveUi.gameRunning(a, g)) {
					throw new IOException(g.name + " was started meanwhile");
				}
				// the stamp lands BEFORE the library
				File stamp = new File(dest, "inputs.tsv"), stampTmp = new File(dest, "inputs.tsv.tmp");
				// Writing to inputs.tsv.tmp and then renaming means inputs.tsv is never seen
				// half-written; if the library rename then fails, the new stamp stays behind.
				Files.write(stampTmp.toPath(),
						("# the game and the profile inputs this library was built from (dm/gfx/tools/dmsh_chain.py inputs)\n"
								+ "game\t" + h.game + "\ninputs\t" + h.inputs + "\n")
								.getBytes(StandardCharsets.UTF_8));
				if (!stampTmp.renameTo(stamp)) {
					throw new IOException("the library's stamp cannot be written in " + dest);
				}
				if (!staging.renameTo(lib)) {
					throw new IOException("the library cannot be moved into " + dest);
				}
				return h.vkChain;
			} finally {
				// After a successful rename the staging file no longer exists, so this only
				// removes the copy when a check or rename failed, leaving the pack as it was.
				staging.delete();
			}
		}, (ver, err) -> {
			if (err != null) {
				// The error is capitalised, and a period is added only when it lacks one.
				Ui.explain(a, Tx.s(R.string.prepare_shader_library_not_imported),
								Tx.s(R.string.prepare_sentence_nothing_in_pack_changed, PrepareText.capital(err) + (err.endsWith(".") ? "" : ".")), "Pack folder: " + dir)
						.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
			// the note depends on whether the pack now has a library this app version can use
			String note = Pack.libraryProblem(dir, g.titleId) == null ? Tx.s(R.string.prepare_it_is_this_app_version)
					: Tx.s(R.string.prepare_library_of_version, ver);
			Ui.explain(a, Tx.s(R.string.prepare_shader_library_imported), Tx.s(R.string.prepare_library_imported_note, note), "Into: "
							+ new File(shaders, "v-" + ver + "/dmsh_vk.lib"))
					.setPositiveButton(android.R.string.ok, null).show();
			// again runs only on success, after the result dialog is shown.
			if (again != null) {
				again.run();
			}
			a.refresh();
		});
	}

	/** A document picker result: true if the request was one of the pack picks. */
	static boolean documentResult(MainActivity a, int rq, Uri uri) {
		// The library pick has its own pending pair. Both fields are cleared before any work, so a
		// repeated result cannot reuse them, and a result with no pending game is still claimed as
		// handled.
		if (rq == PICK_IMPORT_LIB) {
			Game g = pending;
			Runnable again = pendingAgain;
			pending = null;
			pendingAgain = null;
			if (g != null) {
				importLibraryRun(a, g, uri, again);
			}
			return true;
		}
		if (rq != PICK_IMPORT_ZIP) {
			return false;
		}
		Game g = pending;
		pending = null;
		if (g == null) {
			return true;
		}
		// the zip is read by path, so the document must be a file on the storage
		String path = PathUtil.documentToPath(uri);
		// A null path means the document has no file path on the storage, and the zip import
		// cannot read it.
		if (path == null) {
			a.error(Tx.s(R.string.err_file_not_on_storage_path, uri));
			return true;
		}
		importRun(a, g, new File(path));
		return true;
	}

	/** A folder picker result: true if the request was a pack export/import. */
	static boolean activityResult(MainActivity a, int rq, File dir) {
		// Both folder picks share this entry; any other request code is left for other handlers.
		if (rq != PICK_EXPORT && rq != PICK_IMPORT_DIR) {
			return false;
		}
		Game g = pending;
		pending = null;
		if (g == null) {
			return true;
		}
		if (rq == PICK_EXPORT) {
			exportRun(a, g, dir);
		} else {
			importRun(a, g, dir);
		}
		return true;
	}

	/** Recursive byte size for the free-space guards. */
	private static long size(File f) {
		// A plain file counts its length, and a folder counts the sum of everything inside it; an
		// unreadable folder (listFiles null) counts as 0.
		if (!f.isDirectory()) {
			return f.length();
		}
		long total = 0;
		File[] all = f.listFiles();
		if (all != null) {
			for (File c : all) {
				total += size(c);
			}
		}
		return total;
	}

	/** Run the zip work off the UI thread behind a "please wait" dialog. */
	private static void exportRun(MainActivity a, Game g, File dest) {
		if (!ready(a, g)) {
			return;
		}
		File pack = new File(g.packDir);
		run(a, g, "Exporting " + g.name + "'s pack…", () -> {
			// the zip needs the pack's size plus some headroom in spare room on the destination
			long need = size(pack);
			// The guard adds 64 MiB of headroom and runs only when dest is an existing folder;
			// otherwise PackZip.export reports the problem itself.
			if (dest.isDirectory() && dest.getUsableSpace() < 64L * 1024 * 1024 + need) {
				throw new IOException("the zip needs " + SaveStore.size(need) + ", and " + dest + " has "
						+ SaveStore.size(dest.getUsableSpace()) + " free");
			}
			// The returned zip File is cast back in the done callback below.
			return PackZip.export(pack, dest);
		}, (out, err) -> {
			if (err != null) {
				a.error(Tx.s(R.string.err_no_pack_exported, err, pack));
			} else {
				File zip = (File) out;
				new PadFocus.Builder(a).setTitle(Tx.s(R.string.prepare_pack_exported)).setMessage(
								Tx.s(R.string.prepare_pack_exported_message, zip.toString(), SaveStore.size(zip.length()))).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** Stage + verify + swap, off the UI thread. */
	private static void importRun(MainActivity a, Game g, File src) {
		if (!ready(a, g)) {
			return;
		}
		// Both folders are resolved on the UI thread; live is the game's pack location in app
		// storage, and the swap replaces it.
		File packs = AppStorage.packs(a), live = AppStorage.pack(a, new File(g.gameDir), g.titleId);
		run(a, g, "Importing " + g.name + "'s pack…", () -> {
			// staging copies the pack to the app's storage, so it needs its size plus headroom there
			long need = size(src);
			// The staging guard needs 256 MiB of headroom on the storage holding packs, and it is
			// skipped when packs has no parent folder.
			if (packs.getParentFile() != null && packs.getParentFile().getUsableSpace() < 256L * 1024 * 1024
					+ need) {
				throw new IOException("the pack needs " + SaveStore.size(need) + ", and the app's storage has "
						+ SaveStore.size(packs.getParentFile().getUsableSpace()) + " free");
			}
			// one writer on the pack at a time: an unfinished Prepare job of this game blocks it
			File stale = Job.remembered(a);
			// The import is refused only when the remembered job targets this same live pack and
			// its state is anything but "done".
			if (stale != null && stale.isFile()) {
				Job st = Job.read(stale);
				if (SaveStore.same(st.pack(), live) && !"done".equals(st.state())) {
					throw new IOException("a Prepare job of this game writes to " + live + " ("
							+ st.statusText(false) + Tx.s(R.string.prepare_let_it_finish_or_forget));
				}
			}
			// stage copies src into a new folder under packs and returns it as a Pack; the live
			// pack is not touched yet.
			Pack imported = PackZip.stage(src, packs, g.titleId);
			try {
				// blocking returns null when the staged pack may replace the live one, else the
				// reason.
				String problem = PackCheck.blocking(a, imported, new File(g.gameDir));
				if (problem != null) {
					throw new IOException(problem);
				}
				// final re-check right before the swap: a running game must keep its pack
				if (SaveUi.gameRunning(a, g)) {
					throw new IOException(g.name + " was started meanwhile");
				}
				PackZip.swapIn(imported.dir, live); // the live pack is replaced only now
			} finally {
				// swapIn may already have moved the staged folder away, hence the exists check
				// before deleting.
				if (imported.dir.exists()) {
					SaveStore.deleteTree(imported.dir);
				}
			}
			return live;
		}, (out, err) -> {
			if (err != null) {
				// the first paragraph of the error up front, the rest and the pack path below
				int cut = err.indexOf("\n\n");
				String summary = cut > 0 ? err.substring(0, cut) : err;
				Ui.explain(a, Tx.s(R.string.prepare_pack_not_imported), Tx.s(R.string.prepare_sentence_nothing_changed, PrepareText.capital(summary)
								+ (summary.endsWith(".") ? "" : ".")), (cut > 0 ? err.substring(cut + 2) + "\n" : "") + "Pack folder: "
								+ live).setPositiveButton(android.R.string.ok, null).show();
			} else {
				// the picked-pack override is dropped, and the pack folder preference too when it
				// was that same folder
				String oldImport = Folders.pickedPack(a, g.titleId);
				Folders.pickedPack(a, g.titleId, null);
				if (oldImport != null && oldImport.equals(Prefs.folder(a, "pack"))) {
					Prefs.folder(a, "pack", null);
				}
				// After the overrides are dropped, the game's pack is recorded as the live folder.
				Folders.setPack(a, g.titleId, live);
				String lib = Pack.libraryProblem(live, g.titleId);
				// The note chain picks one of four cases: a library this app version can use, an
				// older playable or legacy library, shaders built on demand, or else the problem
				// text with the offer of a fix.
				String shaderNote = lib == null ? Tx.s(R.string.prepare_has_this_apps_library, "ffef6249a256")
						: (Pack.playableLibrary(live, g.titleId) != null
								|| Pack.legacyLibrary(live, g.titleId) != null) ? Tx.s(R.string.prepare_its_shaders_are_of_an)
								// shaders built on demand while the game runs are a playable state too
								: Pack.shadersOnDemand(live, g.titleId, Prefs.layerEnv(a, g.titleId))
										? ShaderState.onDemandNote(Pack.isDump(new File(g.gameDir)))
										: lib + " " + Tx.s(R.string.prepare_card_offers_fix);
				Ui.explain(a, Tx.s(R.string.prepare_pack_imported), shaderNote, "Pack folder: "
								+ live + (oldImport != null ? "\n" + Tx.s(R.string.prepare_old_pack_folder_kept, oldImport) : ""))
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** The work both directions share: run off the UI thread behind a please-wait dialog, hand the
	 *  outcome back on the UI thread (exactly one of the two values is non-null). */
	interface Work {
		Object run() throws IOException;
	}

	/**
	 * Receives the Work's return value as ok, or the caught exception's message as err.
	 */
	interface Done {
		void done(Object ok, String err);
	}

	private static void run(MainActivity a, Game g, String msg, Work w, Done done) {
		// When the title already has a job, nothing happens: no dialog, and done is never called.
		if (!take(g.titleId)) {
			return;
		}
		// The wait dialog cannot be cancelled, so it stays until the UI-thread callback dismisses
		// it.
		AlertDialog wait = new PadFocus.Builder(a).setMessage(msg).setCancelable(false).show();
		new Thread(() -> {
			Object ok = null;
			String err = null;
			try {
				ok = w.run();
			} catch (IOException | RuntimeException e) {
				err = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			final Object fok = ok;
			final String ferr = err;
			a.runOnUiThread(() -> {
				// The busy mark is released before done runs, so a callback such as again can
				// start another pack job for the same title.
				give(g.titleId);
				wait.dismiss();
				done.done(fok, ferr);
			});
		}, "nx-pack-zip").start();
	}
}
