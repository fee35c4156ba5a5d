/*
 * Hosts the game. onCreate sets the external data path and hands control to ApkExpansion, which
 * downloads, unpacks or skips the resources and calls FinishLoading when done. FinishLoading swaps
 * in the main layout with the GL surface and starts the AllService services. Until then mGLView is
 * null, and the lifecycle and key handlers check for that null to skip native pause, resume, music
 * and back handling. Downloader callbacks are forwarded to ApkExpansion, and a video id stored by
 * PlayVideo is reported to native code on resume.
 */
package com.ixlaza.zombiesam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;

import com.chartboost.sdk.ChartBoost;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

@TargetApi(8)
public class DemoActivity extends Activity implements IDownloaderClient, ApkExpansion.FinishCallback{

        private static final String TAG = "MyGame";
        
        private ApkExpansion m_loadApkExpansion;
		private IStub mDownloaderClientStub = null;
		
		public static Context context = null;
		
		public static MoobGLSurface mGLView = null;
		private int MOV_none = 0;
		/**
		 * Video id set by PlayVideo and consumed in onResume; 0 means no video is pending.
		 */
		static int MEDIA = 0;
		/**
		 * Data directory with a trailing slash, set in onCreate. ApkExpansion reads it in its
		 * constructor and in its marker check.
		 */
		public static String FULL_PATH = "";
		public static int g_iScreenWidth = 0;
		public static int g_iScreenHeight = 0;
		public static int version = 0;
		public static boolean bSvorot = false;
		
		public static ChartBoost cb;

      /**
       * Loads the native library when the class is first initialized, before any of the native
       * methods below can be called.
       */
      static
      {
              System.loadLibrary("moob");
      }

      /*
       * download file
       */
      private IDownloaderService mRemoteService;
      private static native void nativeAddCoins( int _num );
      private static native void nativeStatusDaily( boolean _b );
      private static native void nativeResume();
      private static native void nativePause();
      private static native void nativeDidVideo( int _b );
      
      public static void statusDaily( boolean _b )
      {
              nativeStatusDaily( _b );
      }
      
      public static void addCoins( int _num )
      {
              nativeAddCoins(_num);
      }
      
      /**
       * Called by ApkExpansion on the UI thread, either directly from Run or from its handler.
       * Once mGLView is set, the lifecycle hooks start driving native code.
       */
      public void FinishLoading(){
              ((Activity)context).setContentView(R.layout.main);
              DemoActivity.mGLView = (MoobGLSurface)((Activity)context).findViewById(R.id.main_open_gl);
              AllService.initFlurry(context);
              AllService.initBilling(context);
      }
      
      public static boolean load_of = false;
      public LoadedDataAssets load_data;

      private int MOV_intro = 1;
      private int MOV_intro2 = 2;
      private int MOV_new_game = 3;
      private int MOV_game_over = 4;
      private int MOV_winner = 5;
      
