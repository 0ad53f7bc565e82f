/*
 * Drives CompanionImport from start to install. The opening dialog's first item starts a file
 * pick, and the picked zip's package.json fills a confirmation message. Confirming installs the
 * file as the title's active companion, and a dialog titled with the package name then follows.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companion import: a companion file is picked, confirmed and installed. */
@RunWith(RobolectricTestRunner.class)
public class CompanionImportTest {
    /**
     * The same id appears in the file name, in package.json and, with a 0x prefix, in the
     * manifest.
     */
    static final String ID = "0100000000010000";

    @Test
    public void aCompanionFileIsInstalled() throws Exception {
        Activity a = Robolectric.buildActivity(CompanionImport.class).setup().get();
        // Written to the cache folder so that Uri.fromFile gives the activity a path it can open.
        File zip = new File(a.getCacheDir(), ID + "-lower-1.2.dsmod.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("package.json"));
            z.write(("{\"title_id\":\"" + ID + "\",\"version\":\"1.2\",\"name\":\"Lower map\"}").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("dualscreen/manifest.json"));
            // The manifest spells the id with 0x while package.json does not; the import accepts
            // both.
            z.write(("{\"title_id\":\"0x" + ID + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The first item of the opening list starts the picker, whose started intent is answered
        // on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The message appears only once the zip has been read, hence the wait; it must begin with
        // companion_package filled with name, version and id.
        UpdaterTest.until(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith(a.getString(R.string.companion_package, "Lower map", "1.2", ID)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UpdaterTest.until(() -> CompanionFile.active(a, ID) != null);
        // The installed file's version is read back and must match the 1.2 of package.json.
        assertEquals("1.2", CompanionFile.version(CompanionFile.active(a, ID)));
        // Then the title's lower-screen mode is asked for.
        UpdaterTest.until(() -> "Lower map".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
