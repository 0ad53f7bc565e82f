/*
 * Lets the user browse, create, edit, duplicate, remove and import records kept by MiiStore,
 * switching between a list screen and an editor screen in one activity by rebuilding the content
 * view. The draft field decides which screen is live: null means the list, non-null means the
 * editor is working on that byte array. Back navigation, state saving and import completion all
 * branch on it. Every change reloads the stored list from the files directory, changes it and
 * writes it back, capped at 100 entries, while import parsing runs on a worker thread.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public final class MiiActivity extends Activity {

    private static final int IMPORT = 1;

    /**
     * Each row is {field delta, part index, property index}. The editor edits byte offset 38 plus
     * the delta and labels it with that entry of mii_parts, adding that entry of mii_properties
     * unless the third value is -1. MiiImport.parse writes its FIELDS row j to the same 38 plus j
     * offset, so the deltas pick which imported fields can be edited.
     */
    private static final int[][] LABELS;

    static {
        LABELS = new int[][]{{0, 2, -1}, {1, 3, -1}, {2, 4, -1}, {3, 5, -1}, {7, 6, 0}, {8, 6, 1}, {9, 7, -1}, {10, 8, -1}, {11, 9, 2}, {12, 9, 1}, {13, 9, 3}, {14, 10, 2}, {15, 10, 1}, {16, 10, 4}, {17, 10, 5}, {18, 10, 6}, {19, 10, 7}, {20, 10, 8}, {21, 11, 2}, {22, 11, 1}, {23, 11, 4}, {24, 11, 5}, {25, 11, 6}, {26, 11, 7}, {27, 11, 8}, {28, 12, 2}, {29, 12, 4}, {30, 12, 8}, {31, 13, 2}, {32, 13, 1}, {33, 13, 4}, {34, 13, 5}, {35, 13, 8}, {36, 14, 1}, {37, 14, 2}, {38, 15, 2}, {39, 15, 4}, {40, 15, 8}, {41, 16, 2}, {42, 16, 1}, {43, 16, 4}, {44, 16, 8}, {45, 17, 2}, {46, 17, 4}, {47, 17, 9}, {48, 17, 8}};
    }

    /**
     * Name box of the open editor; null while the list is shown, so readName does nothing then.
     */
    private EditText name;

    /**
     * Record being edited; null exactly while the list screen is showing.
     */
    private byte[] draft;

    /**
     * True from choosing an import file until finishImport runs; while set, the import row shows a
     * busy hint and ignores taps.
     */
    private boolean importing;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        PadFocus.watch(getWindow());
        // A draft kept by onSaveInstanceState brings the activity back into the editor after
        // recreation.
        if (bundle != null)
            draft = bundle.getByteArray("draft");
        if (draft == null)
            showList();
        else
            showEditor();
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        if (draft != null) {
            // The seek bars write into draft directly but the name box does not, so the typed name
            // is copied in before saving.
            readName();
            bundle.putByteArray("draft", draft);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Replaces the whole content view with a fresh page whose header back button goes through
     * onBackPressed, and returns the column that screens add cards to.
     */
    private LinearLayout page(final String title) {
        var frame = new FrameLayout(this);
        frame.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(frame);
        var boxed = Ui.page(this, frame, 640);
        boxed.addView(Ui.header(this, Ui.back(this, view -> onBackPressed()), title, null));
        return boxed;
    }

    private void showList() {
        // Clearing draft and name makes back finish the activity and drops any unsaved editor
        // changes.
        draft = null;
        name = null;
        var page = page(Tx.s(R.string.mii_title));
        var miis = load();
        if (miis == null) {
            Ui.add(page, Ui.small(this, Tx.s(R.string.mii_file_error)), 12);
            return;
        }
        // New and import actions are offered only below the 100-entry cap that put and
        // finishImport also enforce.
        if (miis.size() < MiiStore.MAX) {
            var actions = Ui.add(page, Ui.listCard(this), 12);
            actions.addView(new Ui.Setting(this, "➕", Tx.s(R.string.mii_new), view -> {
                draft = MiiStore.create(Tx.s(R.string.mii_default_name));
                showEditor();
            }).chevron(this).view);
            actions.addView(new Ui.Setting(this, "📂", Tx.s(R.string.mii_import), importing ? null : view -> pickImport()).value(Tx.s(importing ? R.string.mii_importing : R.string.mii_import_hint)).chevron(this).view);
        }
        if (miis.isEmpty()) {
            Ui.add(page, Ui.small(this, Tx.s(R.string.mii_empty)), 12);
            return;
        }
        var rows = Ui.add(page, Ui.listCard(this), 12);
        // Each row captures whether there was room for one more entry when the list was built,
        // which decides if the dialog offers Duplicate.
        for (var mii : miis)
            rows.addView(new Ui.Setting(this, "👤", MiiStore.name(mii), view -> actions(mii, miis.size() < MiiStore.MAX)).chevron(this).view);
    }

    /**
     * Item 0 always edits. With duplicate true, item 1 duplicates and item 2 removes; otherwise
     * item 1 removes, so any index not handled earlier falls to removal.
     */
    private void actions(final byte[] source, final boolean duplicate) {
        String[] itemsArray;
        if (duplicate)
            itemsArray = new String[]{Tx.s(R.string.mii_edit), Tx.s(R.string.mii_duplicate), Tx.s(R.string.common_remove)};
        else
            itemsArray = new String[]{Tx.s(R.string.mii_edit), Tx.s(R.string.common_remove)};
        new PadFocus.Builder(this).setTitle(MiiStore.name(source)).setItems(itemsArray, (dialog, which) -> {
            if (which == 0) {
                // Edits a copy, so slider changes never touch the loaded list and are stored only
                // when Save calls put.
                draft = source.clone();
                showEditor();
                return;
            }
            if (duplicate && which == 1) {
                var duplicateName = MiiStore.name(source);
                // Keeps at most 8 characters so the added " 2" fits the editor's 10-character
                // limit, and drops a trailing high surrogate so a pair is not split; "Lighthouse"
                // becomes "Lighthou 2".
                var safeLength = Math.min(8, duplicateName.length());
                if (safeLength > 0 && Character.isHighSurrogate(duplicateName.charAt(safeLength - 1)))
                    safeLength--;
                var selected = MiiStore.duplicate(source, duplicateName.substring(0, safeLength) + " 2");
                if (put(selected))
                    showList();
                return;
            }
            Ui.confirmDanger(this, Tx.s(R.string.mii_remove_question, MiiStore.name(source)), null, Tx.s(R.string.common_remove), () -> {
                // Removal reloads storage and finds the entry with MiiStore.index, so it acts on
                // the current file rather than the list the dialog came from; if the entry is gone
                // nothing is written.
                var kept = load();
                if (kept == null)
                    return;
                var pos = MiiStore.index(kept, source);
                if (pos >= 0) {
                    kept.remove(pos);
                    if (save(kept))
                        showList();
                }
            });
        }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Builds the editor for draft: a name box, a Save button, then one labelled slider per LABELS
     * row; for example row {7, 6, 0} edits offset 45 under parts[6] combined with properties[0].
     */
    private void showEditor() {
        var page = page(Tx.s(R.string.mii_edit));
        var editor = Ui.add(page, Ui.card(this), 12);
        name = new EditText(this);
        name.setSingleLine();
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MiiStore.NAME_MAX)});
        name.setHint(Tx.s(R.string.settings_name));
        name.setText(MiiStore.name(draft));
        editor.addView(name);
        Ui.add(editor, Ui.button(this, Tx.s(R.string.mii_save), Ui.Kind.PRIMARY, view -> {
            readName();
            // An empty trimmed name is refused; otherwise put replaces a matching entry or appends
            // one, and the list returns only if the write succeeded.
            if (MiiStore.name(draft).isEmpty()) {
                toast(R.string.mii_name_required);
                return;
            }
            if (put(draft))
                showList();
        }), 8);
        var parts = Tx.arr(R.array.mii_parts);
        var properties = Tx.arr(R.array.mii_properties);
        for (var entry : LABELS) {
            var offset = 38 + entry[0];
            var label = parts[entry[1]];
            if (entry[2] >= 0)
                label = Tx.s(R.string.mii_field, label, properties[entry[2]]);
            addField(editor, label, offset);
        }
    }

    private void addField(final LinearLayout editor, final String label, final int offset) {
        // The listener keeps this array, so slider moves write straight into the draft the editor
        // was built for.
        var edited = draft;
        var text = Ui.small(this, fieldValue(label, MiiStore.get(edited, offset)));
        Ui.add(editor, text, 8);
        var control = new SeekBar(this);
        control.setContentDescription(label);
        control.setMin(MiiStore.min(offset));
        control.setMax(MiiStore.max(offset));
        // The stored value is set before the listener is attached, so filling it in does not write
        // it back.
        control.setProgress(MiiStore.get(edited, offset));
        control.setKeyProgressIncrement(1);
        control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                MiiStore.set(edited, offset, progress);
                text.setText(fieldValue(label, progress));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        editor.addView(control);
    }

    private String fieldValue(final String label, final int value) {
        return Tx.s(R.string.mii_field_value, label, value);
    }

    private void readName() {
        // The trimmed text goes into draft through MiiStore.rename.
        if (name != null)
            MiiStore.rename(draft, name.getText().toString().trim());
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back keys are consumed on both down and up, and only an up that was not cancelled acts,
        // so one press navigates once.
        if (!PadFocus.isBack(event.getKeyCode()))
            return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
            onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // From the editor, back returns to the list without saving; from the list it closes the
        // activity.
        if (draft == null)
            finish();
        else
            showList();
    }

    /**
     * Returns null after a file error toast; callers then stop without changes.
     */
    private List<byte[]> load() {
        try {
            return MiiStore.load(getFilesDir());
        } catch (IOException ignored) {
            toast(R.string.mii_file_error);
            return null;
        }
    }

    /**
     * Returns false after a toast when writing fails, so callers stay on the current screen.
     */
    private boolean save(final List<byte[]> miis) {
        try {
            MiiStore.save(getFilesDir(), miis);
            return true;
        } catch (IOException ignored) {
            toast(R.string.mii_file_error);
            return false;
        }
    }

    /**
     * Replaces the entry MiiStore.index matches, or appends when there is none and fewer than 100
     * are stored; true only when the list was written.
     */
    private boolean put(final byte[] selected) {
        var miis = load();
        if (miis == null)
            return false;
        var pos = MiiStore.index(miis, selected);
        if (pos >= 0) {
            miis.set(pos, selected);
        } else {
            if (miis.size() >= MiiStore.MAX) {
                toast(R.string.mii_full);
                return false;
            }
            miis.add(selected);
        }
        return save(miis);
    }

    private void pickImport() {
        // The chosen document comes back in onActivityResult under the IMPORT code.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT);
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        if (request != IMPORT || result != RESULT_OK || data == null || data.getData() == null)
            return;
        var source = data.getData();
        // The list is redrawn at once so the import row shows busy and cannot start a second
        // import.
        importing = true;
        showList();
        new Thread(() -> {
            List<byte[]> parsed = null;
            // An I/O or permission failure, or a null stream, leaves parsed null, which
            // finishImport reports as an import error.
            try (var input = getContentResolver().openInputStream(source)) {
                parsed = input == null ? null : MiiImport.read(input);
            } catch (final IOException | SecurityException ignored) {
            }
            var result_ = parsed;
            runOnUiThread(() -> finishImport(result_));
        }, "mii-import").start();
    }

    private void finishImport(final List<byte[]> parsed) {
        // The result is dropped if the activity went away while the worker ran.
        if (isDestroyed() || isFinishing())
            return;
        importing = false;
        if (parsed == null) {
            toast(R.string.mii_import_error);
        } else {
            var current = load();
            if (current != null) {
                var before = current.size();
                // Skips entries MiiStore.index already finds and stops at 100; with 98 stored and
                // 5 new parsed entries only 2 are added.
                for (var mii : parsed) {
                    if (current.size() == MiiStore.MAX)
                        break;
                    if (MiiStore.index(current, mii) < 0)
                        current.add(mii);
                }
                var added = current.size() - before;
                // Nothing is written when nothing was added, but the count still shows; a failed
                // save shows its error instead.
                if (added == 0 || save(current))
                    Toast.makeText(this, Tx.s(R.string.mii_import_result, added), Toast.LENGTH_LONG).show();
            }
        }
        // The list is refreshed only when no editor is open, so an edit in progress is kept.
        if (draft == null)
            showList();
    }

    private void toast(final int message) {
        Toast.makeText(this, Tx.s(message), Toast.LENGTH_LONG).show();
    }
}
