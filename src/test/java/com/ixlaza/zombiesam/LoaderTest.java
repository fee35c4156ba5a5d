/*
 * Checks the loader the game starts with. An expansion file of exactly OBB_SIZE in the obb folder
 * is unpacked into the external files folder, with entry progress, a res.loaded marker and a
 * finish dialog whose positive button shows the game. Any other case starts the downloader
 * service, whose licence check is refused here. Broken archives and entries reaching outside the
 * folder end in the failure dialog without the marker. The downloader's callbacks are called
 * directly to check their texts and the unpack on completion.
 */
package com.ixlaza.zombiesam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import java.io.File;

import licensing.LicenseServer;

import org.junit.Test;

/** The start's loader: the expansion file, unpacked or downloaded (ApkExpansion and the downloader). */
public class LoaderTest extends PhoneCase {
    /**
     * The size the expansion file must have; a file of another size counts as not delivered.
     */
    static final long OBB_SIZE = 93114180;

    @Test
    public void firstStartShowsTheRefusedDownload() {
        // With no expansion file, the downloader service is started and bound, and the refused
        // licence shows on the loading layout.
        launch();
        assertEquals("loaded2", layout());
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.textView1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNull(DemoActivity.mGLView);
    }

    @Test
    public void deliveredFileIsUnpackedThenPlayShowsTheGame() throws Exception {
        // Five entries, three folders and two files each holding its own name, so the progress
        // reads 5 / 5.
        write(obb(), zip("data/", "data/Sound/", "data/Sound/fon_day.mp3", "data/Video/", "data/Video/big.mp4"), OBB_SIZE);
        launch();
        assertEquals("Unpacking...", text(R.id.textView1));
        assertEquals("Unpacking...100% (5 / 5)", text(R.id.textView2));
        assertEquals("data/Sound/fon_day.mp3", new String(java.nio.file.Files.readAllBytes(new File(files, "data/Sound/fon_day.mp3").toPath())));
        // The same marker launchGame creates to skip this loader.
        assertTrue(new File(files, "res.loaded").exists());
        assertEquals(app.getString(R.string.res_loader_finish), message());
        assertEquals(app.getString(R.string.res_loader_close), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertNull(shadowOf(app).peekNextStartedService());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("main", layout());
        assertNotNull(DemoActivity.mGLView);
    }

    @Test
    public void closeOnTheFinishDialogEndsTheGame() throws Exception {
        write(obb(), zip("data/"), OBB_SIZE);
        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(DemoActivity.mGLView);
    }

    @Test
    public void brokenArchiveShowsOnlyTheFailure() throws Exception {
        // Three bytes padded to OBB_SIZE are not a zip, so unpacking fails with the
        // connection-failure message.
        write(obb(), new byte[] {1, 2, 3}, OBB_SIZE);
        launch();
        assertEquals(app.getString(R.string.res_loader_fail_connection), message());
        assertFalse(new File(files, "res.loaded").exists());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void entryOutsideTheFolderIsRefused() throws Exception {
        // ../evil.txt would land beside the files folder. The loader must write nothing there and
        // fail without the marker.
        write(obb(), zip("data/", "../evil.txt"), OBB_SIZE);
        launch();
        assertFalse(new File(files.getParentFile(), "evil.txt").exists());
        assertEquals(app.getString(R.string.res_loader_fail_connection), message());
        assertFalse(new File(files, "res.loaded").exists());
    }

    @Test
    public void fileOfAnotherSizeIsDownloadedInstead() throws Exception {
        // One byte short of OBB_SIZE, the file is ignored: nothing is unpacked and the downloader
        // runs instead.
        write(obb(), zip("data/"), OBB_SIZE - 1);
        launch();
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(R.id.textView1));
        assertFalse(new File(files, "data").exists());
    }

    @Test
    public void downloaderCallbacksShowProgressStateAndUnpackWhenCompleted() throws Exception {
        launch();
        // 5 << 20 of 10 << 20 bytes is half, printed in MB with two decimals: 50 % 5.00 MB / 10.00
        // MB.
        activity.onDownloadProgress(new DownloadProgressInfo(10 << 20, 5 << 20));
        assertEquals("50 % 5.00 MB / 10.00 MB", text(R.id.textView2));
        // States use the downloader library's codes: 4 is downloading, and 5 is completed, which
        // starts the unpack.
        activity.onDownloadStateChanged(4);
        assertEquals(app.getString(R.string.state_downloading), text(R.id.textView1));

        // The file is in place before completion is reported, as the downloader would have left
        // it.
        write(obb(), zip("data/"), OBB_SIZE);
        activity.onDownloadStateChanged(5);
        Phone.settle();
        assertTrue(new File(files, "data").isDirectory());
        assertEquals(app.getString(R.string.res_loader_finish), message());
    }

    @Test
    public void downloadServiceAsksTheLicenceAndItsAlarmStartsItAgain() {
        launch();
        // The service asks the licence server with the app's public key and a 20-byte salt.
        assertEquals("YOUR_BASE64_PUBLIC_KEY", LicenseServer.askedKey);
        assertArrayEquals(new byte[20], LicenseServer.askedSalt);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent targets SampleAlarmReceiver, whose onReceive must start the
        // download service again.
        Intent wake = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SampleAlarmReceiver.class.getName(), wake.getComponent().getClassName());

        new SampleAlarmReceiver().onReceive(app, wake);
        assertEquals(SampleDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
