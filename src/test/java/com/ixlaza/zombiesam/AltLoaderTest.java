/*
 * Checks the two alternate data loaders under Robolectric. LoadedData runs against a local HTTP
 * server, which the JVM's proxy properties place in front of ServerPATH. It must ask before
 * downloading, show byte progress, unpack data.zip into the external files folder, delete the
 * archive and leave a data.zip_loaded marker. LoadedDataAssets unpacks only the assets/ entries of
 * the APK that the package manager points at, or shows the game at once when the marker exists.
 * Each test launches through PhoneCase, builds a loader, then drives the main looper or
 * Phone.settle before checking dialogs, layout tags and files.
 */
package com.ixlaza.zombiesam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The two alternate loaders: LoadedData from the data server, LoadedDataAssets from the APK. */
public class AltLoaderTest extends PhoneCase {
    /**
     * 3 << 20 is 3,145,728 bytes. The served file is padded to this size, and the question quotes
     * 3MB and the progress bar's maximum equals it.
     */
    static final int DATA_SIZE = 3 << 20;
    HttpServer server;

    /** A static server on this machine, serving data.zip; the JVM's proxy settings carry ServerPATH there. */
    void serve(byte[] data) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the client sends the whole URL as the request target, so the
            // comparison is with the full ServerPATH plus data.zip; any other request gets 404.
            boolean found = exchange.getRequestURI().toString().equals(LoadedData.ServerPATH + "data.zip");
            // A length of -1 tells HttpServer there is no body, so the 404 sends none, while the
            // 200 announces the full length of the data.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? data : new byte[0]);
            }
        });
        server.start();
        // These properties are JVM-wide, so every plain http URL opened afterwards goes to this
        // server until stopServer clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    /**
     * Runs even when a test fails, so a stopped port never stays the proxy for the next test.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void askToLoad(byte[] zip) throws Exception {
        // The served bytes are the whole padded file, DATA_SIZE long. It is written beside the
        // files folder so it cannot be mistaken for unpacked data.
        serve(Files.readAllBytes(write(new File(files.getParentFile(), "served.zip"), zip, DATA_SIZE).toPath()));
        launch();
        new LoadedData(activity);
        assertEquals("Program needs to load some data. It needs 3MB on your SD card. Do it now?", message());
    }

    @Test
    public void loadedDataDownloadsUnpacksAndShowsTheGame() throws Exception {
        askToLoad(zip("data/", "data/Sound/", "data/Sound/fon_day.mp3"));
        ShadowLooper.idleMainLooper();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the one task the click posted, so the loading layout is seen before
        // Phone.settle lets the download finish.
        ShadowLooper.runMainLooperOneTask();
        assertEquals("loaded", layout());
        ProgressBar bar = activity.findViewById(R.id.progressBar1);
        assertEquals(DATA_SIZE, bar.getMax());
        TextView progress = activity.findViewById(R.id.textView2);
        Phone.settle();
        // The zip has three entries, two folders and one file, so full progress reads 3 / 3.
        assertEquals("Progress 100% (3 / 3)", progress.getText().toString());
        assertTrue(new File(files, "data/Sound/fon_day.mp3").exists());
        // The archive is removed once unpacked; only the marker stays.
        assertFalse(new File(files, "data.zip").exists());
        assertTrue(new File(files, "data.zip_loaded").exists());
        assertEquals("main", layout());
    }

    @Test
    public void entryOutsideTheFolderIsRefused() throws Exception {
        // An entry named ../evil.txt would land beside the files folder. The loader must refuse
        // it, report the same failure as a lost connection and write no marker.
        askToLoad(zip("../evil.txt"));
        click(AlertDialog.BUTTON_POSITIVE);
        Phone.settle();
        assertFalse(new File(files.getParentFile(), "evil.txt").exists());
        assertEquals("Can not connect to server", message());
        assertEquals("loaded", layout());
        assertFalse(new File(files, "data.zip_loaded").exists());
    }

    @Test
    public void noOnTheLoadingDialogFinishes() throws Exception {
        askToLoad(zip("data/"));
        // No on the question finishes the activity before anything is fetched.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(new File(files, "data.zip").exists());
    }

    @Test
    public void noServerShowsTheFailureAndOkFinishes() throws Exception {
        serve(new byte[0]);
        // Stopped at once, but the proxy properties still name its port, so the connection fails
        // and the failure shows instead of the question.
        server.stop(0);
        launch();
        new LoadedData(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("Can not connect to server", message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadedDataAssetsUnpacksOnlyTheApksAssets() throws Exception {
        File apk = write(new File(files.getParentFile(), "copy.apk"),
                zip("AndroidManifest.xml", "res/", "res/layout/main.xml", "assets/", "assets/data/", "assets/data/a.txt"), 4096);
        // Points the app's sourceDir at the fake APK, which holds manifest, res and assets
        // entries, so only the assets/ ones may come out.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
        launch();
        new LoadedDataAssets(activity);
        Phone.settle();
        assertTrue(new File(files, "assets/data/a.txt").exists());
        assertFalse(new File(files, "res").exists());
        assertFalse(new File(files, "AndroidManifest.xml").exists());
        assertTrue(new File(files, "data.zip_loaded").exists());
        // FULL_PATH now points into the unpacked assets folder.
        assertTrue(DemoActivity.FULL_PATH.endsWith("/assets/"));
        assertEquals("main", layout());
    }

    @Test
    public void loadedDataAssetsWithTheMarkerShowsTheGameAtOnce() throws Exception {
        launch();
        // With the marker already there, nothing is unpacked and the game shows after one idle of
        // the main looper.
        new File(files, "data.zip_loaded").createNewFile();
        new LoadedDataAssets(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(DemoActivity.FULL_PATH.endsWith("/assets/"));
        assertEquals("main", layout());
        assertFalse(new File(files, "assets").exists());
    }
}
