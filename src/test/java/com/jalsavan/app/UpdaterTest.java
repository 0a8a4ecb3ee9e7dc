/*
 * Tests the update check and download against a local HTTP server from stubs: offering a newer
 * build on start, handing the verified download to the package installer, asking for the install
 * permission, refusing a file whose SHA-256 no longer matches, and reporting when there is no
 * update or the server cannot be reached. The server address reaches the app through the
 * jalsavan.updates system property, set in serve and cleared in stopServing. Checks run on
 * background threads, so each step that starts one is followed by settle, which joins those
 * threads and then runs what they posted.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** The update check against the stand-in server of stubs/, on 127.0.0.1. */
public class UpdaterTest extends AppTest {

    private HttpServer server;
    private File apk;
    /**
     * These bytes are served as the update package, and the installed file must match them byte
     * for byte.
     */
    private final byte[] bytes = "PK\3\4 jalsavan 0.3.5".getBytes();

    @Before
    public void serve() throws Exception {
        // Joining first keeps a check started at launch from finishing later and changing the
        // toasts or dialogs a test reads.
        settle(); // the check the app made on start, if this run's first
        apk = new File(app.getCacheDir(), "jalsavan-0.3.5.apk");
        Files.write(apk.toPath(), bytes);
        // Serving a version code one above the running build makes the server offer an update.
        serve(BuildConfig.VERSION_CODE + 1);
    }

    private void serve(int versionCode) throws Exception {
        // Any running server is stopped before a new one starts with the given version code, and
        // the property then points at the new server's port.
        if (server != null) server.stop(0);
        server = UpdateServer.start(apk, versionCode, 0);
        System.setProperty("jalsavan.updates", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServing() {
        server.stop(0);
        System.clearProperty("jalsavan.updates");
    }

    /** Waits for the check or download under way, then runs what it handed to the main thread. */
    private static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Update work runs on threads whose names start with jalsavan-update; each one is
            // joined for at most 20 s.
            if (t.getName().startsWith("jalsavan-update")) t.join(20000);
        }
        idle();
    }

    @Test
    public void offersANewerVersionOnStartAndHandsTheDownloadToTheInstaller() throws Exception {
        // Clearing checkedThisRun through reflection makes the recreated activity check again, as
        // on a new launch.
        Field checked = Updater.class.getDeclaredField("checkedThisRun");
        checked.setAccessible(true);
        checked.set(null, false); // a new run
        app = controller.recreate().get();
        settle();
        view("Nova versão: jalsavan-0.3.5");
        // With the install permission granted, Atualizar downloads the file and starts the
        // installer directly.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tap("Atualizar");
        settle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The installer gets a content URI for the file in the update folder, and reading that URI
        // returns the served bytes.
        assertEquals(ExportProvider.uriFor(app, new File(ExportProvider.updateDir(app), "jalsavan-atualizacao.apk")), uri);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A URI whose path climbs out of the updates folder toward the cached file must fail to
        // open.
        Uri outside = uri.buildUpon().path(null).appendPath("updates").appendPath("../" + apk.getName()).build();
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(outside));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Recreating again in the same run must not check again, so no new dialog appears.
        app = controller.recreate().get(); // once a run
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutTheInstallPermissionItAsksForIt() throws Exception {
        // Without the install permission, Atualizar leads to a dialog whose button opens the
        // unknown-sources setting for this package.
        app.openProjectMenu();
        tap("Procurar atualização");
        assertEquals("Procurando atualização…", ShadowToast.getTextOfLatestToast());
        settle();
        tap("Atualizar");
        settle();
        view("Permitir a atualização");
        tap("Abrir ajuste");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.jalsavan.app"), settings.getData());
    }

    @Test
    public void aDownloadWithAnotherSha256IsRefused() throws Exception {
        Updater.check(app, true);
        settle();
        Files.write(apk.toPath(), "PK\3\4 outro".getBytes()); // after the server published its sha256
        // The download is compared with the hash given at check time, so it is refused: no file is
        // kept and no installer is started.
        tap("Atualizar");
        settle();
        assertEquals("Não foi possível baixar: o arquivo veio corrompido; tente de novo",
                ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ExportProvider.updateDir(app), "jalsavan-atualizacao.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void saysWhenUpToDateAndWhenTheServerCannotBeReached() throws Exception {
        // When the offered version code equals the running one, the app reports that it is up to
        // date.
        serve(BuildConfig.VERSION_CODE);
        Updater.check(app, true);
        settle();
        assertEquals("Você já tem a versão mais nova", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the check cannot connect and reports that instead.
        server.stop(0);
        Updater.check(app, true);
        settle();
        assertEquals("Não foi possível falar com o servidor agora", ShadowToast.getTextOfLatestToast());
    }
}
