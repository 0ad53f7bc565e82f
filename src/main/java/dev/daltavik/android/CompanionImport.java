/*
 * Lets the user import a companion archive or pick the lower-screen mode of an installed title.
 * menu lists titles whose active tree is valid, with entry 0 opening the document picker.
 * onActivityResult unpacks and validates the chosen archive on a background thread, confirm asks
 * before install runs on another thread, and choose stores the per-title mode through Prefs.
 * pending holds the stage awaiting the user's answer so cancel and onDestroy can discard it.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Per-title companion import, replacement and mode preference. */
public final class CompanionImport extends Activity {
  private static final int PICK = 1;
  private CompanionFile pending;
  /**
   * True from launching the picker until its result arrives.
   */
  private boolean picking;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(new ProgressBar(this));
    // While the document picker is open, a recreated activity must not show
    // the menu a second time over it.
    picking = saved != null && saved.getBoolean("picking");
    if (!picking) menu();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("picking", picking);
  }

  private void menu() {
    File[] titles = CompanionFile.root(this).listFiles(File::isDirectory);
    // labels holds the import entry at index 0, so a dialog position which maps to
    // identities.get(which - 1).
    ArrayList<String> labels = new ArrayList<>(), identities = new ArrayList<>();
    labels.add(getString(R.string.companion_import));
    if (titles != null) {
      // listFiles returns no particular order, so sorting keeps the menu stable.
      Arrays.sort(titles);
      for (File title : titles) {
        String id = title.getName();
        File active = CompanionFile.active(this, id);
        if (active != null) {
          identities.add(id);
          labels.add(CompanionFile.name(active, id) + " · " + id);
        }
      }
    }
    new AlertDialog.Builder(this).setTitle(R.string.companion_title)
        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
          if (which == 0) {
            picking = true;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK);
          } else {
            choose(identities.get(which - 1), labels.get(which));
          }
        })
        .setNegativeButton(R.string.common_done, (dialog, which) -> finish())
        .setOnCancelListener(dialog -> finish()).show();
  }

  private void choose(String id, String title) {
    // Three items come from the lower-screen resource array and the fourth is the companion
    // choice; the chosen index is stored for this title, and any choice, back or cancel reopens
    // the menu.
    String[] entries = Arrays.copyOf(getResources()
        .getStringArray(R.array.arr_lower_screen), 4);
    entries[Prefs.LOWER_COMPANION] = getString(R.string.companion_title);
    new AlertDialog.Builder(this).setTitle(title)
        .setSingleChoiceItems(entries, Prefs.companionMode(this, id),
            (dialog, mode) -> {
              Prefs.companionMode(this, id, mode);
              dialog.dismiss(); menu();
            })
        .setNegativeButton(R.string.common_back, (dialog, which) -> menu())
        .setOnCancelListener(dialog -> menu()).show();
  }

  /**
   * Gives "" when the provider has no display name; the name only supplies a fallback version, so
   * such an archive must declare version in package.json.
   */
  private String filename(Uri archive) {
    try (Cursor row = getContentResolver().query(archive,
        new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
        null, null, null)) {
      return row != null && row.moveToFirst() && !row.isNull(0)
          ? row.getString(0) : "";
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK) return;
    picking = false;
    if (result != RESULT_OK || data == null || data.getData() == null) {
      menu(); return;
    }
    Uri archive = data.getData();
    // Unzipping and hashing run off the UI thread; any exception becomes a toast, with
    // NewerRuntime getting its own message.
    new Thread(() -> {
      try (InputStream input =
          getContentResolver().openInputStream(archive)) {
        if (input == null) throw new IOException();
        CompanionFile file = CompanionFile.read(CompanionFile.root(this),
            input, filename(archive));
        runOnUiThread(() -> confirm(file));
      } catch (Exception invalid) {
        int message = invalid instanceof CompanionFile.NewerRuntime
            ? R.string.companion_newer : R.string.companion_invalid;
        runOnUiThread(() -> {
          // The activity may have finished while the archive was read, so nothing is shown then.
          if (alive()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            menu();
          }
        });
      }
    }, "companion-import").start();
  }

  private boolean alive() { return !isDestroyed() && !isFinishing(); }

  private void confirm(CompanionFile package_) {
    // A stage arriving after the activity is gone is deleted instead of offered.
    if (!alive()) {
      discard(package_); return;
    }
    File active = CompanionFile.active(this, package_.id);
    // Importing the already active version installs nothing and goes straight to the mode chooser.
    if (active != null && CompanionFile.version(active).equals(package_.version)) {
      discard(package_);
      choose(package_.id, package_.name);
      return;
    }
    pending = package_;
    String message = getString(R.string.companion_package, package_.name,
        package_.version, package_.id);
    if (active != null) {
      message += "\n" + getString(R.string.companion_current,
          CompanionFile.version(active));
    }
    if (package_.nativeModule) {
      message += "\n\n" + getString(R.string.companion_trust);
    }
    new AlertDialog.Builder(this).setTitle(R.string.companion_import)
        .setMessage(message)
        .setPositiveButton(R.string.game_install, (dialog, which) -> {
          // pending is cleared first so onDestroy won't delete a stage that install is moving.
          pending = null;
          new Thread(() -> {
            boolean ok;
            try { package_.install(CompanionFile.root(this)); ok = true; }
            catch (IOException failure) { ok = false; }
            finally { Mods.deleteTree(package_.stage); }
            final boolean published = ok;
            runOnUiThread(() -> {
              if (!alive()) return;
              if (published) {
                choose(package_.id, package_.name);
              } else {
                Toast.makeText(this, R.string.companion_invalid,
                    Toast.LENGTH_LONG).show();
                menu();
              }
            });
          }, "companion-install").start();
        })
        .setNegativeButton(R.string.common_cancel, (dialog, which) -> cancel())
        .setOnCancelListener(dialog -> cancel()).show();
  }

  /**
   * Deletes on its own thread so removing a large tree doesn't block the UI.
   */
  private static void discard(CompanionFile package_) {
    new Thread(() -> Mods.deleteTree(package_.stage), "companion-discard").start();
  }

  private void cancel() { discard(pending); pending = null; menu(); }

  @Override protected void onDestroy() {
    if (pending != null) discard(pending);
    super.onDestroy();
  }
}
