/*
 * Builds a full-screen overlay inside the activity's content view that shows an available update:
 * a summary card, the parsed release notes with their pictures in order, and a fixed bottom bar
 * with Later and Update. show assembles the views and keeps the overlay in a weak static
 * reference, so only one page is open at a time, and back uses that reference to close it on a
 * back press. fill splits the note blocks into runs of text and single images. text renders each
 * run as one styled view with clickable links, and picture inserts a placeholder that the
 * asynchronous image load later swaps for the image, an italic caption or nothing. sample builds a
 * made-up update that uses every kind of note content, for previewing the page.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ganze Seite mit den Release Notes und dem Update-Button.
 */
final class ReleasePage {

    /** Grenzen der Bildanzeige, in dp. */
    private static final int MAX_W_DP = 360;
    private static final int MAX_H_DP = 280;

    /** Hoechstens eine Seite zur gleichen Zeit. */
    private static WeakReference<View> open = new WeakReference<>(null);

    private ReleasePage() {
    }

    /**
     * Does nothing when an earlier overlay is still attached or the activity has no content view.
     * Otherwise the overlay is laid over the content and remembered in open. onUpdate runs only
     * after the page has removed itself.
     */
    static void show(Activity activity, UpdateCheck.Update update, String from, Runnable onUpdate) {
        // A remembered overlay that is no longer attached, because it was closed, does not block a
        // new one; the weak reference lets a detached overlay be collected.
        if (open.get() != null && open.get().isAttachedToWindow()) {
            return;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }

        FrameLayout overlay = new FrameLayout(activity);
        // Clickable, so touches on the overlay are consumed there and do not reach the activity's
        // views beneath it.
        overlay.setClickable(true);
        overlay.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        overlay.addView(new BananaBackgroundView(activity), new FrameLayout.LayoutParams(-1, -1));

        // Spalte: oben der Inhalt, unten die Aktionsleiste.
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(sheet, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout page = new FrameLayout(activity);
        // Height 0 with weight 1 gives the content all the space the divider and bar leave, so the
        // bar stays at the bottom instead of scrolling with the notes.
        sheet.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout scroll = Ui.page(activity, page, 640, true);
        // The back arrow, Later and Update all close the page by removing the overlay. open is not
        // cleared; show and back check attachment instead.
        Runnable close = () -> root.removeView(overlay);
        scroll.addView(Ui.header(activity,
                Ui.back(activity, v -> close.run()),
                Tx.s(R.string.settings_update_available),
                Tx.s(R.string.settings_banana_native_version, update.label()), null));

        LinearLayout summary = Ui.add(scroll, Ui.card(activity), 8);
        summary.addView(Ui.heading(activity, Tx.s(R.string.settings_version_is_available, update.label())));
        // The release kind picks at most one chip; any other kind adds none.
        if ("critical".equals(UpdateCheck.kind(update.release))) {
            Ui.add(summary, Ui.chip(activity, Tx.s(R.string.settings_update_important)), 6);
        } else if ("preview".equals(UpdateCheck.kind(update.release))) {
            Ui.add(summary, Ui.chip(activity, Tx.s(R.string.settings_update_preview)), 6);
        } else if ("hotfix".equals(UpdateCheck.kind(update.release))) {
            Ui.add(summary, Ui.chip(activity, Tx.s(R.string.settings_update_hotfix)), 6);
        }
        Ui.add(summary, Ui.body(activity, Tx.s(R.string.settings_you_have_install_over, from)), 4);
        Ui.add(summary, Ui.small(activity,
                Tx.s(R.string.settings_apk_size_from, update.apk.name, UpdateCheck.mb(update.apk.size),
                        update.release.source.name)), 8);

        List<ReleaseNotes.Block> blocks = ReleaseNotes.parse(update.release.body);
        Ui.add(scroll, Ui.section(activity, Tx.s(R.string.settings_what_s_new)), 24);
        LinearLayout notes = Ui.add(scroll, Ui.card(activity), 8);
        fill(activity, notes, blocks, update.release.source);
        // If fill added no view, because every text run styled to nothing and there were no
        // images, a short no-notes line is shown instead.
        if (notes.getChildCount() == 0) {
            notes.addView(Ui.small(activity, Tx.s(R.string.settings_this_release_has_no_notes)));
        }

        // Trennlinie ueber der Aktionsleiste.
        View line = new View(activity);
        line.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
        sheet.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 1)));

        LinearLayout bar = Ui.row(activity);
        bar.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        bar.addView(Ui.button(activity, Tx.s(R.string.settings_later), Ui.Kind.TONAL, v -> close.run()),
                Ui.weight());
        // Fixed 12 dp gap between the two equally weighted buttons.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(Ui.dp(activity, 12), 1));
        bar.addView(Ui.button(activity, Tx.s(R.string.settings_update), Ui.Kind.PRIMARY, v -> {
            close.run();
            onUpdate.run();
        }), Ui.weight());
        // The bar sits above the system bars, so its padding adds the bar and cutout insets on the
        // sides and at the bottom, plus 12 dp above and below.
        bar.setOnApplyWindowInsetsListener((v, insets) -> {
            final Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            // Seitenrand wie in der Inhaltsspalte, die hoechstens 640 dp breit ist.
            final int screen = activity.getResources().getDisplayMetrics().widthPixels;
            final int usable = screen - bars.left - bars.right;
            // side is at least 16 dp (screens under 360 dp wide) or 20 dp, or else half the usable
            // width beyond 640 dp. Example: 1440 px usable at density 2 gives max(40, (1440 -
            // 1280) / 2) = 80 px on each side.
            final int side = Math.max(
                    Ui.dp(activity, activity.getResources().getConfiguration().screenWidthDp < 360 ? 16 : 20),
                    (usable - Ui.dp(activity, 640)) / 2);
            v.setPadding(bars.left + side, Ui.dp(activity, 12), side + bars.right,
                    bars.bottom + Ui.dp(activity, 12));
            return insets;
        });
        sheet.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        open = new WeakReference<>(overlay);
        // Requested after attaching, so the bar's listener runs for the new overlay; that listener
        // is the only place that sets the bar's padding.
        overlay.requestApplyInsets();
    }

    /** Schliesst die Seite, wenn sie offen ist; true, wenn das Zurueck damit erledigt ist. */
    static boolean back(Activity activity) {
        View open = ReleasePage.open.get();
        // Returns false, leaving the back press to the caller, when nothing is remembered, the
        // overlay was already removed, or its parent is not a ViewGroup.
        if (open == null || !open.isAttachedToWindow() || !(open.getParent() instanceof ViewGroup parent)) {
            return false;
        }
        parent.removeView(open);
        return true;
    }

    /**
     * Baut die Blocks in eine Spalte.
     *
     * Text und Bilder bleiben in derselben Reihenfolge wie in den Notes.
     */
    private static void fill(Activity activity, LinearLayout out, List<ReleaseNotes.Block> blocks, UpdateCheck.Source source) {
        // text collects consecutive non-image blocks. Each image first flushes the run before it,
        // and the last run is flushed after the loop. Example: text, text, image, text gives one
        // view for the first two blocks, then the picture, then one view for the last block.
        List<ReleaseNotes.Block> text = new ArrayList<>();
        for (ReleaseNotes.Block block : blocks) {
            if (block.kind != ReleaseNotes.Kind.IMAGE) {
                text.add(block);
                continue;
            }
            text(activity, out, text);
            // Safe to clear, because text hands Updater.styled its own copy of the run.
            text.clear();
            picture(activity, out, block, source);
        }
        text(activity, out, text);
    }

    private static void text(Activity activity, LinearLayout out, List<ReleaseNotes.Block> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        CharSequence body = Updater.styled(activity, new ArrayList<>(blocks));
        // A run that styles to nothing adds no view.
        if (body.length() == 0) {
            return;
        }
        TextView view = Ui.text(activity, body, 14, R.color.bn_text, 400);
        view.setLineSpacing(Ui.dp(activity, 2), 1);
        // Damit Links anklickbar sind.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // Kept out of focus; links still react to taps through the movement method.
        view.setFocusable(false);
        Ui.add(out, view, 12);
    }

    /**
     * The placeholder, showing the alt text or a loading message, is added at once, so later
     * blocks keep their order while the picture loads.
     */
    private static void picture(Activity activity, LinearLayout out, ReleaseNotes.Block block,
                                UpdateCheck.Source source) {
        // Alternativtext des Bildes, falls vorhanden; bis das Bild geladen ist, steht ein Platzhalter.
        String alt = block.text.isEmpty() ? null : block.text;
        TextView pending = Ui.small(activity, alt != null ? alt : Tx.s(R.string.settings_loading_picture));
        pending.setGravity(Gravity.CENTER);
        pending.setMinHeight(Ui.dp(activity, 96));
        pending.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
        pending.setBackground(Ui.round(Ui.col(activity, R.color.bn_tint), Ui.dp(activity, 12), 0, 0));
        Ui.add(out, pending, 12);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        ReleaseImages.load(activity, block.url, source, width, picture -> {
            // If the placeholder has no parent any more, the result is dropped.
            ViewGroup parent = (ViewGroup) pending.getParent();
            if (parent == null) {
                return;
            }
            int at = parent.indexOfChild(pending);
            View replacement;
            // A loaded picture becomes an image view. A failed load with alt text becomes an
            // italic caption, and a failed load without alt text just removes the placeholder.
            if (picture != null) {
                replacement = image(activity, picture, alt);
            } else if (alt != null) {
                TextView caption = Ui.small(activity, alt);
                caption.setTypeface(caption.getTypeface(), Typeface.ITALIC);
                replacement = caption;
            } else {
                replacement = null;
            }
            // Der Platzhalter wird an derselben Stelle ersetzt.
            LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) pending.getLayoutParams();
            parent.removeViewAt(at);
            if (replacement != null) {
                if (picture != null) {
                    // Das Bild bringt seine eigene Groesse mit; nur der Abstand nach oben
                    // kommt vom Platzhalter.
                    LinearLayout.LayoutParams real = (LinearLayout.LayoutParams) replacement.getLayoutParams();
                    // The picture keeps its own width, height and weight and only takes the
                    // placeholder's top margin. A caption takes the placeholder's parameters
                    // unchanged.
                    real.topMargin = place.topMargin;
                    place = real;
                }
                parent.addView(replacement, at, place);
            }
        });
    }

    /**
     * Works in dp: the bitmap's pixel size divided by density is scaled down uniformly to fit cap
     * wide and MAX_H_DP tall, never up, then turned back into pixels with at least 1 px each way.
     * Example: an 800x600 px bitmap at density 2 is 400x300 dp. On a 400 dp wide screen cap =
     * min(360, 324) = 324 and scale = min(1, 0.81, 0.933) = 0.81, so the view is 648x486 px.
     */
    private static ImageView image(Activity activity, ReleaseImages.Pic picture, String alt) {
        float density = activity.getResources().getDisplayMetrics().density;
        float w = picture.width / density;
        float h = picture.height / density;
        // Nie vergroessern; hoechstens MAX_W_DP breit (und schmaler als der Bildschirm
        // abzueglich Rand) und MAX_H_DP hoch.
        float cap = Math.min(MAX_W_DP, activity.getResources().getConfiguration().screenWidthDp - 76);
        float scale = Math.min(1f, Math.min(cap / w, MAX_H_DP / h));
        ImageView view = new ImageView(activity);
        view.setImageBitmap(picture.bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(alt != null ? alt : Tx.s(R.string.settings_picture_from_the_release_notes));
        // Abgerundete Ecken wie die Karten.
        final float radius = Ui.dp(activity, 12);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // Uses the laid-out size, so the rounding follows whatever size the image ends up
                // with.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
                Math.max(1, Math.round(w * scale * density)),
                Math.max(1, Math.round(h * scale * density)), 1.0F);
        view.setLayoutParams(size);
        return view;
    }

    /**
     * Beispiel-Update mit allen Arten von Inhalten der Notes, um die Seite ohne echtes
     * Update anzusehen.
     */
    static UpdateCheck.Update sample(Activity activity) {
        // The notes cover headings, inline styles, nested and numbered lists with both marker
        // forms, a Markdown image, an HTML img tag, a picture that fails to load and one from
        // another host. This shows every outcome of picture.
        UpdateCheck.Source here = UpdateCheck.github("example-dev/sample-app");
        UpdateCheck.Asset apk = new UpdateCheck.Asset("banana-native-v9.9.9.apk",
                "https://github.com/example-dev/sample-app/releases/download/v9.9.9/banana-native-v9.9.9.apk",
                118_000_000L, null);
        UpdateCheck.Release release = new UpdateCheck.Release("v9.9.9", false, true,
                String.join("\n",
                        "## What's new in the sample",
                        "",
                        "A page for the notes, with **bold**, *italic*, `code` and a [link](https://example.org/).",
                        "",
                        "### Highlights",
                        "",
                        "- A full page in place of the small dialog",
                        "- Pictures from the notes, below their text",
                        "  - loaded on their own, never blocking Update",
                        "- A bar with Later and Update that stays in reach",
                        "",
                        "![The first picture](https://raw.githubusercontent.com/github/explore/main/topics/android/android.png)",
                        "",
                        "1. A numbered item",
                        "2) Another one that is long enough to wrap onto a second line"
                                + " so that the page shows how a wrapped item looks under its number",
                        "",
                        "<img src=\"https://raw.githubusercontent.com/github/explore/main/topics/java/java.png\""
                                + " alt=\"The second picture (HTML)\">",
                        "",
                        "![A picture that is not there]"
                                + "(https://raw.githubusercontent.com/github/explore/main/does-not-exist.png)",
                        "",
                        "![Refused host](https://example.org/x.png)",
                        "",
                        "The end of the sample."),
                Arrays.asList(apk), here);
        // The version is given directly as {9, 9, 9}, matching the tag v9.9.9.
        return new UpdateCheck.Update(release, new int[]{9, 9, 9}, apk, null);
    }
}