      @Override
      protected void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);

              Log.d(TAG, "onCreate()");
              // context and FULL_PATH must be set before ApkExpansion is built, because its
              // constructor and Run read them.
              DemoActivity.context = this;
              FULL_PATH = getExternalFilesDir(null).getAbsolutePath() + "/";
              
              DemoActivity.version = android.os.Build.VERSION.SDK_INT;
              Log.i(TAG, "version = " + version);      

              m_loadApkExpansion = new ApkExpansion(this);
              m_loadApkExpansion.Run();
              
              cb = ChartBoost.getSharedChartBoost(this);
              cb.setAppId("YOUR_CHARTBOOST_APP_ID");
              cb.setAppSignature("YOUR_CHARTBOOST_APP_SIGNATURE");
              cb.install();	
      }
      
      /**
       * The pending intent relaunches this activity from the download notification. NEW_TASK with
       * CLEAR_TOP reuses the task and clears any activities above this one.
       */
      public void LoadingExpansionFile() 
      {
    		//---------------------------------------------------------------
    		Intent notifierIntent = new Intent(this,
    				this.getClass());
    		
    		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
    				notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    		// If the package lookup throws, startResult stays 0, and the checks below decide from
    		// that value.
    		int startResult = 0;

    		try {
    			// Request to start the download
    			startResult = DownloaderClientMarshaller
    					.startDownloadServiceIfRequired(this, pendingIntent,
    							SampleDownloaderService.class);
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}

    		if (startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED)
    			Log.d(TAG, "LVL_CHECK_REQUIRED");

    		// If download has started, initialize this activity to show 
    		//    download progress
    		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
    			// This is where you do set up to display the download
    			// progress
    			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
    					SampleDownloaderService.class);
    			
    			// The loader layout is shown so that state and progress updates have views to
    			// write to.
    			m_loadApkExpansion.setContent();

    			return;
    		} 
      }

      @Override
  	public void onServiceConnected(Messenger m) {
  		// Registers this client's messenger so the service sends state and progress here. This
  		// runs only when a stub exists, since onResume connects only a non-null stub.
  		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
  		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
  	}

  	/**
  	 * Download state changed; unpack once the download is completed
  	 * */
  	@Override
  	public void onDownloadStateChanged(int newState) {
  		// Every state change updates the loader title; only state 5 starts unpacking.
  		m_loadApkExpansion.onDownloadStateChanged(newState);
  		
  		 if (newState == 5){ 
  			m_loadApkExpansion.UnpackingExpansionFile();
  		 }              
  	}

  	/**
  	 * Update progress in app
  	 * */
  	@Override
  	public void onDownloadProgress(DownloadProgressInfo progress) {    	
  		m_loadApkExpansion.UpdateDownloadingProgress(progress);    	
  	}    

      /**
       * Tells the GL view to pause and stops the music. Both steps are skipped while loading,
       * because mGLView is still null.
       */
      @Override
      protected void onPause() {
              super.onPause();
              Log.d(TAG, "onPause()");

              if (DemoActivity.mGLView != null) {
                      DemoActivity.mGLView.WillResignActive();
              }
              setVisible(false);

              if (DemoActivity.mGLView != null && 
            	  DemoActivity.mGLView.getRender() != null) {
              	DemoActivity.mGLView.getRender().stopMusic();
              }
      }
      
      @Override
  	protected void onStop() {
    	// Disconnecting before super.onStop pairs with the connect in onResume, so download
    	// callbacks arrive only while the activity is in front.
    	if (mDownloaderClientStub != null) {
  			mDownloaderClientStub.disconnect(this);
  		}
  		
		super.onStop();

		// Native pause and resume run only after the GL surface exists.
		if (DemoActivity.mGLView != null) {
            nativePause();
        }

        Log.d(TAG, "onStop()");
  	}

      @Override
      protected void onStart() {
              super.onStart();
              Log.d(TAG, "onStart()");
      }

      @Override
      protected void onRestart() {
              super.onRestart();
              Log.d(TAG, "onRestart()");

              if (DemoActivity.mGLView != null) {
                      nativeResume();
              }
      }

      @Override
      protected void onResume() {

    	  if (mDownloaderClientStub != null) {
    		  mDownloaderClientStub.connect(this);
    	  }

		  super.onResume();
		  
		  Log.d(TAG, "onResume()");

          setVisible(true);
                 
          // A non-zero MEDIA means PlayVideo launched a video: native code gets its id once and
          // MEDIA is cleared. Music resumes only when no video was pending.
          if (DemoActivity.mGLView != null) {
        	  AllService.HTTP(this);

        	  if (MEDIA > 0) {
                      nativeDidVideo(MEDIA);
                      MEDIA = 0;
              } else {
            	  if (DemoActivity.mGLView.getRender() != null) {         		  
            		  DemoActivity.mGLView.getRender().returnMusic();
            	  }
              }
          }

          bSvorot = false;
          ChartBoost.getSharedChartBoost(this);          
              
      }

      @Override
      public void onDestroy() {
              super.onDestroy();
              // Ends the whole process after destruction, so every static field here and in
              // ApkExpansion, such as paths, views and run_processed, starts fresh on the next
              // launch.
              android.os.Process.killProcess(android.os.Process.myPid());
              
      }

  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		
  		// Once the game is loaded, Back goes to it and is consumed; during loading the default
  		// behavior applies.
  		if (keyCode == KeyEvent.KEYCODE_BACK && DemoActivity.mGLView != null) {      		
  			DemoActivity.mGLView.pressBack();

  			return true;
  		}
  		
  		return super.onKeyDown(keyCode, event);
  	}

        /**
         * Stores the id for onResume to report after VideoViewDemo returns.
         */
        public void PlayVideo( int _id )
        {
                MEDIA = _id;
                Intent i = new Intent(this, VideoViewDemo.class);
                this.startActivity(i);
        }
}
