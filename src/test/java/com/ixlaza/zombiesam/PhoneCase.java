package com.ixlaza.zombiesam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import libmoob.Engine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts each test as a new process of the app would start, on the phone that Phone stands for. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneCase {
    final Application app = RuntimeEnvironment.getApplication();
    File files;
    ActivityController<DemoActivity> controller;
    DemoActivity activity;

    /**
     * App statics outlive a test in the shared JVM, so each one is set back to the value a new
     * process starts with.
     */
    @Before
    public void newProcess() {
        DemoActivity.mGLView = null;
        DemoActivity.MEDIA = 0;
        DemoActivity.bSvorot = false;
        MoobGLSurface.bLoadRender = false;
        ApkExpansion.run_processed = false;
        ApkExpansion.isUnzip = false;
        LoadedData.set_content = false;
        LoadedData.maxSize = 0;
        LoadedDataAssets.set_content = false;
        LoadedDataAssets.maxSize = 0;
        Engine.reset();
        // The app's external files folder, where loaders unpack and markers are written.
        files = app.getExternalFilesDir(null);
    }

    void launch() {
        controller = Phone.launch();
        activity = controller.get();
    }

    /** A start with the game's data unpacked: the game screen, its surface made. */
    void launchGame(String... dataFiles) throws IOException {
        // The res.loaded marker makes the start skip the loader and show the game screen.
        new File(files, "res.loaded").createNewFile();
        for (String name : dataFiles) {
            File file = new File(files, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        launch();
    }

    void frame() {
        DemoActivity.mGLView.getRender().onDrawFrame(null);
        // Runs what the frame posted to the main thread, such as dialogs and started activities.
        ShadowLooper.idleMainLooper();
    }

    String layout() {
        // Each layout is told apart by the tag on its root view.
        return (String) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getTag();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // The latest dialog, even when it is already dismissed.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void click(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for what the GL thread does. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 waits of 10 ms, about 5 s, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** How often the engine was told the call; the GL thread may tell it more meanwhile. */
    static int told(String call) {
        // Counted under the list's lock, since Collections.frequency walks the whole list.
        synchronized (Engine.told) {
            return Collections.frequency(Engine.told, call);
        }
    }

    static void awaitTold(String call) throws InterruptedException {
        await(() -> Engine.told.contains(call));
    }

    /** A zip of the named entries; a name ending in / is a folder, a file holds its own name. */
    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    // Zip entries keep their own names as content, so tests can check unpacked
                    // files by comparing them to their names.
                    zip.write(name.getBytes());
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Writes the zip at the end of a file of the given size, the space before it left empty. */
    static File write(File file, byte[] zip, long size) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // A zip longer than size makes the seek negative and the write fails.
            out.setLength(size);
            // Zip readers find entries from the end, so the zeros before the zip do not stop
            // unpacking.
            out.seek(size - zip.length);
            out.write(zip);
        }
        return file;
    }

    static File obb() {
        // The main expansion file, named main.<version>.<package>.obb, here version 1.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.ixlaza.zombiesam/main.1.com.ixlaza.zombiesam.obb");
    }
}
