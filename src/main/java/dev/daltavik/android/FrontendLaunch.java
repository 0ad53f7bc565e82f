/*
 * Handles launches from outside the app: a title ID extra, a data address or a "game" extra are
 * resolved to a stored game or a file, which then starts GameActivity, opens MainActivity, or ends
 * in an error dialog. onCreate checks in order: a recent-game shortcut, a picked file, storage
 * access, a title ID, then a file path. Reading the file and checking the pack run on a background
 * thread, and results come back through runOnUiThread, where they are dropped once the activity is
 * finishing. Each path ends by finishing this activity.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Starts a game that a frontend or a shortcut sends by file, content address or title ID. What cannot be played
 * goes to the home screen or ends in an error dialog.
 */
public final class FrontendLaunch extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A non-null saved state means recreation, and the original request must not start a game
        // twice.
        if (saved != null) {
            // Recreated by the system: the launch request was already handled.
            finish();
            return;
        }
        Intent intent = getIntent();
        String titleId = Frontend.titleId(intent.getStringExtra("title_id"));
        // A launch through the recent-game component picks the entry of this title, matched
        // case-insensitively, with the largest use time; on equal times the first one listed
        // stays.
        if (intent.getComponent() != null
                && Shortcuts.recentActivity(this).equals(intent.getComponent().getClassName())) {
            // The most recently used entry of this title.
            Game recent = null;
            for (Game candidate : Game.load(this)) {
                if (candidate.titleId.equalsIgnoreCase(titleId) && (recent == null || candidate.used > recent.used)) {
                    recent = candidate;
                }
            }
            if (recent == null) {
                home(null);
                return;
            }
            // auto=true makes an unreadable game go home without its file.
            byGame(recent, true);
            return;
        }
        // Without a title ID, a game that was picked as a file may be behind the address.
        Game picked = titleId == null ? pickedGame(intent) : null;
        if (picked != null) {
            byGame(picked, false);
            return;
        }
        // Without all-files access, only a title ID whose game was copied into the app's storage
        // goes on; everything else gets a toast and the home screen.
        if (!Environment.isExternalStorageManager() && !copiedGame(titleId)) {
            Toast.makeText(this, Tx.s(R.string.err_turn_on_all_files_access, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            home(null);
            return;
        }
        if (titleId != null) {
            byTitleId(titleId);
            return;
        }
        String path = pathOf(intent);
        if (path == null) {
            fail(intent.getData() != null
                    ? Tx.s(R.string.err_the_frontend_sent) + intent.getData() + Tx.s(R.string.err_which_is_not_a_file)
                    : Tx.s(R.string.err_the_frontend_sent_no_game));
            return;
        }
        File game = new File(Frontend.normal(path));
        // Checked before existence, so a name in the wrong case gets its own message.
        if (Nup.wrongCase(game)) {
            fail(game.getName() + Tx.s(R.string.err_rename_it_so_that_its));
            return;
        }
        if (!game.exists()) {
            fail(game + Tx.s(R.string.err_is_not_there_the_frontend) + path + ").");
            return;
        }
        if (!game.canRead()) {
            fail(game + Tx.s(R.string.err_cannot_be_read_check_that));
            return;
        }
        // The title ID is read from the file itself, off the UI thread.
        new Thread(() -> {
            String trouble;
            String given = null;
            try {
                // Reading the file may block, which is why this runs on its own thread.
                given = Pack.playableIdOf(game);
                trouble = null;
            } catch (IOException e) {
                trouble = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // ready also runs on this thread; null means the file cannot be played now, and the
            // home screen receives the file so it can be added.
            Game ready = trouble == null ? ready(game, given) : null;
            // An effectively final copy for the UI-thread lambda.
            String now = trouble;
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                if (now != null) {
                    fail(now);
                } else if (ready != null) {
                    play(ready);
                } else {
                    home(game);
                }
            });
        }, "nx-frontend").start();
    }

    /** A game that was picked as a file, matched by its content address or else by its file name, or null. */
    private Game pickedGame(Intent intent) {
        Uri uri = intent.getData();
        // A content address is first matched against the stored addresses of picked files.
        if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            for (Game game : Game.load(this)) {
                if (uri.toString().equals(PickedNup.uriOf(this, new File(game.gameDir)))) {
                    return game;
                }
            }
        }
        String path = pathOf(intent);
        if (path == null && uri != null) {
            path = uri.getLastPathSegment();
        }
        if (path == null) {
            return null;
        }
        File game = new File(Frontend.normal(path));
        // With all-files access and a readable file, no name match is made and the normal path
        // handles it; otherwise a picked file is matched by name.
        return Environment.isExternalStorageManager() && game.canRead() ? null
                : PickedNup.byName(this, game.getName());
    }

    /** Whether a game of this title was copied into the app's own storage. */
    private boolean copiedGame(String titleId) {
        if (titleId == null) {
            return false;
        }
        for (Game game : Game.load(this)) {
            if (game.titleId.equalsIgnoreCase(titleId)
                    && CopyPlan.inApp(AppStorage.root(this), game.gameDir)) {
                return true;
            }
        }
        return false;
    }

    /** The file path behind an intent, whatever address it came in. */
    private String pathOf(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // file addresses are turned into a path by Frontend.fileUri.
                return Frontend.fileUri(uri.toString());
            }
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String path = PathUtil.documentToPath(uri);
                if (path != null) {
                    return path;
                }
                // Some frontends embed the real path in the content address; it is used only where that file exists.
                String embedded = Frontend.embeddedPath(uri.getPath());
                if (embedded != null && new File(Frontend.normal(embedded)).exists()) {
                    return embedded;
                }
            }
            return null;
        }
        // An intent without data may carry an absolute path in the "game" extra.
        String extra = intent.getStringExtra("game");
        // Only an absolute path is accepted.
        return extra != null && extra.startsWith("/") ? extra : null;
    }

    /** The game entry for this file once its pack is there and fit to play, added to the list if new; else null. */
    private Game ready(File game, String titleId) {
        // Returns null at the first failing check: no profile, no pack folder, a busy save, a pack
        // of another title, no romfs, a blocking pack check, or a library block.
        if (Profile.missing(titleId, "This game") != null) {
            return null;
        }
        List<Game> games = Game.load(this);
        // Matches by title, path and key, and the first match is used.
        List<Integer> known = GameList.matches(games, titleId, game.getPath(),
                Game.key(game.getPath(), titleId), Game::key);
        Game existing = known.isEmpty() ? null : games.get(known.get(0));
        // A known entry keeps its pack as stored; a new file gets one from Folders.packFor.
        File usable = existing != null ? new File(existing.packDir) : Folders.packFor(this, game, titleId);
        if (usable == null || SaveUi.busy(titleId)) {
            return null;
        }
        Pack pack;
        try {
            pack = Pack.read(usable);
            if (!pack.titleId.equalsIgnoreCase(titleId)) {
                return null;
            }
            // A .nup game is checked through romfsPath, anything else through romfs.
            if (Nup.isNup(game)) {
                if (pack.romfsPath(game) == null) {
                    return null;
                }
            } else if (pack.romfs(game) == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        if (PackCheck.blocking(this, pack, game) != null
                || Pack.libraryBlock(usable, titleId, Prefs.layerEnv(this, titleId)) != null) {
            return null;
        }
        if (existing != null) {
            return existing;
        }
        // The name comes from the pack, the title ID where it has none.
        return Game.put(this, new Game(titleId, pack.name.isEmpty() ? titleId : pack.name,
                game.getPath(), usable.getPath()));
    }

    /** Starts a game by title ID, only one that is already in the list. */
    private void byTitleId(String titleId) {
        // The first listed entry with this title ID, case ignored, is used, whatever its use time.
        for (Game game : Game.load(this)) {
            if (!game.titleId.equalsIgnoreCase(titleId)) {
                continue;
            }
            byGame(game, false);
            return;
        }
        fail(Tx.s(R.string.err_no_game_with_title_id) + titleId + Tx.s(R.string.err_is_on_home_add_it)
                + getString(R.string.app_name) + " first, or send the game's file instead.");
    }

    private void byGame(Game game, boolean auto) {
        File gameDir = new File(game.gameDir);
        new Thread(() -> {
            // A picked file must have no problem; otherwise a shortcut launch needs a readable game.
            Game ready = (PickedNup.is(this, game.gameDir)
                    ? PickedNup.problem(this, gameDir) != null
                    : auto && !gameDir.canRead())
                    ? null : ready(gameDir, game.titleId);
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                if (ready != null) {
                    play(ready);
                } else {
                    // Automatic launches go home without handing over the file.
                    home(auto ? null : gameDir);
                }
            });
        }, "nx-frontend").start();
    }

    private void play(Game game) {
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", game.titleId)
                .putExtra("name", game.name)
                .putExtra("game", game.gameDir)
                .putExtra("pack", game.packDir)
        );
        // Recorded after the start request, then this activity finishes.
        GameReturn.remember(this, game.titleId, game.name, game.gameDir, game.packDir);
        finish();
    }

    /** Back to the home screen, handing over the game file where there is one. */
    private void home(File game) {
        Intent home = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (game != null) {
            home.putExtra("frontend_game", game.getPath());
        }
        startActivity(home);
        finish();
    }

    private void fail(String why) {
        // Finishing on dismiss closes this activity whichever way the dialog goes away.
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Tx.s(R.string.err_cannot_start_the_game))
                .setMessage(why)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
