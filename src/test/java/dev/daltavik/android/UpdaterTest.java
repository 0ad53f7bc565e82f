package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Check for updates against the update server's stand-in (stubs/updateserver), reached through
 * the run's hosts file: a newer release is shown with its notes and picture, downloaded, verified
 * and handed to the installer; none and a wrong digest are said.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    static File folder, store = new File("target/updateserver/standin.p12");
    static Process server;
    MainActivity app;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("releases").toFile();
        store.getParentFile().mkdirs();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/updateserver/UpdateServer.java", folder.getPath(), store.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null && !line.equals("ready"); ) System.out.println(line);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void trustTheStandIn() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        trust.load(null, null);
        trust.setCertificateEntry("standin", ks.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        for (File f : folder.listFiles()) f.delete();
        // The home's animated background would otherwise draw frames without end.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("storage");
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A release v1.0.14 with notes, a picture and an APK of apkBytes bytes. */
    static byte[] release(int apkBytes) throws Exception {
        byte[] apk = new byte[apkBytes];
        new Random(1).nextBytes(apk);
        Files.write(new File(folder, "banana-native-v1.0.14.apk").toPath(), apk);
        Files.writeString(new File(folder, "notes.md").toPath(), "## Faster start\n\nNow **twice** as fast.\n\n"
                + "![The new home](https://raw.githubusercontent.com/sample-owner/sample-app/main/home.png)\n");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "home.png"));
        return apk;
    }

    /** Runs the main looper, letting a frame's time pass each turn, until done or 30 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static View find(View v, Class<?> kind, String text) {
        if (kind.isInstance(v) && (text == null || v instanceof TextView && ((TextView) v).getText().toString().contains(text)))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), kind, text);
                if (found != null) return found;
            }
        return null;
    }

    View screen() {
        return app.getWindow().getDecorView();
    }

    @Test
    public void aNewerReleaseIsShownDownloadedVerifiedAndInstalled() throws Exception {
        release(300_000);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Updater.checkNow(app);
        until(() -> find(screen(), TextView.class, "Faster start") != null);
        assertNotNull(find(screen(), TextView.class, "twice as fast"));
        until(() -> find(screen(), ImageView.class, null) != null);
        find(screen(), Button.class, Tx.s(R.string.settings_update)).performClick();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        until(() -> !installer.getAllSessions().isEmpty());
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // The verified APK went into the session and is gone from the download folder.
        assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
    }

    @Test
    public void noNewerReleaseSaysUpToDate() throws Exception {
        Updater.checkNow(app);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Tx.s(R.string.settings_up_to_date, "1.0.13"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongDigestIsRefused() throws Exception {
        release(1000);
        Files.writeString(new File(folder, "digest").toPath(), "sha256:" + "0".repeat(64));
        Updater.checkNow(app);
        until(() -> find(screen(), Button.class, Tx.s(R.string.settings_update)) != null);
        find(screen(), Button.class, Tx.s(R.string.settings_update)).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Tx.s(R.string.settings_update_not_installed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("SHA-256 does not match"));
        assertFalse(new File(app.getCacheDir(), "updates/banana-native-v1.0.14.apk").exists());
    }
}
