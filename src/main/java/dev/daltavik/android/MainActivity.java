/*
 * The launcher activity and the one screen of the app's main process. It draws four pages into the
 * same content view: Home (one card per stored game, laid out by HomeLayout over the banana
 * background), a game's page (GameSettings, plus the Saves and Storage tabs drawn here), the
 * Advanced page (AdvancedPage) and the app's Settings page. It adds games (a dump folder, a picked
 * .nup/.nsp, a copy into the app, a file a frontend handed over), plays them through GameActivity
 * after the pre-launch checks, starts shader Prepares in PackService and follows their progress
 * over a bound Messenger, showing it on the game's card and in the job's sheet, where the user
 * pauses, resumes, fixes or forgets it. Every picker the pages open returns here, and
 * onActivityResult hands each result to the class that asked for it by its request code.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Home, a game's page, the Advanced and Settings pages, and the way into a game. */
public final class MainActivity extends Activity {

    /**
     * The pickers this activity opens for itself. The pages' own codes (Folders 20-21, PackUi
     * 40-43, GameCopy 50, CheatsUi 60-62, ModsUi 63, Covers 64, SaveUi 78-80) are left to their classes.
     */
    private static final int PICK_DUMP = 70, PICK_NUP = 71, PICK_COPY_FILE = 72, PICK_SOUND = 73,
            PICK_DLL = 74, PICK_PICTURE = 75, PICK_DRIVER = 76, PICK_USER_PHOTO = 77, PICK_KEYS = 81;
    /** A gone game's dump picked again, as a folder or as a file. */
    private static final int PICK_AGAIN_DIR = 84, PICK_AGAIN_FILE = 85;

    /** The pages, in the order back leaves them: Advanced and Settings, then a game, then Home. */
    private static final int HOME = 0, GAME = 1, ADVANCED = 2, SETTINGS = 3;

    /** Status kinds kept as the status line's tag: a problem, and a routine state. */
    private static final int PROBLEM = 2, QUIET = 4;

    /**
     * What a card shows, kept as the tag of the tile and of the card HomeLayout wraps it in. The
     * status line st may stay hidden: HomeLayout only reads its text into the caption, or the
     * work line while a Prepare of the game runs.
     */
    static final class TileInfo {
        String name;
        String version;
        TextView sub;
        TextView st;
        boolean work;
        String workLine;
        View ov;
        TextView ot;
        ProgressBar pb;
        View ring;
        View badge;
        /** The stored game the card stands for. */
        Game game;
    }

    private FrameLayout root;
    private BananaBackgroundView background;
    private LinearLayout screen;
    private HintBar hints;
    private int page = HOME;
    /** The user whose photo the picker was opened for. */
    private String photoFor;
    /** The gone game whose dump the picker was opened for. */
    private Game relink;
    /** The game whose page is shown, or the game the Advanced page came from. */
    private Game open;
    /** The scrolling part of the game page, kept so a rebuild stays where the user was. */
    private ScrollView scroll;
    /** Where the Advanced page returns to. */
    private int advancedFrom = HOME;
    private String advancedId, advancedTitle;
    /** The Home tile area and the cards in it. */
    private LinearLayout tiles;
    private final List<TileInfo> cards = new ArrayList<>();
    private View selected;
    /** Each status pass has a number; a pass that a newer one replaced drops its results. */
    private int pass;
    /** The newest state of each Prepare this screen has heard of, by the job's pack folder. */
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, Boolean> alive = new HashMap<>();
    /** The open Prepare sheet, its column, and its job file's path; the column is null when shut. */
    private android.app.AlertDialog sheet;
    private LinearLayout sheetBody;
    private String sheetFor;

