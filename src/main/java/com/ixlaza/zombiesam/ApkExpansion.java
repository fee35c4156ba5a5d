/*
 * Gets game resources onto external storage before play. If the marker file is absent, it either
 * starts an expansion-file download through the hosting activity or, when the expansion file is
 * already present, unzips it into the data path on a background thread. Progress is drawn into a
 * ProgressBar and two TextViews held in static fields; setContent fills them, and it must run
 * before any unzip or progress update. The worker thread reports success or failure to a Handler
 * built by CreateHandler, which shows the matching dialog. After a full unzip a marker file is
 * written, so later runs go straight to the FinishCallback.
 */
package com.ixlaza.zombiesam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ApkExpansion {

    private String log_tag = "ApkExpansion";
    
    //ZIP
    int emRun = 0;
    int emClose =1;
    /**
     * Marker file name appended to the data path. Its presence is the only test CheckIsDataExist
     * makes, and it is written only after every entry has been extracted.
     */
    public static final String ArchiveLoadedName = "/res.loaded";
    /**
     * Static so the static text helpers can read strings from it; the last constructed instance
     * overwrites it.
     */
    private static Context m_context;
    
    static ProgressBar bar;
	static TextView text, text_title;
	
	static int version_code = 1; //for load data
	
	/**
	 * The worker sets isUnzip before sending emRun, so the handler knows to show the finish
	 * dialog. load_ok becomes true once FinishLoading has been called.
	 */
	static boolean isUnzip = false, load_ok = false;
	/**
	 * Entry count of the archive, used as the progress bar maximum while unpacking; it stays 0 if
	 * the archive cannot be opened.
	 */
	static int maxSize = 0;
	/**
	 * Static guard so emRun is acted on at most once per process, even if the message arrives
	 * twice.
	 */
	static boolean run_processed = false;
	
	AlertDialog MyDialog = null;
	private Handler mGLRunHandler;
	FinishCallback finish_method = null;
	
	String PATH;
	private boolean set_content = false;
    
    /**
     * The context must implement FinishCallback or the cast throws. PATH is read here, so
     * DemoActivity.FULL_PATH must already be set.
     */
    public ApkExpansion(Context _m_context)
	{
    	m_context = _m_context;
    	finish_method = (FinishCallback)m_context;
    	PATH = DemoActivity.FULL_PATH;    	
	}        
    
    public interface FinishCallback
	{
		public void FinishLoading();
	}
    
    /**
     * With the marker present, the callback fires at once. Without it, the handler is created
     * before either branch can post to it: a missing expansion file goes to the activity's
     * download path, and a present one shows the loader layout and unzips.
     */
    public void Run()
	{
	      if (!CheckIsDataExist()){
                  Log.i(log_tag, "NoData");
	          CreateHandler();
	          /* LOAD DATA */	
	          if (!expansionFilesDelivered()) {
	        	  Log.i(log_tag, "LoadingExpansionFile");
	        	  ((DemoActivity)(m_context)).LoadingExpansionFile();
	          }
	          else {
	        	  setContent();
	              UnpackingExpansionFile();
              }
	      }
	      else{
	          finish_method.FinishLoading();
	      }
	}
    
    public void UnpackingExpansionFile() 
    {
    	Log.i(log_tag, "UnpackingExpansionFile"); 
        String fileName = Helpers.getExpansionAPKFileName(m_context, true, version_code);
        // Builds the path of the main expansion file in the shared obb directory for this package,
        // using the file name Helpers derives from version_code.
        String _path = Environment.getExternalStorageDirectory() + "/Android/obb/" + m_context.getPackageName() + "/" + fileName;
      		    
    	UnzipFile(_path);
    }
    
    private boolean expansionFilesDelivered()
    {
        String fileName = Helpers.getExpansionAPKFileName(m_context, true, version_code);
        Log.i(log_tag, "fileName = " + fileName);
    	// Helpers compares the file with the given size; the false flag keeps a file of the wrong
    	// size on disk.
    	return Helpers.doesFileExist(m_context, fileName, 93114180, false);
   	}
    
    /**
     * Does nothing when the file is missing, so no dialog or callback follows. The archive is
     * opened once only to count entries for the bar; extraction then runs on its own thread so the
     * UI thread is not blocked.
     */
    void UnzipFile(String fileName)
    {    	
    	Log.i(log_tag, "fileName: " + fileName);
    	boolean fileExist = (new File(fileName)).exists();
    	if (fileExist) {
    	    Log.i(log_tag, "fileName exist: " + fileName);
    		if(fileExist)
        	{
        		try {
        			ZipFile zipFile = new ZipFile(fileName);
        			maxSize = zipFile.size();
        			zipFile.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}    	
        	
    	    Log.i(log_tag, "maxSize: " + maxSize);
    	    bar.setMax(maxSize);        	
        	bar.setProgress(0);
    	
        	((DemoActivity)m_context).runOnUiThread(new Runnable() {
        		public void run() {
        			text_title.setText(R.string.res_loader_unpacking);
        			setText();        			
        		}
        	});
        	
        	Thread thread = new Thread(){         		 
        		public void run() {
        			// On failure UnzipFileThread has already posted emClose, so returning here
        			// skips both the marker and the success message.
        			if (!UnzipFileThread(fileName))
        				return;
        			//Unzip update create Loaded File
    				try {
    					// Because the marker comes after extraction, an interrupted unzip leaves
    					// no marker and the next launch extracts again.
    					new File(PATH + ArchiveLoadedName).createNewFile();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}           			
    				isUnzip = true;
    				mGLRunHandler.sendEmptyMessage(emRun);    				
        		}
        	};
        	
        	// Priority 3 is below Thread.NORM_PRIORITY (5), so the UI keeps precedence.
        	thread.setPriority(3);
    		thread.start();        	
    	}
    	
    }
    
    /**
     * Returns true only after every entry is written. Any exception closes the archive, posts
     * emClose and returns false.
     */
    private boolean UnzipFileThread(String fileName)
    {    	    	
    	ZipFile zipFile = null;
    	try {
    		zipFile = new ZipFile(fileName);
    		Enumeration<? extends ZipEntry> entries = zipFile.entries();

    		// The loop is bounded by size() while pulling from the enumeration, so each pass
    		// consumes exactly one entry.
    		for (int i=0; i<zipFile.size();i++)
    		{
    			ZipEntry entry = entries.nextElement();
    			File entryFile = LoadedData.resolveEntry(PATH, entry.getName());
    	
    			if (entry.isDirectory()) 
    			{
    				//Assume directories are stored parents first then children.
    				entryFile.mkdir();
    			}
    			else 
    			{
    				BufferedInputStream  bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
    			    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
    										new FileOutputStream(entryFile));     
    			    
    			    // The finally block closes both streams even if the copy throws; the exception
    			    // then reaches the outer catch.
    			    try{
    			    	IOUtils.copy(bufferedInputStream, bufferedOutputStream);
    			    }
    			    finally
    			    {
    			    	bufferedOutputStream.close();
    			    	bufferedInputStream.close();
    			    }    			            
    			} 
    			 
    			// Progress counts entries, not bytes: with 200 entries the bar goes from 1 to 200.
    			bar.setProgress(bar.getProgress() + 1);

    			((Activity)m_context).runOnUiThread(new Runnable() {
        			public void run() {        				
        				setTextUnpacking();
        			}
        		});    			
    		}    		 
    		
    		zipFile.close();    		
    		return true;
    	} catch(Exception ex) {Log.e(log_tag, "Unzip error! MSG: " + ex.toString()+"    "+ ex.getMessage());IOUtils.closeQuietly(zipFile);mGLRunHandler.sendEmptyMessage(emClose);return false;}

    }
    

    /**
     * The set_content guard means repeat calls from Run and LoadingExpansionFile inflate the
     * loader layout only once and keep the same view references.
     */
    public void setContent(){
    	if (!set_content){
    		((Activity)m_context).setContentView(R.layout.loaded2);
    		bar =(ProgressBar)((Activity)m_context).findViewById(R.id.progressBar1);
    		
    		text_title = (TextView) ((Activity)m_context).findViewById(R.id.textView1);
    		text_title.setTextColor(Color.WHITE);
    		
    		text = (TextView) ((Activity)m_context).findViewById(R.id.textView2);
    		
    		set_content = true;
    	}        	
    }    

    /**
     * Reads FULL_PATH directly, so it depends on DemoActivity having set that path first.
     */
    public static boolean CheckIsDataExist()
    {
        return (new File(DemoActivity.FULL_PATH + ArchiveLoadedName)).exists();
    }
    
    /**
     * Treats the bar values as bytes. A zero max forces 0% in place of the NaN from 0/0. For
     * example, progress 524288 of max 1048576 shows 50% (0.5 Mb / 1.0 Mb).
     */
    private static void setText()
    {	
    	DecimalFormat decimal_f = new DecimalFormat("0");
		DecimalFormat decimal = new DecimalFormat("0.0");
    	
    	//decimal_f
    	double cur_show_progress = 100.0 * bar.getProgress() / bar.getMax();
		if (bar.getMax() == 0)
			cur_show_progress = 0.0000;
		
		double cur_mb = bar.getProgress() / (1024 * 1024.0);
		double all_mb = bar.getMax() / (1024 * 1024.0);
	
        text.setText(m_context.getString(R.string.res_loader_progress) + decimal_f.format(cur_show_progress) + "%" + " (" + decimal.format(cur_mb) + " Mb" + " / " + decimal.format(all_mb) + " Mb" + ")");
    }
    
    /**
     * Same percentage as setText, but with raw entry counts: 50 of 200 entries shows 25% (50 /
     * 200).
     */
    private static void setTextUnpacking()
    {    	
    	DecimalFormat decimal_f = new DecimalFormat("0");
    	
    	double cur_show_progress = 100.0 * bar.getProgress() / bar.getMax();
		double cur_entries = bar.getProgress();
		double all_entries = bar.getMax();
    	    	
        text.setText(m_context.getString(R.string.res_loader_unpacking) + decimal_f.format(cur_show_progress) + "%" + " (" + decimal_f.format(cur_entries) + " / " + decimal_f.format(all_entries) + ")");
    }
    
    /**
     * A Handler binds to the looper of the thread that creates it. Run is called from onCreate, so
     * messages from the worker are handled on the UI thread, where dialogs can be shown.
     */
    public void CreateHandler()
	{
		mGLRunHandler = new Handler()
		 {
			 @Override
		     public void handleMessage(Message msg)
		     {				 									 
				 if (msg.what == emRun && !run_processed){
					 run_processed = true;
					 // isUnzip means a fresh extraction, so the player chooses Play or Close.
					 // Otherwise the callback fires directly.
					 if (isUnzip) {
						MyDialog = new AlertDialog.Builder(m_context).create();
						MyDialog.setTitle("");
						MyDialog.setMessage(m_context.getString(R.string.res_loader_finish));
						MyDialog.setButton(m_context.getString(R.string.res_loader_play), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MyDialog.dismiss();
								
								finish_method.FinishLoading();	
								
								load_ok = true;
							}
						});
						
						MyDialog.setButton2(m_context.getString(R.string.res_loader_close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MyDialog.dismiss();
								((Activity)m_context).finish();								
							}
						});
						
				        MyDialog.show();				        
					}
					else {
						finish_method.FinishLoading();	
						
						load_ok = true;
					}
				 }		        
				 else if (msg.what == emClose){			      
					 	final AlertDialog dialogConnectClose = new AlertDialog.Builder(m_context).create();
					 	dialogConnectClose.setTitle("");
					 	dialogConnectClose.setMessage(m_context.getString(R.string.res_loader_fail_connection));
					 	dialogConnectClose.setButton(m_context.getString(R.string.res_loader_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogConnectClose, int whichButton) {	
								
								((Activity)m_context).finish();									 
							}
						});
									
						dialogConnectClose.show();			      
				 }
			 }
		 
		 };
	}
    
    /**
	 * Shows the downloader state as the title
	 * */
	public void onDownloadStateChanged(final int state)
	{
		Log.i(log_tag, "state " + state);
		
		((Activity)m_context).runOnUiThread(new Runnable() {
		public void run() {

			text_title.setText(Helpers.getDownloaderStringResourceIDFromState(state));
		}
		});
	}

	/**
	 * Update progress in app
	 * */
	public void UpdateDownloadingProgress(DownloadProgressInfo progress)
	{
        // Both byte counts are shifted right by 8 (divided by 256) to fit ProgressBar's int range;
        // 104857600 bytes becomes a max of 409600. The percentage below uses the unshifted longs.
        bar.setMax((int) (progress.mOverallTotal >> 8));
        bar.setProgress((int) (progress.mOverallProgress >> 8));
        
        text.setText(Long.toString(progress.mOverallProgress * 100/progress.mOverallTotal) + " % " +
					Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));        
	}
}
