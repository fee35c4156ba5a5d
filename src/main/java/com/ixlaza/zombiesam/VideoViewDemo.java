/*
 * Plays one full-screen video picked by the static DemoActivity.MEDIA code and closes when
 * playback ends or, except for the intro, when touched. onCreate builds a view that fills the
 * window and maps MEDIA to a file under DemoActivity.FULL_PATH plus data/Video/. It then starts
 * playback and registers a completion listener that finishes the activity. MEDIA has to be set
 * before this activity starts, and code 0 closes it straight away.
 */
package com.ixlaza.zombiesam;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

public class VideoViewDemo extends Activity implements View.OnTouchListener {
    private VideoView video;
    private static final String TAG = "MediaPlayerDemo";
    private Uri uri_video;
    /**
     * Codes compared against DemoActivity.MEDIA to choose the video; 0 means there is nothing to
     * play.
     */
    private int MOV_none=0; 
    private int MOV_intro=1;
	private int MOV_intro2=2;
	private int MOV_new_game=3;
	private int MOV_game_over=4;
	private int MOV_winner=5;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        video = new MyVideoView(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams( WindowManager.LayoutParams.FILL_PARENT,
        WindowManager.LayoutParams.FILL_PARENT);
        video.setLayoutParams(params);
        setContentView(video);
        video.setOnTouchListener(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // finish() only asks for the activity to close, so the else is what stops playback from
        // being set up for code 0.
        if(DemoActivity.MEDIA==MOV_none){ finish();}
        else{
            // The checks run one after another, so each code picks one file; for example MEDIA 4
            // plays FULL_PATH + data/Video/dead.mp4.
            if(DemoActivity.MEDIA==MOV_intro)
                uri_video=Uri.parse(DemoActivity.FULL_PATH+"data/Video/Alcomi.mp4");
            if(DemoActivity.MEDIA==MOV_intro2)
                uri_video=Uri.parse(DemoActivity.FULL_PATH+"data/Video/Eye_interactive.mp4");
            if(DemoActivity.MEDIA==MOV_new_game)
                uri_video=Uri.parse(DemoActivity.FULL_PATH+"data/Video/big.mp4");
            if(DemoActivity.MEDIA==MOV_game_over)
                uri_video=Uri.parse(DemoActivity.FULL_PATH+"data/Video/dead.mp4");
            if(DemoActivity.MEDIA==MOV_winner)
                uri_video=Uri.parse(DemoActivity.FULL_PATH+"data/Video/final.mp4");
            
            video.setVideoURI(uri_video);
            video.requestFocus();
            video.start();
            
           
            Log.d(TAG,"start video");
             
            // Added after start(); when the end is reached it pauses the view and then closes the
            // activity.
            video.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
        
                        public void onCompletion(MediaPlayer mp) {
                            video.pause();
                            finish();
                            Log.d(TAG,"onCompletion called");
                            }
                        });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }
    public void onDestroy()
    {
    	super.onDestroy();
    }
    public class MyVideoView extends VideoView {

    	public MyVideoView(Context context) {
    		super(context);

    	}
    	   /**
    	    * getDefaultSize returns the size the parent offers for exact or at-most specs and 0
    	    * for unspecified, so the view ignores the video's aspect ratio and fills its space,
    	    * stretching the picture if needed.
    	    */
    	   @Override
      	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	        
    	      //set the width and height
    		  int width = getDefaultSize(0, widthMeasureSpec);
    	      int height = getDefaultSize(0, heightMeasureSpec);
    	      setMeasuredDimension(width, height);
    	 }
    }

	/**
	 * Returning false leaves the touch unconsumed, even when it has just closed the activity.
	 */
	public boolean onTouch(View v, MotionEvent event) {
	    		// The intro video cannot be skipped by touch
	    		if(DemoActivity.MEDIA!=MOV_intro)finish();
				return false;
		
	}
}
