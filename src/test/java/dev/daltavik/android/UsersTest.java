package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's user selector lists the saved users with their photos; the active user's saves are used. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    static final String GUEST = "0123456789abcdef0123456789abcdef";

    @Test
    public void usersAreListedWithPhotosAndTheActiveUsersSavesAreUsed() throws Exception {
        Prefs.open(NxApp.app, "users").edit().putString("list", "[{\"uid\":\"" + Users.DEFAULT_UID
                + "\",\"name\":\"Player\"},{\"uid\":\"" + GUEST + "\",\"name\":\"Guest\"}]")
                .putString("active", GUEST).commit();
        assertTrue(UserImages.save(NxApp.app, GUEST, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null));
        GameActivity screen = Robolectric.buildActivity(GameActivity.class).get();
        UserPicker.screen(screen);
        int[] picked = {-2};
        Thread host = new Thread(() -> picked[0] = UserPicker.ask("Player\nGuest".getBytes(), new int[]{1, 1}, 0));
        host.start();
        UpdaterTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = d.getListView();
        TextView player = (TextView) rows.getAdapter().getView(0, null, rows);
        TextView guest = (TextView) rows.getAdapter().getView(1, null, rows);
        assertEquals(Tx.s(R.string.user_picker_current, "Player"), player.getText().toString());
        assertNull(player.getCompoundDrawablesRelative()[0]);
        assertNotNull(guest.getCompoundDrawablesRelative()[0]);
        shadowOf(d).clickOnItem(1);
        host.join(5000);
        assertEquals(1, picked[0]);
        UserPicker.gone(screen);

        Game g = new Game("0100000000010000", "Test Game", "/games/Test Game", null);
        assertEquals(Users.saveDir(Folders.save(NxApp.app, g), GUEST), Folders.userSave(NxApp.app, g));
    }
}
