/*
 * Starts an in-memory FTP server with one account and two files before each test, launches the
 * activity, and drives the bridge's value store and FTP transfers. The value checks cover ids, the
 * per-type listing rendered as JavaScript source, and updates and deletions by id or by type. The
 * FTP checks cover success flags, the '-1' failure text, local and remote file contents, and the
 * install intent. @After stops the server so the next test can bind the same port.
 */
package com.ts.tsstoresmobilesap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;

/** Values in SQLite, files and FTP, through the page's bridge; a real FTP server runs on 127.0.0.1:21. */
@RunWith(RobolectricTestRunner.class)
public class ValoriFtpTest {
    private static final String SERVER = "127.0.0.1";
    private static final String USER = "magazzino";
    private static final String PASSWORD = "segreta";
    // the page passes the active-mode port range, then the connect timeout
    private static final int FROM_PORT = 40100;
    private static final int TO_PORT = 40120;
    private static final int TIMEOUT = 5000;
    private static final String LISTINO = "A001;12,50;Camicia";
    /**
     * The zero, 0xFF, CR and LF bytes make any text-mode or charset change in a transfer fail the
     * byte comparisons.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 0, (byte) 0xFF, '\r', '\n', 1};

    private TsStoresMobileActivity activity;
    private TsStoresMobileActivity.JavaScriptInterface bridge;
    private FakeFtpServer ftp;
    private UnixFakeFileSystem remote;

    @Before
    public void start() {
        activity = Launch.start().get();
        bridge = Launch.bridge(activity);

        remote = new UnixFakeFileSystem();
        remote.add(new FileEntry("/listino.txt", LISTINO));
        FileEntry apk = new FileEntry("/app.apk");
        apk.setContents(APK);
        remote.add(apk);
        ftp = new FakeFtpServer();
        ftp.setServerControlPort(21);
        // The account's home is the root, where both files live.
        ftp.addUserAccount(new UserAccount(USER, PASSWORD, "/"));
        ftp.setFileSystem(remote);
        // Binds control port 21, so two servers cannot run at the same time.
        ftp.start();
    }

    @After
    public void stop() {
        ftp.stop();
    }

    @Test
    public void valuesAreCreatedReadListedUpdatedAndDeleted() {
        long first = bridge.creaValoreJs("negozio", "Via Roma 1");
        long second = bridge.creaValoreJs("negozio", "Il \"Centro\" \\ </script>");
        long third = bridge.creaValoreJs("cassa", "3");
        // Consecutive creations are expected to get consecutive ids.
        assertEquals(first + 1, second);
        assertEquals("Via Roma 1", bridge.leggiValoreJs(String.valueOf(first)));
        assertEquals("3", bridge.leggiValoreJs(String.valueOf(third)));

        // Quotes and backslashes are escaped, and the angle brackets are written as Unicode
        // escapes, so a stored value cannot close a script element when the listing runs as page
        // script.
        assertEquals("var valori = new Array();\n"
                + "valore = new Object();\nvalore.id = " + first + ";\nvalore.tipo = \"negozio\";\n"
                + "valore.valore = \"Via Roma 1\";\nvalori.push(valore);\n"
                + "valore = new Object();\nvalore.id = " + second + ";\nvalore.tipo = \"negozio\";\n"
                + "valore.valore = \"Il \\\"Centro\\\" \\\\ \\u003C/script\\u003E\";\nvalori.push(valore);\n",
                bridge.leggiValoriByTipoJs("negozio"));

        // aggiornaValoreJs takes the id as an int, unlike the other calls, which take it as text.
        bridge.aggiornaValoreJs((int) first, "negozio", "Via Po 2");
        assertEquals("Via Po 2", bridge.leggiValoreJs(String.valueOf(first)));

        bridge.eliminaValorePerIdJs(String.valueOf(first));
        assertNull(bridge.leggiValoreJs(String.valueOf(first)));
        assertEquals("Il \"Centro\" \\ </script>", bridge.leggiValoreJs(String.valueOf(second)));

        bridge.eliminaValorePerTipoJs("negozio");
        // When a type has no values, the listing is just its first line.
        assertEquals("var valori = new Array();\n", bridge.leggiValoriByTipoJs("negozio"));
        assertEquals("3", bridge.leggiValoreJs(String.valueOf(third)));
    }

    @Test
    public void filesComeAndGoOverFtp() throws Exception {
        String local = new File(activity.getFilesDir(), "listino.txt").getAbsolutePath();
        // A local file that does not exist reads as an empty string.
        assertEquals("", bridge.leggiFileJs("listino.txt"));
        // The download goes to the absolute path given, and leggiFileJs finds the file by name, so
        // the path is built under the app's files directory.
        assertTrue(bridge.getFileFtpJs(SERVER, USER, PASSWORD, FROM_PORT, TO_PORT, TIMEOUT, "/listino.txt", local));
        assertEquals(LISTINO, bridge.leggiFileJs("listino.txt"));

        assertEquals(LISTINO, bridge.getContenutoFileFtpJs(SERVER, USER, PASSWORD, FROM_PORT, TO_PORT, TIMEOUT, "/listino.txt", ""));

        assertTrue(bridge.setContenutoFileFtpJs(SERVER, USER, PASSWORD, FROM_PORT, TO_PORT, TIMEOUT, "/inventario.txt", "A001;3"));
        // The upload is read back from the server's in-memory file system.
        FileEntry uploaded = (FileEntry) remote.getEntry("/inventario.txt");
        assertEquals("A001;3", IOUtils.toString(uploaded.createInputStream(), StandardCharsets.UTF_8));

        // A wrong password gives false or '-1', and so does a missing remote file.
        assertFalse(bridge.getFileFtpJs(SERVER, USER, "sbagliata", FROM_PORT, TO_PORT, TIMEOUT, "/listino.txt", local));
        assertEquals("-1", bridge.getContenutoFileFtpJs(SERVER, USER, "sbagliata", FROM_PORT, TO_PORT, TIMEOUT, "/listino.txt", ""));
        assertEquals("-1", bridge.getContenutoFileFtpJs(SERVER, USER, PASSWORD, FROM_PORT, TO_PORT, TIMEOUT, "/manca.txt", ""));
        assertFalse(bridge.setContenutoFileFtpJs(SERVER, USER, "sbagliata", FROM_PORT, TO_PORT, TIMEOUT, "/inventario.txt", "A001;9"));

        TsSystem files = new TsSystem(activity.getApplication(), activity.getApplicationContext());
        // TsSystem is called directly to check that saving a stream keeps binary bytes unchanged.
        assertTrue(files.salvaStreamSuFile("copia.txt", new ByteArrayInputStream(APK)));
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getFilesDir(), "copia.txt").toPath()));
        ftp.stop();
        // With the server stopped the connection fails, which also gives '-1'.
        assertEquals("-1", bridge.getContenutoFileFtpJs(SERVER, USER, PASSWORD, FROM_PORT, TO_PORT, TIMEOUT, "/listino.txt", ""));
    }

    @Test
    public void theAppUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        assertTrue(bridge.aggiornaAppJs(SERVER, USER, PASSWORD, FROM_PORT, TO_PORT, TIMEOUT, "/app.apk", "app.apk"));
        // aggiornaAppJs saves the package under the external files directory, then starts the
        // installer.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "app.apk").toPath()));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = install.getData();
        assertEquals("content", apk.getScheme());
        assertEquals("com.ts.tsstoresmobilesap.provider", apk.getAuthority());
        // The installer gets a content URI from the app's provider, not a file path, along with a
        // read grant so it can open it.
        assertTrue(apk.getPath().endsWith("/app.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the provider maps the URI onto the
        // downloaded bytes.
        assertArrayEquals(APK, IOUtils.toByteArray(activity.getContentResolver().openInputStream(apk)));
    }
}
