/*
 * Checks VideoViewDemo as the engine's video request starts it: which clip each id plays, and
 * whether a touch or the clip's end closes it.
 */
package com.ixlaza.zombiesam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import libmoob.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/** The engine's video request, played by VideoViewDemo. */
public class VideoTest extends PhoneCase {
    VideoViewDemo video;

    /**
     * Queues the request and draws a frame, then builds VideoViewDemo from the intent the game
     * started and returns the VideoView it shows as its content.
     */
    VideoView play(int id) throws Exception {
        Engine.queue("nativeVideo", id);
        frame();
        Intent intent = nextStarted();
        assertEquals(VideoViewDemo.class.getName(), intent.getComponent().getClassName());
        video = Robolectric.buildActivity(VideoViewDemo.class, intent).setup().get();
        return (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void touch(VideoView view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void clipForTheIdPlaysAndTouchClosesIt() throws Exception {
        launchGame();
        VideoView view = play(3);
        // Id 3 plays big.mp4 from the data folder at once, and a touch closes it.
        assertEquals(DemoActivity.FULL_PATH + "data/Video/big.mp4", shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        touch(view);
        assertTrue(video.isFinishing());
    }

    @Test
    public void introIsNotSkippedByTouchButClosesWhenDone() throws Exception {
        launchGame();
        VideoView view = play(1);
        // Id 1 is the intro: a touch is ignored, and only completion closes it.
        assertEquals(DemoActivity.FULL_PATH + "data/Video/Alcomi.mp4", shadowOf(view).getVideoURIString());
        touch(view);
        assertFalse(video.isFinishing());
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }

    @Test
    public void noClipClosesAtOnce() {
        // With MEDIA at 0 and no intent from the game there is no clip, so setup finishes the
        // activity.
        DemoActivity.MEDIA = 0;
        assertTrue(Robolectric.buildActivity(VideoViewDemo.class).setup().get().isFinishing());
    }
}
