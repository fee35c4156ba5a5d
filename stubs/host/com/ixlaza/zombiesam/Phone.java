// Stand-in for the phone, with Robolectric as its Android: the system's part of starting the app.
// It launches DemoActivity as a phone does, creates, starts and binds the services that the app
// asks for, lets the loader threads finish, drives the renderer as the GL thread would once the
// game screen shows, and prints what the screen shows. Run as a program (see the README), a folder
// named on the command line serves as the phone's external storage.
package com.ixlaza.zombiesam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty("phone.storage", new File(args[0]).getAbsolutePath());
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String storage = System.getProperty("phone.storage");
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
        }
        System.out.println(screen(launch().get()));
    }

    public static ActivityController<DemoActivity> launch() {
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).create();
        startServices();
        controller.start().postCreate(null).resume().visible();
        settle();
        return controller;
    }

    /** Creates and starts each service that the app has started, and hands its binder to whoever binds it. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every service gets flags 0 and start id 1 here; Android gives each start of a
                // service a new, rising start id.
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the loader threads finish, then drives the renderer once the game screen shows. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
        while (loaderRunning()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        if (DemoActivity.mGLView != null && !MoobGLSurface.bLoadRender) {
            MoobRenderer renderer = DemoActivity.mGLView.getRender();
            renderer.onSurfaceCreated(null, null);
            // The surface is always 1280 by 720 here; on a phone the renderer is passed the
            // surface's real size.
            renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
            tellMedia(new File(DemoActivity.FULL_PATH));
            for (int frame = 0; frame < 3; frame++) {
                renderer.onDrawFrame(null);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean loaderRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.ixlaza.zombiesam.")) {
                return true;
            }
        }
        return false;
    }

    /** Tells the media player of each media file that exists under the folder. */
    public static void tellMedia(File folder) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                tellMedia(file);
            } else {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
    }

    /** What the screen shows: the layout, its texts and progress, and an open dialog. */
    public static String screen(DemoActivity activity) {
        StringBuilder screen = new StringBuilder();
        View layout = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen.append("layout: ").append(layout == null ? "none" : layout.getTag()).append('\n');
        for (int id : new int[] {R.id.textView1, R.id.textView2}) {
            TextView text = activity.findViewById(id);
            if (text != null) {
                screen.append("text: ").append(text.getText()).append('\n');
            }
        }
        ProgressBar bar = activity.findViewById(R.id.progressBar1);
        if (bar != null) {
            screen.append("progress: ").append(bar.getProgress()).append(" / ").append(bar.getMax()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    screen.append("button: ").append(button.getText()).append('\n');
                }
            }
        }
        if (activity.isFinishing()) {
            screen.append("finished\n");
        }
        return screen.toString();
    }
}
