/*
 * Checks the game screen: DemoActivity, MoobRenderer and AllService relaying between the libmoob
 * Engine and Android. Engine.told records each native call as a string. Engine.queue sets up
 * requests that the renderer picks up on its next onDrawFrame, which frame() runs before idling
 * the main looper. launchGame skips the loader through the res.loaded marker, and by then
 * Phone.settle has run the surface callbacks at 1280 by 720 and three frames. Calls made on the GL
 * thread are waited for with awaitTold; the rest are checked right after a frame or a click.
 */
package com.ixlaza.zombiesam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

import libmoob.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import store.Store;

/** The game screen: the renderer and the activity relaying the engine's requests. */
public class GameTest extends PhoneCase {
    /**
     * The page AllService.openFacebook starts; started intents are compared with it.
     */
    static final String STUDIO_PAGE = "http://www.facebook.com/examplestudio";

    @Test
    public void startWithDataShowsTheGameAtOnce() throws Exception {
        launchGame();
        assertEquals("main", layout());
        assertEquals(activity.findViewById(R.id.main_open_gl), DemoActivity.mGLView);
        // During launch the analytics session opens with AllService's key and the store connects.
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.sessionApiKey);
        assertTrue(Store.connected);
        assertEquals("YOUR_CHARTBOOST_APP_ID", DemoActivity.cb.appId);
        assertTrue(DemoActivity.cb.installed);
        // With the data already present, no downloader service is started.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void surfaceInitsTheEngineOnceThenReinitsGl() throws Exception {
        launchGame();
        // Settle has already made the surface once; nativeInit carries FULL_PATH, and its count
        // shows whether the engine was set up again.
        assertEquals(1, told("nativeInit " + DemoActivity.FULL_PATH));
        assertTrue(Engine.told.contains("nativeResize 1280 720"));
        MoobRenderer renderer = DemoActivity.mGLView.getRender();
        // A second surface, as after a lost GL context, must only reinit GL and resize, not call
        // nativeInit again.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        assertEquals(1, told("nativeInit " + DemoActivity.FULL_PATH));
        // The screen size statics follow the latest onSurfaceChanged.
        assertEquals(800, DemoActivity.g_iScreenWidth);
        assertEquals(480, DemoActivity.g_iScreenHeight);
        assertTrue(Engine.told.contains("nativeInitGL"));
        assertTrue(Engine.told.contains("nativeResize 800 480"));
        // Becoming active is reported from another thread, hence the wait.
        awaitTold("nativeDidBecomeActive");
    }

    @Test
    public void touchesReachTheEngine() throws Exception {
        launchGame();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 7;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 30;
        at[1].y = 40;
        // Each touch reaches the engine as nativeTouch: the pointer count, a phase, then x,y,id
        // for each pointer. Down is phase 1, move 2 and up 3. So the move with pointer 0 at 10,20
        // and pointer 7 at 30,40 becomes nativeTouch 2 2 10,20,0 30,40,7.
        DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
        assertTrue(Engine.told.contains("nativeTouch 1 1 5,6,0"));
        assertTrue(Engine.told.contains("nativeTouch 2 2 10,20,0 30,40,7"));
        assertTrue(Engine.told.contains("nativeTouch 1 3 5,6,0"));

        // a second finger down and up, then a cancelled gesture: the action carries the pointer's index
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Cleared so the exact list and order of the next three calls can be compared.
        Engine.told.clear();
        DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 8, 9, 0));
        assertEquals(java.util.Arrays.asList("nativeTouch 2 1 10,20,0 30,40,7", "nativeTouch 2 3 10,20,0 30,40,7", "nativeTouch 1 3 8,9,0"), Engine.told);
    }

    @Test
    public void backClosesOnlyWhenTheEngineSays() throws Exception {
        launchGame();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key is handed to the engine, and its answer decides whether the activity
        // closes.
        awaitTold("nativePressBack");
        // Gives the GL thread time to act on the false answer before checking that nothing
        // finished.
        Thread.sleep(50);
        assertFalse(activity.isFinishing());
        Engine.pressBackAnswer = true;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Finishing follows the true answer on another thread, so it is waited for.
        await(activity::isFinishing);
    }

    @Test
    public void pauseAndResumeStopAndReturnTheMusicAndReportTheVideo() throws Exception {
        // The empty file lets Phone.settle register it with the media player, so sound 2 can play.
        launchGame("data/Sound/fon_day.mp3");
        Engine.queue("nativePlaySound", 2);
        frame();
        MediaPlayer music = MoobRenderer.sounds[2];
        // Pausing stops the music and tells the engine it resigns. Resuming starts the music again
        // and reports connectivity, which is true because Robolectric's default network is
        // connected.
        controller.pause();
        awaitTold("nativeWillResignActive");
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());
        assertTrue(Engine.told.contains("nativeStatusDaily true"));

        // A video request followed by two pause and resume cycles must report nativeDidVideo for
        // id 4 only once.
        Engine.queue("nativeVideo", 4);
        frame();
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, told("nativeDidVideo 4"));

        // nativePause comes only with stop, not with pause, and nativeResume only with restart.
        controller.pause().stop();
        assertEquals(1, told("nativePause"));
        assertEquals(0, told("nativeResume"));
        controller.restart();
        assertEquals(1, told("nativeResume"));
    }

    @Test
    public void soundsPlayFromTheStartLoopAndStop() throws Exception {
        launchGame("data/Sound/fon_night.mp3", "data/Sound/crash1.wav");
        Engine.queue("nativePlaySound", 3);
        Engine.queue("nativePlaySoundLoop", 4);
        frame();
        MediaPlayer music = MoobRenderer.sounds[3];
        MediaPlayer crash = MoobRenderer.sounds[4];
        // The player's source is FULL_PATH plus the file's path in the data folder.
        assertEquals(DataSource.toDataSource(DemoActivity.FULL_PATH + "data/Sound/fon_night.mp3"), shadowOf(music).getDataSource());
        assertTrue(music.isPlaying());
        assertTrue(crash.isPlaying() && crash.isLooping());

        // Advancing the looper by 500 ms moves the player forward, so the later position 0 shows
        // that the replay starts from the beginning.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Engine.queue("nativeStopSound", 1);
        frame();
        assertFalse(music.isPlaying());
        // A stopped sound stays stopped across pause and resume.
        controller.pause().resume();
        assertFalse(music.isPlaying());
        Engine.queue("nativePlaySound", 3);
        frame();
        assertEquals(0, music.getCurrentPosition());
    }

    @Test
    public void likeAlertOpensAFanPageOrDismisses() throws Exception {
        launchGame();
        Engine.queue("nativeShowLikeAlert", 1);
        frame();
        assertEquals("Like our game? Like us on Facebook!", message());
        click(AlertDialog.BUTTON_POSITIVE);
        String page = nextStarted().getDataString();
        // Either fan page is accepted, since the test does not fix which one the alert picks.
        assertTrue(page, page.equals(STUDIO_PAGE) || page.equals("http://www.facebook.com/examplepublisher"));

        Engine.queue("nativeShowLikeAlert", 1);
        frame();
        // No dismisses the alert and starts nothing.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(nextStarted());
    }

    @Test
    public void voidCallsOfOneFrameAreAllHandled() throws Exception {
        launchGame();
        // Two void calls queued for one frame must both be handled, each starting its page.
        Engine.queue("nativeVoidCall", 2, 3);
        frame();
        assertEquals(STUDIO_PAGE, nextStarted().getDataString());
        assertEquals("http://www.publisher.example/promo/android/", nextStarted().getDataString());
    }

    @Test
    public void facebookTwitterAndTellAFriendOpenTheirPages() throws Exception {
        launchGame();
        Engine.queue("nativeOpenFaceBook", 1);
        Engine.queue("nativeOpenTwitter", 1);
        Engine.queue("nativeTellaFriend", 1);
        frame();
        // TellaFriend wraps its send intent in a chooser, so the share is read from EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.ixlaza.zombiesam"));
        assertTrue(DemoActivity.bSvorot);
        Intent tweet = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        // The tweet text is URI-encoded; getQueryParameter decodes it back.
        assertTrue(tweet.getData().getQueryParameter("text").contains(app.getString(R.string.app_name)));
        assertEquals(STUDIO_PAGE, nextStarted().getDataString());
        // Opening the fan page is reported to the engine with nativeFaceBookComplete.
        assertTrue(Engine.told.contains("nativeFaceBookComplete"));
    }

    @Test
    public void dailyIsReportedToAnalytics() throws Exception {
        launchGame();
        // Events logged during launch are cleared so only the daily request's event is left.
        FlurryAgent.events.clear();
        Engine.queue("nativeDaily", 1);
        frame();
        assertEquals(Collections.singletonList("Daily"), FlurryAgent.events);
    }

    @Test
    public void adIsCachedAndShown() throws Exception {
        launchGame();
        // Cleared so only what the ad request shows is left.
        DemoActivity.cb.shown.clear();
        Engine.queue("nativeShowAdv", 1);
        frame();
        assertEquals(Collections.singletonList("adv"), DemoActivity.cb.shown);
    }

    @Test
    public void coinsReachTheEngineOnlyWhenPaid() throws Exception {
        launchGame();
        Engine.queue("nativeBuyFeatureCoins", 7);
        frame();
        // The store answers unpaid by default, so the first purchase adds nothing.
        assertFalse(Engine.told.contains("nativeAddCoins 7"));
        Store.answerPaid(true);
        try {
            Engine.queue("nativeBuyFeatureCoins", 7);
            frame();
        } finally {
            // Store's answer is static, so it is reset even if the frame throws, keeping later
            // tests unpaid.
            Store.answerPaid(false);
        }
        assertTrue(Engine.told.contains("nativeAddCoins 7"));
    }

    @Test
    public void addCoinsAndStatusDailyReachTheEngine() {
        // These relays work without a launched activity and reach the engine in call order.
        DemoActivity.addCoins(25);
        DemoActivity.statusDaily(false);
        assertEquals(java.util.Arrays.asList("nativeAddCoins 25", "nativeStatusDaily false"), Engine.told);
    }
}