    /** PackService's replies: MSG_STATE carries the job's JSON, its file and whether it runs. */
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), m -> {
        if (m.what != PackService.MSG_STATE) return false;
        Bundle data = m.getData();
        String file = data.getString("file");
        Job job = file == null ? null : Job.of(new File(file), data.getString(PackService.EXTRA_JOB));
        if (job != null) jobState(job, data.getBoolean("alive"));
        return true;
    }));
    private Messenger service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder == null) return;
            service = new Messenger(binder);
            send(PackService.MSG_REGISTER);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Logs.init(this);
        // A plain launcher open while the last game still runs goes straight back to it.
        if (saved == null && GameReturn.back(this, getIntent())) {
            finish();
            return;
        }
        root = new FrameLayout(this);
        background = new BananaBackgroundView(this);
        background.setLook(Prefs.background(this));
        background.setOnPop(() -> Prefs.addBananaPopped(this));
        root.addView(background, new FrameLayout.LayoutParams(-1, -1));
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        hints = new HintBar(this);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = Ui.dp(this, 12);
        root.addView(hints, hp);
        setContentView(root);
        theme();
        PadFocus.watch(getWindow());
        Updater.onStart(this);
        showHome();
        handle(getIntent());
        // Flags 0: the connection comes up only while PackService runs, and never starts it.
        bindService(new Intent(this, PackService.class), connection, 0);
        // As the app opens, a Prepare that Android ended goes on, or the games waiting for one.
        if (saved == null && (PackService.active(this) != null || !PackService.queued(this).isEmpty())) {
            startForegroundService(new Intent(this, PackService.class).setAction(PackService.ACTION_RESUME_QUEUE));
        }
        Context app = getApplicationContext();
        new Thread(() -> {
            CompanionFile.installBundled(app);
            // Merging duplicate entries reads packs, so it runs here; Home is redrawn if it did.
            if (Game.collapse(app)) runOnUiThread(() -> {
                if (!isDestroyed()) refresh();
            });
        }, "nx-home-start").start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (GameReturn.back(this, intent)) return;
        handle(intent);
    }

    /** The extras another part of the app hands to Home. */
    private void handle(Intent intent) {
        if (intent == null) return;
        PackUi.fromIntent(this, intent);
        // A file a frontend could not play yet: Home adds it.
        String handed = intent.getStringExtra("frontend_game");
        if (handed != null) {
            intent.removeExtra("frontend_game");
            addFrom(new File(handed));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        background.setRunning(true);
        Updater.resume(this);
        GameReturn.homeInRecents(this, true);
        // On the dual-screen handheld, Home moves back up when it was opened on the lower screen.
        if (ThorLowerScreen.supported()) ThorLowerScreen.keepOnTop(this);
        // Back from a game or a picker, the cards read their state again.
        if (page == HOME) statuses();
        hints();
        readyPrepares();
    }

    @Override
    protected void onPause() {
        background.setRunning(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (root != null) {
            send(PackService.MSG_UNREGISTER);
            unbindService(connection);
            Updater.changed = null;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Home

    /** Draws Home: the top bar, then the cards, or the add-a-game prompt when there are none. */
    private void showHome() {
        page = HOME;
        open = null;
        scroll = null;
        screen.removeAllViews();
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 6));
        TextView title = Ui.text(this, getString(R.string.app_name), 22, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        bar.addView(title, Ui.weight());
        bar.addView(barButton(R.drawable.ic_add, Tx.s(R.string.home_add_game), v -> addGame()));
        bar.addView(barButton(R.drawable.ic_settings, Tx.s(R.string.home_settings),
                v -> showSettings()));
        screen.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        tiles = new LinearLayout(this);
        tiles.setOrientation(LinearLayout.VERTICAL);
        screen.addView(tiles, new LinearLayout.LayoutParams(-1, 0, 1f));
        cards.clear();
        selected = null;
        List<Game> games = ordered(Game.load(this));
        if (games.isEmpty()) {
            tiles.setGravity(Gravity.CENTER);
            tiles.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), Ui.dp(this, 48));
            TextView prompt = Ui.text(this, Tx.s(R.string.home_add_a_game_to_start), 18,
                    R.color.bn_text, 700);
            prompt.setGravity(Gravity.CENTER);
            tiles.addView(prompt, new LinearLayout.LayoutParams(-2, -2));
            Ui.add(tiles, Ui.button(this, Tx.s(R.string.home_add_game), Ui.Kind.PRIMARY,
                    v -> addGame()), 16, Ui.wrap());
        } else {
            int mode = HomeLayout.mode(this);
            ViewGroup container = HomeLayout.container(this, tiles, mode);
            for (Game g : games) HomeLayout.add(this, container, mode, tile(g));
            statuses();
        }
        hints();
    }

    /** A button of the home bar: its icon, drawn small so the title keeps its line, and its word. */
    private View barButton(int icon, String label, View.OnClickListener l) {
        TextView b = (TextView) Ui.action(this, icon, label, Ui.Kind.TONAL, l);
        Drawable small = b.getCompoundDrawablesRelative()[0];
        small.setBounds(0, 0, Ui.dp(this, 20), Ui.dp(this, 20));
        b.setCompoundDrawablesRelative(small, null, null, null);
        b.setPaddingRelative(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.setMarginStart(Ui.dp(this, 6));
        b.setLayoutParams(lp);
        return b;
    }

    /** The games in the user's order; games the order does not name keep their place at the end. */
    private List<Game> ordered(List<Game> games) {
        List<String> order = Prefs.gameOrder(this);
        List<Game> out = new ArrayList<>(games);
        // A stable sort: the rank is the position of the entry's id, or of its bare title id as
        // older orders stored it.
        out.sort((a, b) -> Integer.compare(rank(order, a), rank(order, b)));
        return out;
    }

    private static int rank(List<String> order, Game g) {
        int at = order.indexOf(g.orderId());
        if (at < 0) at = order.indexOf(g.titleId);
        return at < 0 ? Integer.MAX_VALUE : at;
    }

    /** A game's tile: the art, an overlay with the job's text and bar, a ring, a badge and the status. */
    private FrameLayout tile(Game g) {
        TileInfo ti = new TileInfo();
        ti.game = g;
        ti.name = g.name;
        FrameLayout tile = new FrameLayout(this);
        tile.setTag(ti);
        TextView art = Ui.tile(this, g.name, 56);
        art.setTextSize(40);
        tile.addView(art, new FrameLayout.LayoutParams(-1, -1));
        boolean covered = Covers.show(art, g);
        GameMeta.load(new File(g.gameDir), meta -> {
            if (meta.icon != null && !covered) Ui.tileIcon(art, meta.icon);
            if (meta.version != null) {
                ti.version = meta.version;
                HomeLayout.caption(ti);
            }
        });
        FrameLayout ov = new FrameLayout(this);
        ov.setBackground(Ui.round((Ui.col(this, R.color.bn_card) & 0xffffff) | 0xd8000000, 0, 0, 0));
        ov.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 6));
        ov.setVisibility(View.GONE);
        TextView ot = Ui.text(this, "", 11, R.color.bn_text, 700);
        ot.setMaxLines(2);
        ov.addView(ot, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        ProgressBar pb = Ui.progress(this);
        pb.setMax(100);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 6), Gravity.BOTTOM);
        pp.topMargin = Ui.dp(this, 30);
        ov.addView(pb, pp);
        tile.addView(ov, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        ProgressBar ring = new ProgressBar(this);
        ring.setIndeterminate(true);
        ring.setVisibility(View.GONE);
        tile.addView(ring, new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.CENTER));
        // Dark on the banana tile in both themes, with the tile's colour for its mark.
        TextView badge = Ui.text(this, "!", 12, R.color.bn_banana, 800);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(Ui.col(this, R.color.bn_on_banana), Ui.dp(this, 999), 0, 0));
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24),
                Gravity.TOP | Gravity.END);
        bp.setMargins(0, Ui.dp(this, 6), Ui.dp(this, 6), 0);
        tile.addView(badge, bp);
        TextView st = new TextView(this);
        st.setVisibility(View.GONE);
        tile.addView(st);
        ti.ov = ov;
        ti.ot = ot;
        ti.pb = pb;
        ti.ring = ring;
        ti.badge = badge;
        ti.st = st;
        status(ti, Tx.s(R.string.home_checking), QUIET);
        // A tap opens the game's page; holding it opens the game's menu.
        tile.setOnClickListener(v -> GameSettings.open(this, ti.game));
        tile.setOnLongClickListener(v -> {
            menu(ti.game);
            return true;
        });
        cards.add(ti);
        Job job = jobs.get(g.packDir);
        if (job != null) showJob(ti, job, Boolean.TRUE.equals(alive.get(g.packDir)));
        return tile;
    }

    /** Sets a card's status line and its kind, and the badge that marks a problem. */
    private static void status(TileInfo ti, String text, int kind) {
        ti.st.setTag(kind);
        ti.st.setText(text);
        ti.badge.setVisibility((kind & PROBLEM) != 0 && !ti.work ? View.VISIBLE : View.GONE);
    }

    /** The kind bits a card's status line was set with; 0 for a line never set. */
    static int kindOf(TextView status) {
        Object kind = status.getTag();
        return kind instanceof Integer ? (Integer) kind : 0;
    }

    /** Reads every card's state off the UI thread, since that reads packs and dumps. */
    private void statuses() {
        int now = ++pass;
        List<TileInfo> shown = new ArrayList<>(cards);
        Context app = getApplicationContext();
        new Thread(() -> {
            for (TileInfo ti : shown) {
                Object[] s = stateOf(app, ti.game);
                runOnUiThread(() -> {
                    if (now == pass && !isDestroyed()) status(ti, (String) s[0], (Integer) s[1]);
                });
            }
        }, "nx-home-status").start();
    }

    /** A game's status line and kind: file gone, not in this build, ready, or what its pack lacks. */
    static Object[] stateOf(Context c, Game g) {
        File game = new File(g.gameDir);
        if (gone(c, g)) return new Object[]{GameFile.goneText(game.getName()), PROBLEM};
        if (Profile.missing(g.titleId, g.name) != null) {
            return new Object[]{Tx.s(R.string.home_not_in_this_build), PROBLEM};
        }
        if (Game.ready(g)) return new Object[]{Tx.s(R.string.home_ready), QUIET};
        Job job = jobOf(g);
        if (job != null && !"done".equals(job.state())) {
            return new Object[]{Tx.s(R.string.home_preparing_not_finished), PROBLEM};
        }
        File pack = new File(g.packDir);
        try {
            if (Pack.read(pack).unfinishedModule() != null) {
                return new Object[]{Tx.s(R.string.home_pack_unfinished), PROBLEM};
            }
        } catch (IOException noPack) {
            return new Object[]{Tx.s(Pack.isDump(game) ? R.string.home_needs_preparing
                    : R.string.home_no_pack), PROBLEM};
        }
        return new Object[]{Tx.s(Pack.libraryProblem(pack, g.titleId) != null
                ? R.string.home_shaders_missing : R.string.home_no_usable_pack), PROBLEM};
    }

    /** Whether the game's dump folder or picked file is gone. */
    static boolean gone(Context c, Game g) {
        File game = new File(g.gameDir);
        // A file outside the app that the app cannot see at all may still be there.
        boolean visible = Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(c), g.gameDir);
        return PickedNup.is(c, g.gameDir) ? PickedNup.problem(c, game) != null
                : GameFile.gone(game.exists(), visible);
    }

    /** The card's focus and selection ring, with the card's corner radius; a new one per card. */
    Drawable ring(int radiusDp, boolean focused) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, frame(radiusDp));
        if (focused) states.addState(new int[]{android.R.attr.state_focused}, frame(radiusDp));
        return states;
    }

    private Drawable frame(int radiusDp) {
        return Ui.round(0, Ui.dp(this, radiusDp), Ui.dp(this, 3), Ui.col(this, R.color.bn_accent));
    }

    /** Makes a card the selected one; from the pad it also takes the focus and ticks. */
    void selectTile(View card, boolean fromPad) {
        if (selected != null && selected != card) selected.setSelected(false);
        selected = card;
        card.setSelected(true);
        if (fromPad) {
            card.requestFocus();
            UiSound.tick(this);
        }
    }

    /**
     * The selection follows the pad's focus: a card that takes the focus becomes the selected one,
     * and one that loses it to another control, out of touch mode, is no longer.
     */
    void cardFocus(View card, boolean has) {
        if (has) selectTile(card, false);
        else if (selected == card && !card.isInTouchMode()) {
            card.setSelected(false);
            selected = null;
        }
    }

    /** The hints of the page, while a pad is connected. */
    private void hints() {
        if (!HintBar.hasPad(this)) {
            hints.set();
            return;
        }
        if (page == HOME) hints.set(new String[]{"A", Tx.s(R.string.hint_open)},
                new String[]{"A", Tx.s(R.string.hint_options_hold)});
        else hints.set(new String[]{"L1 R1", Tx.s(R.string.hint_move)},
                new String[]{"B", Tx.s(R.string.hint_back)});
    }

    /** Reads the games again and redraws what is shown: Home, or the open game's page. */
    void refresh() {
        if (isDestroyed()) return;
        if (page == GAME && open != null) {
            // Folders may have pointed the game at another pack; the page follows the stored entry.
            for (Game g : Game.load(this)) {
                if (g.gameDir.equals(open.gameDir) && g.titleId.equalsIgnoreCase(open.titleId)) {
                    open = g;
                    break;
                }
            }
            drawGame(false);
        } else if (page == HOME) {
            showHome();
        }
    }

    /** What can be done with one game from its card. */
    private void menu(Game g) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(Tx.s(R.string.common_play));
        actions.add(() -> launch(g));
        labels.add(Tx.s(R.string.home_game_details));
        actions.add(() -> GameSettings.open(this, g));
        // A dump is prepared here into a pack; the game page then follows its shaders. A game
        // with an unfinished Prepare opens its sheet instead.
        Job job = jobFor(g);
        String word = jobWord(job);
        if (word != null) {
            labels.add(word);
            actions.add(() -> jobSheet(job));
        } else if (Pack.isDump(new File(g.gameDir))) {
            labels.add(Tx.s(R.string.common_prepare));
            actions.add(() -> prepare(g));
        }
        if (gone(this, g)) {
            labels.add(Tx.s(R.string.home_pick_it_again));
            actions.add(() -> pickAgain(g));
        }
        // A game without a pack may take one made before, of any title, picked as a folder.
        if (!new File(g.packDir, "pack.tsv").isFile()) {
            labels.add(Tx.s(R.string.prepare_use_an_existing_pack));
            actions.add(() -> Folders.pickPack(this));
        }
        labels.add(Tx.s(R.string.home_rename_game));
        actions.add(() -> rename(g));
        if (Game.renamed(this, g)) {
            labels.add(Tx.s(R.string.home_reset_name));
            actions.add(() -> {
                Game.rename(this, g, "");
                refresh();
            });
        }
        labels.add(Tx.s(R.string.home_move_left));
        actions.add(() -> move(g, -1));
        labels.add(Tx.s(R.string.home_move_right));
        actions.add(() -> move(g, 1));
        if (Shortcuts.supported(this)) {
            labels.add(Tx.s(R.string.home_add_to_home_screen));
            actions.add(() -> Shortcuts.pin(this, g));
        }
        labels.add(Tx.s(R.string.home_remove));
        actions.add(() -> remove(g));
        new PadFocus.Builder(this).setTitle(g.name)
                .setItems(labels.toArray(new String[0]), (d, w) -> actions.get(w).run())
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void rename(Game g) {
        EditText typed = nameField(g.name);
        Ui.sheet(this, Tx.s(R.string.home_rename_game), typed)
                .setPositiveButton(Tx.s(R.string.common_done), (d, w) -> {
                    // An empty name, or the original one, drops the rename.
                    Game.rename(this, g, typed.getText().toString());
                    refresh();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Moves a game one place in the stored order. */
    private void move(Game g, int step) {
        List<String> ids = new ArrayList<>();
        for (Game each : ordered(Game.load(this))) {
            if (!ids.contains(each.orderId())) ids.add(each.orderId());
        }
        int at = ids.indexOf(g.orderId());
        int to = at + step;
        if (at < 0 || to < 0 || to >= ids.size()) return;
        ids.add(to, ids.remove(at));
        Prefs.gameOrder(this, ids);
        showHome();
    }

    /** Removes a game from Home; a copy in the app may be deleted with it. */
    private void remove(Game g) {
        boolean copy = CopyPlan.isCopy(AppStorage.root(this), g.gameDir);
        PadFocus.Builder ask = new PadFocus.Builder(this);
        ask.setTitle(Tx.s(R.string.home_remove_from_list))
                .setMessage(g.name + "\n" + g.gameDir)
                .setPositiveButton(Tx.s(copy ? R.string.home_remove_only : R.string.home_remove),
                        (d, w) -> forget(g))
                .setNegativeButton(Tx.s(R.string.common_cancel), null);
        if (copy) ask.setNeutralButton(Tx.s(R.string.home_delete_the_copy), (d, w) -> {
            forget(g);
            if (!GameCopy.deleteCopy(this, new File(g.gameDir))) error(g.gameDir);
        });
        ask.show();
    }

    private void forget(Game g) {
        synchronized (Game.class) {
            List<Game> list = Game.load(this);
            list.removeIf(e -> e.gameDir.equals(g.gameDir) && e.packDir.equals(g.packDir));
            Game.save(this, list);
        }
        if (PickedNup.is(this, g.gameDir)) PickedNup.forget(this, new File(g.gameDir));
        refresh();
    }

    /** Asks for a gone game's dump again: its folder, or its file. */
    private void pickAgain(Game g) {
        relink = g;
        new PadFocus.Builder(this).setTitle(g.name)
                .setItems(new String[]{Tx.s(R.string.home_pick_dump_folder_again),
                        Tx.s(R.string.home_pick_your_game_s_nup)}, (d, w) -> {
                    if (w == 0) pickFolder(PICK_AGAIN_DIR, null);
                    else startActivityForResult(PickedNup.pickIntent(), PICK_AGAIN_FILE);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * The gone game's dump, picked again: when it holds the same title, the entry keeps its place,
     * name, pack and settings with the new path; else the reason shows.
     */
    private void relinked(File picked) {
        Game g = relink;
        if (g == null) return;
        Context app = getApplicationContext();
        new Thread(() -> {
            Object found = identify(app, picked);
            String problem = GameFile.relinkProblem(g.titleId, g.name,
                    found instanceof Game ? ((Game) found).titleId : null, picked.getPath());
            if (problem == null) {
                synchronized (Game.class) {
                    List<Game> list = Game.load(app);
                    int at = GameFile.index(list, g.gameDir);
                    if (at >= 0) {
                        Game e = list.get(at);
                        list.set(at, new Game(e.titleId, e.name, picked.getPath(), e.packDir, e.used));
                        Game.save(app, list);
                    }
                }
            }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (problem != null) error(problem);
                else refresh();
            });
        }, "nx-pick-again").start();
    }

    // ---------------------------------------------------------------------------------------------
    // Adding games

    /**
     * Asks where the game comes from: a dump folder, a picked file, or a copy into the app; or
     * takes the keys file an encrypted .nsp needs, or a pack folder made before.
     */
    void addGame() {
        String[] items = {
                Tx.s(R.string.home_pick_your_dump_folder_with),
                Tx.s(R.string.home_pick_your_game_s_nup),
                Tx.s(R.string.home_copy_its_dump_folder),
                Tx.s(R.string.home_copy_into_the_app),
                Tx.s(R.string.home_import_nsp_keys),
                Tx.s(R.string.home_pick_a_pack_folder),
        };
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_add_game))
                .setItems(items, (d, w) -> {
                    if (w == 0) pickFolder(PICK_DUMP, null);
                    else if (w == 1) startActivityForResult(PickedNup.pickIntent(), PICK_NUP);
                    else if (w == 2) GameCopy.pickTree(this, null);
                    else if (w == 3) startActivityForResult(PickedNup.pickIntent(), PICK_COPY_FILE);
                    else if (w == 4) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_KEYS);
                    else Folders.pickPack(this);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** A copy into the app finished: it is added like any other game. */
    void copied(File game) {
        Toast.makeText(this, Tx.s(R.string.home_copied_into_the_app), Toast.LENGTH_SHORT).show();
        addFrom(game);
    }

    /**
     * Adds what a folder or file holds: the game itself, or every game PackFind finds in it. The
     * reading runs off the UI thread; a refusal shows the reason the dump reader gives.
     */
    void addFrom(File picked) {
        Context app = getApplicationContext();
        new Thread(() -> {
            List<File> offers = Nup.isNup(picked) || Pack.npdmOf(picked) != null
                    ? List.of(picked) : PackFind.gamesIn(picked);
            if (offers.isEmpty()) offers = List.of(picked);
            List<Game> found = new ArrayList<>();
            List<String> refused = new ArrayList<>();
            for (File game : offers) {
                Object result = identify(app, game);
                if (result instanceof Game) found.add((Game) result);
                else refused.add((String) result);
            }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (!refused.isEmpty()) error(String.join("\n\n", refused));
                add(found, new ArrayList<>());
            });
        }, "nx-add-game").start();
    }

    /** The entry a file or folder makes, or the text saying why it makes none. */
    static Object identify(Context c, File game) {
        // The dump reader refuses what is not a game with its own words, and registers a
        // generated profile for a title that has no curated one.
        DumpLayout.Found found = DumpLayout.find(game, true);
        if (found.error != null) return found.error;
        String titleId;
        try {
            titleId = Pack.playableIdOf(game);
        } catch (IOException e) {
            return e.getMessage();
        }
        File pack = Folders.packFor(c, game, titleId);
        if (pack == null) pack = AppStorage.pack(c, game, titleId);
        Profile profile = Profile.of(titleId);
        String name = profile != null && profile.name != null && !profile.name.isEmpty()
                ? profile.name : null;
        if (name == null) {
            try {
                name = Pack.read(pack).name;
            } catch (IOException noPack) {
                name = null;
            }
        }
        if (name == null || name.isEmpty()) name = game.getName();
        return new Game(titleId, name, game.getPath(), pack.getPath());
    }

    /**
     * Stores the found games one by one. Another dump of a title already on Home asks first
     * whether both cards stay or the new one replaces the old; the same dump again just takes its
     * place.
     */
    private void add(List<Game> found, List<String> added) {
        if (found.isEmpty()) {
            if (!added.isEmpty()) {
                Toast.makeText(this, Tx.s(R.string.home_games_added) + ": "
                        + String.join(", ", added), Toast.LENGTH_LONG).show();
            }
            refresh();
            return;
        }
        Game e = found.remove(0);
        List<Game> list = Game.load(this);
        List<Integer> same = GameList.matches(list, e.titleId, e.gameDir,
                Game.key(e.gameDir, e.titleId), Game::key);
        List<String> others = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (!same.contains(i) && list.get(i).titleId.equalsIgnoreCase(e.titleId)) {
                others.add(list.get(i).gameDir);
            }
        }
        if (others.isEmpty()) {
            added.add(Game.put(this, e).name);
            add(found, added);
            return;
        }
        new PadFocus.Builder(this).setTitle(e.name)
                .setMessage(Tx.s(R.string.home_another_dump_message) + "\n\n"
                        + String.join("\n", others) + "\n\n" + e.gameDir)
                .setPositiveButton(Tx.s(R.string.home_keep_both), (d, w) -> {
                    added.add(Game.put(this, e).name);
                    add(found, added);
                })
                .setNeutralButton(Tx.s(R.string.home_replace), (d, w) -> {
                    added.add(Game.put(this, e, others).name);
                    add(found, added);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> add(found, added))
                .show();
    }

    /**
     * True when all-files access is missing; the user is then asked to allow it, and the caller
     * stops. Dumps are read with plain file paths, which need that access.
     */
    boolean needAccess() {
        if (Environment.isExternalStorageManager()) return false;
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_allow_all_files_access))
                .setMessage(Tx.s(R.string.home_the_app_needs_all_files))
                .setPositiveButton(Tx.s(R.string.home_allow), (d, w) -> startActivity(
                        new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        return true;
    }

    /** Opens the folder picker; the folder comes back to onActivityResult under requestCode. */
    void pickFolder(int requestCode, String hint) {
        if (needAccess()) return;
        if (hint != null) Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == GameCopy.PICK_TREE) {
            if (uri != null) GameCopy.activityResult(this, requestCode, data);
            return;
        }
        if (requestCode == PICK_DUMP || requestCode == Folders.PICK_PACK
                || requestCode == Folders.PICK_SAVE || requestCode == PackUi.PICK_EXPORT
                || requestCode == PackUi.PICK_IMPORT_DIR || requestCode == SaveUi.PICK_EXPORT
                || requestCode == SaveUi.PICK_DIR || requestCode == PICK_AGAIN_DIR) {
            if (uri == null) return;
            String path = PathUtil.treeToPath(uri);
            if (path == null) {
                error(Tx.s(R.string.err_folder_not_on_storage));
                return;
            }
            File folder = new File(path);
            if (requestCode == PICK_DUMP) addFrom(folder);
            else if (requestCode == PICK_AGAIN_DIR) relinked(folder);
            else if (!Folders.activityResult(this, requestCode, folder)
                    && !PackUi.activityResult(this, requestCode, folder)) {
                SaveUi.activityResult(this, requestCode, folder);
            }
            return;
        }
        if (requestCode == PICK_NUP || requestCode == PICK_COPY_FILE || requestCode == PICK_AGAIN_FILE) {
            if (uri == null) return;
            if (requestCode == PICK_COPY_FILE) {
                GameCopy.copyNup(this, uri);
                return;
            }
            try {
                File picked = PickedNup.picked(this, uri);
                if (requestCode == PICK_AGAIN_FILE) relinked(picked);
                else addFrom(picked);
            } catch (IOException e) {
                error(e.getMessage());
            }
            return;
        }
        if (requestCode == PICK_KEYS) {
            if (uri != null) keys(uri);
            return;
        }
        // The Settings page's picks, PICK_SOUND to PICK_USER_PHOTO.
        if (requestCode >= PICK_SOUND && requestCode <= PICK_USER_PHOTO) {
            if (uri != null) settingsPicked(requestCode, uri);
            return;
        }
        // The document picks of the pages. A cancelled mod pick still clears its pending game.
        if (uri == null) {
            ModsUi.documentResult(this, requestCode, null);
            return;
        }
        if (!PackUi.documentResult(this, requestCode, uri)
                && !CheatsUi.documentResult(this, requestCode, uri)
                && !SaveUi.documentResult(this, requestCode, uri)
                && !Covers.documentResult(this, requestCode, uri)) {
            ModsUi.documentResult(this, requestCode, uri);
        }
    }

    /** Keeps the picked keys file where the .nsp reader looks for it. */
    private void keys(Uri uri) {
        File to = Nsp.keysFile();
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(uri.toString());
            to.getParentFile().mkdirs();
            java.nio.file.Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Toast.makeText(this, Tx.s(R.string.home_nsp_keys_imported), Toast.LENGTH_SHORT).show();
        } catch (IOException | SecurityException e) {
            error(Tx.s(R.string.home_nsp_keys_failed) + "\n\n" + e.getMessage());
        }
    }

    /**
     * A sound, frame-generation DLL, GPU driver zip, user photo or background picture picked on
     * the Settings page.
     */
    private void settingsPicked(int requestCode, Uri uri) {
        if (requestCode == PICK_SOUND) {
            if (!UiSound.pick(this, uri)) error(Tx.s(R.string.home_that_sound_could_not_be));
        } else if (requestCode == PICK_DLL) {
            String problem = Lsfg.install(this, uri);
            if (problem != null) error(problem);
        } else if (requestCode == PICK_DRIVER) {
            // The driver is named after its zip; an installed driver becomes the app's pick.
            String name = PickedNup.displayName(getContentResolver(), uri);
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(uri.toString());
                GpuDriver.selected(this, GpuDriver.install(this, in,
                        name == null ? null : name.replaceFirst("(?i)\\.zip$", "")));
                Toast.makeText(this, Tx.s(R.string.game_gpu_driver_installed_picked), Toast.LENGTH_SHORT).show();
            } catch (IOException | SecurityException e) {
                error(Tx.s(R.string.game_gpu_driver_not_installed) + "\n\n" + e.getMessage());
            }
        } else if (requestCode == PICK_USER_PHOTO) {
            android.graphics.Bitmap b = null;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                b = android.graphics.BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                // b stays null: the picture could not be read.
            }
            // The photo is the picture's middle square.
            int side = b == null ? 0 : Math.min(b.getWidth(), b.getHeight());
            if (b == null || !UserImages.save(this, photoFor, b, new android.graphics.Rect((b.getWidth() - side) / 2,
                    (b.getHeight() - side) / 2, (b.getWidth() + side) / 2, (b.getHeight() + side) / 2))) {
                error(Tx.s(R.string.settings_that_picture_could_not_be_read));
            }
        } else {
            // Copied aside and decoded first, so a file that is no picture keeps the old one.
            File tmp = new File(getFilesDir(), "ui_background.tmp");
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(uri.toString());
                java.nio.file.Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                if (android.graphics.BitmapFactory.decodeFile(tmp.getPath()) == null) throw new IOException(uri.toString());
                java.nio.file.Files.move(tmp.toPath(), UiLook.backgroundFile(this).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | SecurityException e) {
                tmp.delete();
                error(Tx.s(R.string.settings_that_picture_could_not_be_read));
                return;
            }
            look(2);
            return;
        }
        if (page == SETTINGS) showSettings();
    }

    /** Shows a message with an OK button; long texts such as a log's tail scroll. */
    void error(String message) {
        if (isFinishing() || isDestroyed()) return;
        TextView text = Ui.small(this, message);
        text.setTextSize(15);
        text.setTextIsSelectable(true);
        Ui.sheet(this, null, text).setPositiveButton(android.R.string.ok, null).show();
    }

    // ---------------------------------------------------------------------------------------------
    // Playing

    /**
     * Plays a game: a gone pack folder is pointed at one that is there, a gone or locked save
     * folder is asked about first, the edition is asked once for a game that offers one, and
     * GameActivity starts in its own task. The game may carry a pack other than the stored one
     * (a modded build), so the entry is not read again from the list.
     */
    void launch(Game g) {
        Game game = Folders.repack(this, g);
        File gone = Folders.goneSave(this, game);
        if (gone != null) {
            Folders.saveGoneDialog(this, game, gone);
            return;
        }
        File save = Folders.save(this, game);
        if (GameFile.saveLocked(save.exists(), save.canRead(), save.canWrite())) {
            error(GameFile.saveLockedText(save.getPath()));
            return;
        }
        if (Edition.offered(game) && !Edition.chosen(this, game.titleId)) {
            new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_edition_choose))
                    .setItems(new String[]{game.name, Edition.name(game)}, (d, w) -> {
                        Edition.set(this, game.titleId, w == 1);
                        launch(game);
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        Game play = Edition.forPlay(this, game);
        if (play == null) {
            error(Tx.s(R.string.home_edition_needs_pack));
            return;
        }
        Intent start = new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", play.titleId)
                .putExtra("name", play.name)
                .putExtra("game", play.gameDir)
                .putExtra("pack", play.packDir);
        // The edition plays under its own id; the lower screen still shows the game's cover.
        if (play != game) {
            start.putExtra(ThorLowerScreen.COVER_TITLE, game.titleId)
                    .putExtra(ThorLowerScreen.COVER_PACK, game.packDir);
        }
        // The game's process refuses another title while one runs: the running one stays
        // remembered, Home stays in Recents and the refused game does not count as played.
        String running = GameReturn.running(this);
        boolean refused = running != null && !running.equalsIgnoreCase(play.titleId);
        if (!refused) {
            GameReturn.remember(this, play.titleId, play.name, play.gameDir, play.packDir);
            Game.touch(this, game);
            Shortcuts.played(this, game.titleId, game.name, new File(game.gameDir), new File(game.packDir));
            GameReturn.homeInRecents(this, false);
        }
        startActivity(start);
    }

    /** Label of a frame-rate cap: -1 the game's own rate, 0 uncapped, else the rate. */
    static String capLabel(int cap) {
        if (cap < 0) return Tx.s(R.string.game_the_game_s_own);
        return cap == 0 ? Tx.s(R.string.game_uncapped) : Tx.s(R.string.game_n_fps, cap);
    }

    // ---------------------------------------------------------------------------------------------
    // A game's page

    /** Opens the game's page on the tab GameSettings.open chose. */
    void gameSettings(Game g) {
        open = g;
        page = GAME;
        drawGame(true);
    }

    /** Draws the open game's page again from the top, after a tab change or a picker's result. */
    void gameSettingsTop() {
        if (page == GAME && open != null) drawGame(true);
    }

    /**
     * Builds the page. A narrow window scrolls the whole page; a wide one gets a fixed header
     * and side bar, and newPane makes the scrolling cards pane.
     */
    private void drawGame(boolean top) {
        int y = top || scroll == null ? 0 : scroll.getScrollY();
        screen.removeAllViews();
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        scroll = null;
        if (wide) {
            screen.addView(b, new LinearLayout.LayoutParams(-1, -1));
        } else {
            scroll = new ScrollView(this);
            scroll.addView(b, new FrameLayout.LayoutParams(-1, -2));
            screen.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        }
        GameSettings.build(this, b, open, () -> drawGame(false), this::showHome);
        ScrollView kept = scroll;
        if (kept != null && y > 0) kept.post(() -> kept.scrollTo(0, y));
        hints();
    }

    /** The wide page's cards pane beside the side bar; returns the column build fills. */
    LinearLayout newPane(LinearLayout two) {
        ScrollView pane = new ScrollView(this);
        LinearLayout cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);
        cards.setPadding(Ui.dp(this, 16), 0, 0, Ui.dp(this, 24));
        pane.addView(cards, new FrameLayout.LayoutParams(-1, -2));
        two.addView(pane, new LinearLayout.LayoutParams(0, -1, 1f));
        scroll = pane;
        return cards;
    }

    /** The Saves tab (saves true) or the Storage tab of a game's page. */
    void gameTab(LinearLayout cards, Game g, boolean saves) {
        if (saves) savesTab(cards, g);
        else storageTab(cards, g);
    }

    private void savesTab(LinearLayout cards, Game g) {
        File save = Folders.save(this, g);
        LinearLayout card = Ui.add(cards, Ui.listCard(this), 12);
        card.addView(new Ui.Setting(this, "\uD83D\uDCBE", Tx.s(R.string.home_the_save_at), null)
                .value(save.getPath()).note(Folders.saveState(this, g, save)).view);
        File gone = Folders.goneSave(this, g);
        if (gone != null) {
            card.addView(new Ui.Setting(this, "\u26A0\uFE0F", Tx.s(R.string.home_fix_the_save_folder),
                    v -> Folders.saveGoneDialog(this, g, gone))
                    .value(GameFile.saveGoneText(gone.getName())).chevron(this).view);
        } else if (GameFile.saveLocked(save.exists(), save.canRead(), save.canWrite())) {
            card.addView(new Ui.Setting(this, "\u26A0\uFE0F", Tx.s(R.string.home_fix_the_save_folder),
                    null).value(GameFile.saveLockedText(save.getPath())).view);
        }
        card.addView(new Ui.Setting(this, "\uD83D\uDCC1", Tx.s(R.string.common_game_pack_and_save_folders),
                v -> Folders.dialog(this, g)).chevron(this).view);
        LinearLayout backups = Ui.add(cards, Ui.listCard(this), 12);
        backups.addView(new Ui.Setting(this, "\uD83D\uDCE4", Tx.s(R.string.home_back_up_saves),
                v -> SaveUi.backUp(this, g)).value(SaveUi.exports(this, g) ? Tx.s(R.string.home_one_zip_into_a_folder)
                : SaveUi.backups(g).getPath()).chevron(this).view);
        backups.addView(new Ui.Setting(this, "\u21A9\uFE0F", Tx.s(R.string.home_restore_saves),
                v -> SaveUi.restorePick(this, g)).value(Tx.s(R.string.home_from_a_backup_the_current))
                .chevron(this).view);
        backups.addView(new Ui.Setting(this, "\uD83D\uDCE5", Tx.s(R.string.home_import_save),
                v -> SaveUi.importPick(this, g)).value(Tx.s(R.string.home_a_zip_or_a_save)).chevron(this).view);
    }

    private void storageTab(LinearLayout cards, Game g) {
        File game = new File(g.gameDir);
        LinearLayout files = Ui.add(cards, Ui.listCard(this), 12);
        files.addView(new Ui.Setting(this, "\uD83C\uDFAE", Tx.s(R.string.home_game_files), null)
                .value(g.gameDir).note(Nup.isNup(game) ? null : DumpLayout.describe(game)).view);
        files.addView(new Ui.Setting(this, "\uD83D\uDCE6", Tx.s(R.string.home_pack), null)
                .value(g.packDir).view);
        // The game's unfinished Prepare, to go on with or to forget.
        Job job = jobFor(g);
        String word = jobWord(job);
        if (word != null) {
            files.addView(new Ui.Setting(this, "\uD83D\uDEE0\uFE0F", word, v -> jobSheet(job))
                    .value(job.statusText(running(job))).chevron(this).view);
        }
        files.addView(new Ui.Setting(this, "\uD83D\uDCC1", Tx.s(R.string.common_game_pack_and_save_folders),
                v -> Folders.dialog(this, g)).chevron(this).view);
        LinearLayout packs = Ui.add(cards, Ui.listCard(this), 12);
        packs.addView(new Ui.Setting(this, "\uD83D\uDCE4", Tx.s(R.string.home_export_pack),
                v -> PackUi.exportPick(this, g)).chevron(this).view);
        packs.addView(new Ui.Setting(this, "\uD83D\uDCE5", Tx.s(R.string.common_import_pack),
                v -> PackUi.importPick(this, g)).chevron(this).view);
        LinearLayout entry = Ui.add(cards, Ui.listCard(this), 12);
        if (!CopyPlan.inApp(AppStorage.root(this), g.gameDir) && !PickedNup.is(this, g.gameDir)) {
            entry.addView(new Ui.Setting(this, "\uD83D\uDCCB", Tx.s(R.string.home_copy_into_the_app),
                    v -> GameCopy.pickTree(this, null)).chevron(this).view);
        }
        if (Shortcuts.supported(this)) {
            entry.addView(new Ui.Setting(this, "\u2B50", Tx.s(R.string.home_add_to_home_screen),
                    v -> Shortcuts.pin(this, g)).value(Tx.s(R.string.home_a_shortcut_that_starts_this))
                    .chevron(this).view);
        }
        entry.addView(new Ui.Setting(this, "\uD83D\uDDD1\uFE0F", Tx.s(R.string.home_remove_from_list),
                v -> remove(g)).chevron(this).view);
    }

    // ---------------------------------------------------------------------------------------------
    // The Advanced and Settings pages

    /** The Advanced page of one game, or the global one for a null titleId. */
    void openAdvanced(String titleId, String gameTitle) {
        if (page != ADVANCED) advancedFrom = page;
        advancedId = titleId;
        advancedTitle = gameTitle;
        page = ADVANCED;
        screen.removeAllViews();
        ScrollView sv = new ScrollView(this);
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(b, new FrameLayout.LayoutParams(-1, -2));
        screen.addView(sv, new LinearLayout.LayoutParams(-1, -1));
        AdvancedPage.build(this, b, advancedId, advancedTitle, this::closeAdvanced);
        hints();
    }

    private void closeAdvanced() {
        if (advancedFrom == GAME && open != null) {
            page = GAME;
            drawGame(false);
        } else if (advancedFrom == SETTINGS) {
            showSettings();
        } else {
            showHome();
        }
    }

    /**
     * The app's Settings page: how Home looks and sounds, the defaults every game starts from, the
     * game screen, preparing, storage, updates, the other screens of the app, tester rows and the
     * global Advanced page.
     */
    private void showSettings() {
        page = SETTINGS;
        Updater.changed = () -> {
            if (page == SETTINGS && !isDestroyed()) showSettings();
        };
        int y = scroll == null ? 0 : scroll.getScrollY();
        screen.removeAllViews();
        scroll = new ScrollView(this);
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(b, new FrameLayout.LayoutParams(-1, -2));
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        b.addView(Ui.header(this, Ui.back(this, v -> showHome()), Tx.s(R.string.settings_settings),
                Updater.versionText(this)));

        LinearLayout look = section(b, R.string.common_appearance);
        look.addView(choice("\uD83C\uDF17", R.string.settings_theme, R.array.arr_theme, Prefs.theme(this), i -> {
            Prefs.theme(this, i);
            theme();
        }));
        look.addView(choice("\uD83C\uDF0C", R.string.settings_background, R.array.arr_background,
                Prefs.background(this), i -> {
                    // My picture is set once a picture is picked.
                    if (i == 2) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_PICTURE);
                    else look(i);
                }));
        look.addView(choice("\uD83D\uDDC2\uFE0F", R.string.settings_home_layout, R.array.arr_home_layout,
                HomeLayout.mode(this), i -> Prefs.homeLayout(this, i)));
        look.addView(choice("\uD83C\uDCCF", R.string.settings_card_style, R.array.arr_card_style,
                HomeLayout.style(this), i -> Prefs.cardStyle(this, i)));
        look.addView(toggle("\uD83D\uDD14", R.string.settings_ui_sounds, Prefs.uiSounds(this),
                on -> Prefs.uiSounds(this, on)).note(Tx.s(R.string.settings_a_tick_when_the_focus)).view);
        boolean own = UiSound.custom(this).isFile();
        look.addView(new Ui.Setting(this, "\uD83C\uDFB5", Tx.s(R.string.settings_my_sound), v -> {
            if (!own) pickSound();
            else new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_my_sound))
                    .setItems(new String[]{Tx.s(R.string.settings_pick_another_sound),
                            Tx.s(R.string.settings_use_the_built_in_sounds)}, (d, w) -> {
                        if (w == 0) pickSound();
                        else {
                            UiSound.clearCustom(this);
                            showSettings();
                        }
                    }).show();
        }).value(own ? Tx.s(R.string.settings_your_sound) : null).chevron(this).view);
        look.addView(toggle("\uD83D\uDCF3", R.string.settings_ui_haptics, Prefs.uiHaptics(this),
                on -> Prefs.uiHaptics(this, on)).view);
        look.addView(toggle("\uD83C\uDFA7", R.string.settings_play_with_other_apps_sound, Prefs.mixAudio(this),
                on -> Prefs.mixAudio(this, on)).says(Tx.s(R.string.settings_music_or_a_video_keeps),
                Tx.s(R.string.settings_starting_a_game_pauses_music)).view);

        LinearLayout games = section(b, R.string.common_defaults_for_all_games);
        String[] volumes = AppVolume.names();
        games.addView(new Ui.Setting(this, "\uD83D\uDD0A", Tx.s(R.string.common_volume), v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.common_volume))
                .setSingleChoiceItems(volumes, AppVolume.stepOf(Prefs.volume(this)), (d, w) -> {
                    d.dismiss();
                    Prefs.volumeDefault(this, AppVolume.pctOfStep(w));
                    showSettings();
                }).show())
                .value(AppVolume.label(Prefs.volume(this))).note(Tx.s(R.string.settings_volume_note)).chevron(this).view);
        games.addView(toggle("\uD83D\uDCA5", R.string.common_rumble, Prefs.rumble(this),
                on -> Prefs.rumbleDefault(this, on)).view);
        games.addView(new Ui.Setting(this, "\uD83C\uDFAE", Tx.s(R.string.common_button_mapping),
                v -> PadMapUi.forDefault(this, this::showSettings)).chevron(this).view);
        games.addView(choice("\uD83C\uDD70\uFE0F", R.string.settings_xbox_button_label_swap, R.array.arr_xbox,
                Prefs.xboxButtons(this), i -> Prefs.xboxButtonsDefault(this, i)));
        games.addView(toggle("\u26A1", R.string.common_use_fast_cores, Prefs.pinThreads(this),
                on -> Prefs.pinThreadsDefault(this, on)).note(Tx.s(R.string.settings_keeps_the_busiest_threads_off)).view);
        games.addView(choice("\uD83E\uDE9F", R.string.game_window, Prefs.WINDOW_NAMES,
                java.util.Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)),
                i -> Prefs.window(this, Prefs.WINDOWS[i])).note(Tx.s(R.string.settings_hidden_a_game_with_resolution)).view);
        // The game's own rate, then the caps.
        String[] caps = new String[Prefs.FPS_CAPS.length + 1];
        int cap = 0;
        for (int i = 0; i < caps.length; i++) {
            caps[i] = capLabel(i == 0 ? -1 : Prefs.FPS_CAPS[i - 1]);
            if (i > 0 && Prefs.FPS_CAPS[i - 1] == Prefs.fpsCap(this)) cap = i;
        }
        games.addView(choice("\u23F1\uFE0F", R.string.common_frame_rate_cap, caps, cap,
                i -> Prefs.fpsCap(this, i == 0 ? -1 : Prefs.FPS_CAPS[i - 1])).view);
        games.addView(choice("\uD83D\uDCC9", R.string.common_dynamic_resolution, Prefs.DRS_NAMES, Prefs.drs(this),
                i -> Prefs.drsDefault(this, i)).view);
        games.addView(choice("\uD83D\uDD0D", R.string.common_upscaler, R.array.arr_upscaler_modes,
                GameUpscaler.mode(this), i -> GameUpscaler.modeDefault(this, i)));
        games.addView(choice("\u2728", R.string.common_fsr_sharpness, R.array.arr_fsr_sharp,
                GameUpscaler.sharpIndex(GameUpscaler.sharp(this)), i -> GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[i])));
        games.addView(choice("\uD83D\uDD04", R.string.common_screen_rotation, R.array.arr_rotation,
                Prefs.rotationAuto(this) ? 1 : 0, i -> Prefs.rotationAuto(this, i == 1)));
        games.addView(choice("\uD83C\uDFAE", R.string.common_on_screen_controls, R.array.arr_touch_mode,
                TouchControls.mode(this), i -> TouchControls.mode(this, i)));
        games.addView(toggle("\uD83D\uDC41\uFE0F", R.string.settings_show_hide_button, TouchControls.toggleButton(this),
                on -> TouchControls.toggleButton(this, on)).note(Tx.s(R.string.settings_the_small_button_at_the)).view);
        games.addView(choice("\uD83C\uDF9B\uFE0F", R.string.settings_controller_in_game_panel, R.array.arr_pad_open,
                Prefs.panelPad(this), i -> Prefs.panelPad(this, i)));
        GpuDriver.Info driver = GpuDriver.selected(this);
        games.addView(new Ui.Setting(this, "\uD83D\uDDA5\uFE0F", Tx.s(R.string.common_gpu_driver), v -> gpuDriver())
                .value(driver == null ? Tx.s(R.string.common_system) : driver.label()).chevron(this).view);
        padded(games).addView(Ui.small(this, Tx.s(R.string.settings_each_game_s_page_can)));

        LinearLayout shown = section(b, R.string.settings_overlay);
        Overlay.rows(this, padded(shown), null);
        shown.addView(choice("\uD83D\uDD28", R.string.settings_building_shaders_label, Overlay.labelChoices(),
                Prefs.layerLabel(this), i -> Prefs.layerLabel(this, i)).note(Tx.s(R.string.settings_building_shaders_label_note)).view);
        shown.addView(choice("\uD83D\uDCF1", R.string.settings_lower_screen, R.array.arr_lower_screen,
                Prefs.lowerScreen(this), i -> Prefs.lowerScreen(this, i)));
        shown.addView(new Ui.Setting(this, "\uD83E\uDDE9", Tx.s(R.string.companion_import),
                v -> startActivity(new Intent(this, CompanionImport.class))).chevron(this).view);
        LinearLayout frames = section(b, R.string.settings_frame_generation);
        Lsfg.rows(this, padded(frames), Lsfg.note, this::showSettings);
        frames.addView(new Ui.Setting(this, "\uD83D\uDCE5", Tx.s(R.string.home_pick_lossless_dll),
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_DLL)).chevron(this).view);

        LinearLayout preparing = section(b, R.string.common_prepare);
        preparing.addView(new Ui.Setting(this, "\uD83D\uDEE0\uFE0F", Tx.s(R.string.settings_shader_workers), v -> {
            String[] counts = new String[Prefs.SHADER_WORKERS_MAX];
            for (int i = 0; i < counts.length; i++) counts[i] = String.valueOf(i + 1);
            new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_shader_workers))
                    .setSingleChoiceItems(counts, Prefs.shaderWorkers(this) - 1, (d, w) -> {
                        d.dismiss();
                        Prefs.shaderWorkers(this, w + 1);
                        showSettings();
                    }).show();
        }).value(String.valueOf(Prefs.shaderWorkers(this))).note(Tx.s(R.string.settings_shader_workers_note)).chevron(this).view);
        preparing.addView(toggle("\uD83D\uDD06", R.string.settings_keep_the_screen_on_while,
                Prefs.keepScreenPreparing(this), on -> Prefs.keepScreenPreparing(this, on)).view);

        LinearLayout storage = section(b, R.string.settings_storage);
        storage.addView(new Ui.Setting(this, "\uD83D\uDCC1", Tx.s(R.string.common_game_pack_and_save_folders),
                v -> Folders.dialog(this)).chevron(this).view);
        storage.addView(new Ui.Setting(this, "\uD83E\uDDF9", Tx.s(R.string.settings_remove_leftovers_and_old_files),
                v -> StorageUi.dialog(this)).chevron(this).view);

        LinearLayout updates = section(b, R.string.settings_updates);
        updates.addView(new Ui.Setting(this, Updater.dot(this) ? "\uD83D\uDD34" : "\uD83D\uDD04",
                Tx.s(R.string.common_check_for_updates), v -> {
                    Updater.seen(this);
                    Updater.checkNow(this);
                }).value(Updater.versionText(this)).chevron(this).view);
        updates.addView(Updater.channelSetting(this).note(Updater.runningBuild(Prefs.updateChannel(this))).view);
        updates.addView(toggle("\uD83D\uDCBE", R.string.settings_backup_before_update, Prefs.backupBeforeUpdate(this),
                on -> Prefs.backupBeforeUpdate(this, on)).note(Tx.s(R.string.settings_backup_before_update_note)).view);

        LinearLayout more = section(b, R.string.common_about);
        int userCount = Users.list(this).size();
        more.addView(new Ui.Setting(this, "\uD83D\uDC65", Tx.s(R.string.common_users), v -> users())
                .note(userCount > 1 ? Tx.s(R.string.settings_n_users_games_start_with, String.valueOf(userCount))
                        : Tx.s(R.string.settings_users_hint)).chevron(this).view);
        more.addView(new Ui.Setting(this, "\uD83D\uDC64", Tx.s(R.string.mii_title),
                v -> startActivity(new Intent(this, MiiActivity.class))).chevron(this).view);
        more.addView(new Ui.Setting(this, "\uD83E\uDDEA", Tx.s(R.string.settings_graphics_self_test),
                // The self-test runs on the first game's host: without a game it is refused.
                v -> { if (Profile.first() == null) error(Tx.s(R.string.prepare_no_games_yet_add_game));
                    else startActivity(new Intent(this, SelftestActivity.class)); })
                .note(Tx.s(R.string.settings_can_this_phone_run_your)).chevron(this).view);
        more.addView(new Ui.Setting(this, "\uD83D\uDCDC", Tx.s(R.string.common_share_log), v -> shareLog())
                .note(Tx.s(R.string.settings_the_newest_log)).chevron(this).view);
        more.addView(toggle("\uD83D\uDCDD", R.string.settings_startup_log, Prefs.startupLog(this),
                on -> Prefs.startupLog(this, on)).note(Tx.s(R.string.settings_startup_log_note)).view);
        more.addView(toggle("\uD83D\uDC1E", R.string.settings_debug_logs, Prefs.debugLogs(this),
                on -> Prefs.debugLogs(this, on)).note(Tx.s(R.string.settings_debug_logs_note)).view);
        if (Updater.available(this)) {
            more.addView(new Ui.Setting(this, "\uD83C\uDF10", Tx.s(R.string.settings_project_page), v -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(Updater.sources(this).get(0).page))))
                    .note(Tx.s(R.string.settings_project_page_note)).chevron(this).view);
        }

        LinearLayout tester = section(b, R.string.settings_tester_settings);
        tester.addView(toggle("\uD83E\uDDEA", R.string.settings_showing_the_rows_made_for, Prefs.testerRows(this),
                on -> Prefs.testerRows(this, on)).view);
        tester.addView(new Ui.Setting(this, "\uD83D\uDCF0", Tx.s(R.string.settings_what_s_new), v -> {
            UpdateCheck.Update sample = ReleasePage.sample(this);
            if (sample != null) ReleasePage.show(this, sample, "settings", null);
        }).chevron(this).view);
        tester.addView(new Ui.Setting(this, "\uD83E\uDDF0", Tx.s(R.string.settings_advanced),
                v -> openAdvanced(null, null)).chevron(this).view);
        hints();
        ScrollView kept = scroll;
        if (y > 0) kept.post(() -> kept.scrollTo(0, y));
    }

    /** A titled group of rows on the Settings page; returns its card. */
    private LinearLayout section(LinearLayout b, int title) {
        Ui.add(b, Ui.section(this, Tx.s(title)), 16);
        return Ui.add(b, Ui.listCard(this), 6);
    }

    /** A column inside a card for the plain rows other classes add, padded like the card's rows. */
    private LinearLayout padded(LinearLayout card) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        card.addView(col);
        return col;
    }

    private Ui.Setting toggle(String icon, int title, boolean on, java.util.function.Consumer<Boolean> set) {
        return new Ui.Setting(this, icon, Tx.s(title), null).toggle(this, on, (x, now) -> set.accept(now));
    }

    private void pickSound() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*"), PICK_SOUND);
    }

    /** The background the user chose; an unreadable picture leaves it plain. */
    private void look(int mode) {
        Prefs.background(this, mode);
        background.setLook(mode);
        if (page == SETTINGS) showSettings();
    }

    /** Follows the system's light or dark look, or keeps the one chosen in Settings. */
    private void theme() {
        int[] modes = {android.app.UiModeManager.MODE_NIGHT_AUTO, android.app.UiModeManager.MODE_NIGHT_NO,
                android.app.UiModeManager.MODE_NIGHT_YES};
        android.app.UiModeManager ui = getSystemService(android.app.UiModeManager.class);
        int want = modes[Math.max(0, Math.min(2, Prefs.theme(this)))];
        // Set once per change: setting it recreates the activities whose look it changes.
        if (ui != null && want != nightMode) {
            nightMode = want;
            ui.setApplicationNightMode(want);
        }
    }

    /** The night mode this process last asked for; -1 before the first start. */
    private static int nightMode = -1;

    /** Shares the app's newest log with another app. */
    private void shareLog() {
        File log = LogProvider.newest(this);
        if (log == null) {
            error(Tx.s(R.string.home_no_log_yet));
            return;
        }
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, LogProvider.uri(log))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), Tx.s(R.string.common_share_log)));
    }

    /** A settings row whose value is one of an array's items, picked in a sheet. */
    private View choice(String icon, int title, int array, int now, java.util.function.IntConsumer set) {
        return choice(icon, title, Tx.arr(array), now, set).view;
    }

    /** A settings row whose value is one of the items, picked in a sheet. */
    private Ui.Setting choice(String icon, int title, String[] items, int now, java.util.function.IntConsumer set) {
        return new Ui.Setting(this, icon, Tx.s(title), v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(title))
                .setSingleChoiceItems(items, now, (d, w) -> {
                    d.dismiss();
                    set.accept(w);
                    showSettings();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show())
                .value(items[Math.max(0, Math.min(items.length - 1, now))]).chevron(this);
    }

    /** The app-wide GPU driver: the phone's own or an installed one; or a driver zip to install. */
    private void gpuDriver() {
        List<GpuDriver.Info> installed = GpuDriver.installed(this);
        GpuDriver.Info now = GpuDriver.selected(this);
        List<String> items = new ArrayList<>();
        items.add(Tx.s(R.string.game_system_the_phone_s_own));
        int at = 0;
        for (GpuDriver.Info info : installed) {
            items.add(info.label());
            if (now != null && info.dir.equals(now.dir)) at = items.size() - 1;
        }
        items.add(Tx.s(R.string.game_install_a_driver_zip_with));
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_gpu_driver))
                .setSingleChoiceItems(items.toArray(new String[0]), at, (d, w) -> {
                    d.dismiss();
                    if (w <= installed.size()) {
                        GpuDriver.selected(this, w == 0 ? null : installed.get(w - 1));
                        showSettings();
                    } else {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_DRIVER);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * The saved users with their photos, the one games start with ticked; a user's photo is picked
     * from the user's pictures or dropped, a user is renamed, chosen or removed, and users are added.
     */
    private void users() {
        List<Users.User> users = Users.list(this);
        String active = Users.active(this);
        List<String> names = new ArrayList<>();
        List<android.graphics.Bitmap> photos = new ArrayList<>();
        for (Users.User u : users) {
            names.add(u.uid.equals(active) ? u.name + "  \u2713" : u.name);
            photos.add(UserImages.photo(this, u.uid));
        }
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_users))
                .setAdapter(UserPicker.pictureRows(this, names, photos), (d, w) -> user(users.get(w)))
                .setNeutralButton(Tx.s(R.string.settings_add_user), (d, w) -> named(Tx.s(R.string.settings_add_user),
                        "", name -> Users.add(this, name)))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** One user's sheet; the built-in user stays, so it has no Remove. */
    private void user(Users.User u) {
        List<String> items = new ArrayList<>(List.of(Tx.s(R.string.settings_from_your_photos),
                Tx.s(R.string.settings_use_an_icon_instead), Tx.s(R.string.settings_rename),
                Tx.s(R.string.settings_games_start_with_this_user)));
        if (!Users.DEFAULT_UID.equals(u.uid)) items.add(Tx.s(R.string.common_remove));
        new PadFocus.Builder(this).setTitle(u.name).setItems(items.toArray(new String[0]), (d, i) -> {
            photoFor = u.uid;
            if (i == 0) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_USER_PHOTO);
            else if (i == 1) UserImages.remove(this, photoFor);
            else if (i == 2) named(Tx.s(R.string.settings_rename), u.name, name -> Users.rename(this, u.uid, name));
            else if (i == 3) usersChanged(() -> Users.active(this, u.uid));
            else new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_remove_user_question))
                    .setMessage(u.name + "\n\n" + Tx.s(R.string.settings_remove_user_message))
                    .setPositiveButton(Tx.s(R.string.common_remove),
                            (d2, w) -> usersChanged(() -> Users.remove(this, u.uid)))
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Asks for a user's name; a blank one is refused. */
    private void named(String title, String now, java.util.function.Consumer<String> set) {
        EditText typed = nameField(now);
        typed.setHint(Tx.s(R.string.settings_name));
        Ui.sheet(this, title, typed)
                .setPositiveButton(Tx.s(R.string.common_done), (d, w) -> {
                    String name = typed.getText().toString().trim();
                    if (name.isEmpty()) error(Tx.s(R.string.settings_a_user_needs_a_name));
                    else usersChanged(() -> set.accept(name));
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** A one-line name field holding now, selected whole, for a game's or a user's name. */
    private EditText nameField(String now) {
        EditText typed = new EditText(this);
        typed.setSingleLine(true);
        typed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        typed.setText(now);
        typed.setSelectAllOnFocus(true);
        return typed;
    }

    /** Makes a change to the users, then shows the page and the users as they are now. */
    private void usersChanged(Runnable change) {
        change.run();
        showSettings();
        users();
    }

    // ---------------------------------------------------------------------------------------------
    // Back and the pad

    /** Leaves the page on top; false on Home, where back leaves the app. */
    private boolean back() {
        if (ReleasePage.back(this)) return true;
        if (page == ADVANCED) closeAdvanced();
        else if (page == GAME || page == SETTINGS) showHome();
        else return false;
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (!back()) super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (PadFocus.isBack(keyCode)) return true;
        int step = PadFocus.tabStep(keyCode);
        if (step != 0 && page == GAME && open != null) {
            if (GameSettings.stepTab(open, step)) {
                UiSound.tick(this);
                gameSettingsTop();
            }
            return true;
        }
        if (page == HOME && selected != null && !cards.isEmpty()) {
            int by = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1
                    : keyCode == KeyEvent.KEYCODE_DPAD_UP ? -HomeLayout.columns(tiles)
                    : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? HomeLayout.columns(tiles) : 0;
            ViewGroup grid = (ViewGroup) selected.getParent();
            int to = grid.indexOfChild(selected) + by;
            if (by != 0 && to >= 0 && to < grid.getChildCount()) {
                selectTile(grid.getChildAt(to), true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_MENU) {
                menu(((TileInfo) selected.getTag()).game);
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A) UiSound.select(this);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (PadFocus.isBack(keyCode)) {
            if (!back()) finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** A touch on Home's background where no card is pops the star drawn there. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (page == HOME && background != null && e.getActionMasked() == MotionEvent.ACTION_DOWN
                && !onCard(e)) {
            int[] at = new int[2];
            background.getLocationInWindow(at);
            background.popAt(e.getX() - at[0], e.getY() - at[1]);
        }
        return super.dispatchTouchEvent(e);
    }

    private boolean onCard(MotionEvent e) {
        android.graphics.Rect r = new android.graphics.Rect();
        for (View v : new View[]{tiles == null ? null : tiles.getChildAt(0), screen.getChildAt(0)}) {
            if (v == null || !v.getGlobalVisibleRect(r)) continue;
            if (v instanceof ScrollView) {
                // Inside the tile area only the cards count, not the gaps between them.
                ViewGroup in = (ViewGroup) ((ScrollView) v).getChildAt(0);
                for (int i = 0; in != null && i < in.getChildCount(); i++) {
                    if (in.getChildAt(i).getGlobalVisibleRect(r) && r.contains((int) e.getX(), (int) e.getY())) {
                        return true;
                    }
                }
            } else if (r.contains((int) e.getX(), (int) e.getY())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Prepare

    /** Builds the game's whole shader library in PackService, keeping its code. */
    void prepareShaders(Game g) {
        prepare(g);
    }

    /** Rebuilds the shader library for this app version; the update card may show again later. */
    void updateShaders(Game g) {
        Prefs.undismissShaderUpdate(this, g.titleId);
        prepare(g);
    }

    /**
     * Checks the dump, writes the job beside it and starts PackService on it. An existing pack
     * keeps its rewritten code and redoes the shader steps; without one the whole Prepare runs.
     * An unfinished job of the game is not written over: its sheet opens instead.
     */
    private void prepare(Game g) {
        new Thread(() -> {
            String problem = null;
            Job job = null, unfinished = null;
            try {
                DumpCheck.Result r = DumpCheck.check(new File(g.gameDir), true);
                if (!r.ok()) {
                    problem = r.detail.isEmpty() ? r.error : r.error + "\n\n" + r.detail;
                } else if ((unfinished = jobAt(Job.fileOf(r.work))) != null && !"done".equals(unfinished.state())) {
                    job = unfinished;
                } else {
                    File pack = new File(g.packDir);
                    job = new File(pack, "pack.tsv").isFile()
                            ? Job.adopt(r, pack, false, true) : Job.create(r, pack);
                    job.save();
                }
            } catch (IOException | org.json.JSONException | RuntimeException e) {
                problem = Tx.s(R.string.err_could_not_save_job) + " " + e.getMessage();
            }
            String why = problem;
            Job started = job;
            boolean open = started != null && started == unfinished;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (why != null) error(why);
                else if (open) jobSheet(started);
                else start(started);
            });
        }, "nx-prepare").start();
    }

    /** Starts PackService on the saved job; its card shows it at once. */
    private void start(Job job) {
        startForegroundService(new Intent(this, PackService.class)
                .setAction(PackService.ACTION_START)
                .putExtra(PackService.EXTRA_JOB, job.file.getPath()));
        jobState(job, true);
    }

    /** Tells PackService what the user chose for a running or queued job. */
    private void tell(String action, Job job) {
        startService(new Intent(this, PackService.class).setAction(action)
                .putExtra(PackService.EXTRA_FROM, "home").putExtra(PackService.EXTRA_JOB, job.file.getPath()));
    }

    /** The job file at this path; null when there is none or it cannot be read. */
    private static Job jobAt(File file) {
        try {
            return Job.read(file);
        } catch (IOException none) {
            return null;
        }
    }

    /** The job file beside the game's dump, where Prepare writes it. */
    private static Job jobOf(Game g) {
        return jobAt(Job.fileOf(DumpCheck.workOf(new File(g.gameDir), g.titleId)));
    }

    /** The game's Prepare: as PackService tells it while it runs, else as its file says. */
    private Job jobFor(Game g) {
        Job told = jobs.get(g.packDir);
        return told != null && running(told) ? told : jobOf(g);
    }

    private boolean running(Job job) {
        return Boolean.TRUE.equals(alive.get(job.pack().getPath()));
    }

    /** What a game's unfinished Prepare is called in its menu and on its page; null for none. */
    private String jobWord(Job job) {
        return job == null || "done".equals(job.state()) ? null
                : Tx.s(running(job) ? R.string.home_preparing : R.string.home_continue_preparing);
    }

    /**
     * A Prepare's sheet: its state and step, its bar and the line under it, and what can be done
     * now. It follows the job while it is open.
     */
    private void jobSheet(Job job) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        sheetBody = body;
        sheetFor = job.file.getPath();
        sheet = Ui.sheet(this, Tx.s(R.string.prepare_prepare_name, job.name()), body)
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
        sheet.setOnDismissListener(d -> {
            if (sheetBody == body) sheetBody = null;
        });
        drawJob(job, running(job));
    }

    /**
     * The sheet's content for the job's newest state: queued, running, stopped or done. The
     * buttons are made again only when what can be done changes, so the pad's focus stays.
     */
    private void drawJob(Job job, boolean running) {
        LinearLayout b = sheetBody;
        boolean queued = PackService.queued(this).contains(job.file.getPath());
        String state = job.state(), shape = state + running + queued;
        if (!shape.equals(b.getTag())) {
            b.removeAllViews();
            b.setTag(shape);
            b.addView(Ui.body(this, ""));
            Ui.add(b, Ui.progress(this), 12).setMax(100);
            Ui.add(b, Ui.small(this, ""), 4);
            jobButtons(b, job, state, running, queued);
        }
        // Once every step is done, the GPU pass has its own line.
        ((TextView) b.getChildAt(0)).setText(queued ? Tx.s(R.string.prepare_queue)
                : running && job.gpuPhase() ? job.gpuStepText() : job.statusText(running));
        ((ProgressBar) b.getChildAt(1)).setProgress((int) Math.round(job.overall() * 100));
        ((TextView) b.getChildAt(2)).setText(job.detailText(running));
    }

    /** What can be done with the job now: leave the queue, pause, or go on, fix or forget it. */
    private void jobButtons(LinearLayout b, Job job, String state, boolean running, boolean queued) {
        if (queued) {
            jobButton(b, Tx.s(R.string.prepare_cancel_queued_name, job.name()), Ui.Kind.TONAL, () -> {
                tell(PackService.ACTION_CANCEL_QUEUED, job);
                jobState(job, false);
            });
        } else if (running) {
            jobButton(b, Tx.s(R.string.prepare_pause), Ui.Kind.TONAL, () -> tell(PackService.ACTION_PAUSE, job));
            if (job.canGoOn()) {
                jobButton(b, Tx.s(R.string.prepare_go_on_anyway), Ui.Kind.QUIET,
                        () -> tell(PackService.ACTION_GO_ON, job));
            }
            Ui.add(b, Ui.small(this, Tx.s(R.string.prepare_pause_first_to_forget_or)), 12);
        } else if (!state.equals("done")) {
            // A failed job offers the fix it suggests; the same app that failed on its tools
            // needs an update first.
            String fix = state.equals("failed") ? job.fix() : "resume";
            if (fix.equals("update") && job.brokenApk(Job.installed(this))) {
                jobButton(b, Tx.s(R.string.common_check_for_updates), Ui.Kind.PRIMARY, () -> Updater.checkNow(this));
            } else {
                jobButton(b, Tx.s(fix.equals("anyway") ? R.string.prepare_try_anyway : fix.equals("resume")
                        ? R.string.prepare_resume : R.string.prepare_retry), Ui.Kind.PRIMARY, () -> {
                    if (fix.equals("anyway")) job.tryAnyway(true);
                    restart(job);
                });
            }
            // PackService takes a code-only job only for a build with a profile not generated
            // from the dump; an imported dump needs a full Prepare.
            Profile profile = job.profile();
            if (job.canSkipShaders() && profile != null && !profile.generated) {
                jobButton(b, Tx.s(R.string.prepare_finish_without_shaders), Ui.Kind.TONAL, () -> {
                    job.codeOnly(true);
                    restart(job);
                });
            }
            if (state.equals("failed")) {
                // The details end with the log of the step it stopped in.
                jobButton(b, Tx.s(R.string.common_details), Ui.Kind.QUIET, () -> error(job.errorDetail()
                        + "\n\n" + ExitWatch.tail(new File(job.dir(), "logs/" + job.currentStep() + ".log"), 4096)));
            }
            jobButton(b, Tx.s(R.string.prepare_forget_this_job), Ui.Kind.QUIET, () -> forgetJob(job));
        }
    }

    private void jobButton(LinearLayout b, String label, Ui.Kind kind, Runnable run) {
        Ui.add(b, Ui.action(this, 0, label, kind, v -> run.run()), 8, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Saves what the sheet changed on a stopped job and starts it again. */
    private void restart(Job job) {
        try {
            job.save();
            start(job);
        } catch (IOException e) {
            error(Tx.s(R.string.err_could_not_save_job) + " " + e.getMessage());
        }
    }

    /** Forgets a stopped job, or deletes its working files too; the dump and the pack stay. */
    private void forgetJob(Job job) {
        Context app = getApplicationContext();
        java.util.function.Consumer<Boolean> forget = files -> new Thread(() -> {
            if (files) {
                job.deleteResults(app);
                Job.deleteTree(job.dir());
            } else {
                job.file.delete();
            }
            runOnUiThread(() -> {
                Toast.makeText(this, Tx.s(files ? R.string.prepare_deleted_n_the_working_files
                        : R.string.prepare_forget_message), Toast.LENGTH_LONG).show();
                if (sheet != null) sheet.dismiss();
                jobs.remove(job.pack().getPath());
                refresh();
            });
        }, "nx-forget-job").start();
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.prepare_forget_this_job_2))
                .setMessage(Tx.s(R.string.home_forget_the_job_or_delete))
                .setPositiveButton(Tx.s(R.string.prepare_forget), (d, w) -> forget.accept(false))
                .setNeutralButton(Tx.s(R.string.prepare_delete_working_files), (d, w) -> forget.accept(true))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Tells once of each Prepare that finished while the queue went on to the next game. */
    private void readyPrepares() {
        File[] records = Job.completedDir(this).listFiles();
        for (File record : records == null ? new File[0] : records) {
            try {
                Job done = Job.readCompleted(record);
                if (done != null) {
                    Toast.makeText(this, Tx.s(R.string.prepare_name_is_ready, done.name()), Toast.LENGTH_LONG).show();
                }
            } catch (IOException gone) {
                // The job file went with its game: there is nothing to tell.
            }
            record.delete();
        }
    }

    private void send(int what) {
        if (service == null) return;
        Message m = Message.obtain(null, what);
        m.replyTo = replies;
        try {
            service.send(m);
        } catch (RemoteException gone) {
            service = null;
        }
    }

    /** A Prepare's new state: its card shows the progress while the worker runs. */
    private void jobState(Job job, boolean running) {
        String pack = job.pack().getPath();
        boolean was = Boolean.TRUE.equals(alive.get(pack));
        jobs.put(pack, job);
        alive.put(pack, running);
        for (TileInfo ti : cards) {
            if (ti.game.packDir.equals(pack)) showJob(ti, job, running);
        }
        if (running && Prefs.keepScreenPreparing(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (sheetBody != null && job.file.getPath().equals(sheetFor)) drawJob(job, running);
        if (was && !running) {
            // The job ended: the cards and the open page read the new pack.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (page == HOME) statuses();
            else if (page == GAME) refresh();
        }
    }

    private void showJob(TileInfo ti, Job job, boolean running) {
        int percent = (int) Math.round(job.overall() * 100);
        ti.work = running;
        ti.workLine = running ? Tx.s(R.string.home_preparing) + " " + percent + " %" : null;
        ti.ov.setVisibility(running ? View.VISIBLE : View.GONE);
        ti.ot.setText(running ? job.gpuPhase() ? job.gpuStepText() : job.stepText() : "");
        ti.pb.setProgress(percent);
        ti.ring.setVisibility(running ? View.VISIBLE : View.GONE);
        if (running) ti.badge.setVisibility(View.GONE);
        HomeLayout.caption(ti);
    }
}
