/*
 * Unpacks the "assets" folder from the app's own installed package file into the local data
 * folder, then shows the game layout. The constructor posts emRun at once when the marker file
 * exists; otherwise RunDownloading finds the package path and starts a worker thread. That thread
 * counts the matching entries with getSize, sets the bar, and extracts them with UnzipFile, which
 * writes the marker after it succeeds. The emRun handler appends "assets/" to
 * DemoActivity.FULL_PATH before showing the game, so later reads come from that subfolder.
 * Progress widgets and paths are static, shared with the worker thread.
 */
package com.ixlaza.zombiesam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class LoadedDataAssets 
{
	private static final String TAG = "LoadedData";
	public static final String ArchiveName = "data.zip"; 
    public static final String ArchiveLoadedName = "_loaded";
	/**
	 * Must end with a separator, since file names are appended to it directly.
	 */
	public static String PATH = "";
	protected int FILESIZE;
		
	static boolean fileExist;
	/**
	 * Set to true by the constructor before RunDownloading, so the check there depends only on the
	 * package file.
	 */
	static boolean arcExist;
	
	static boolean load_ok = false;
	static boolean set_content = false;
	
	static int maxSize = 0;
	
	private AlertDialog MyDialog = null;
	
	private static ProgressBar bar;
	private static TextView text;
	private static TextView text_title;
	
	Context context;
	
	private int emRun = 0;
	private int emClose = 1;
	
    @SuppressWarnings("deprecation")
	public LoadedDataAssets(Context _context)
    {         
    	context = _context;
    	PATH = DemoActivity.FULL_PATH;
    	
    	// Bound to the constructing thread's looper; emRun uses DemoActivity.context rather than
    	// the context given here.
    	mGLRunHandler = new Handler() 
        {
            @Override
            public void handleMessage(Message msg) 
            {
                if(msg.what == emRun)
	        	{
                	// Changes the shared base path, so code that runs after emRun reads from the
                	// unpacked assets folder.
                	DemoActivity.FULL_PATH += "assets/";
                	
	        		((Activity)DemoActivity.context).setContentView(R.layout.main);
	        		DemoActivity.mGLView = (MoobGLSurface)((Activity)DemoActivity.context).findViewById(R.id.main_open_gl);	 
	        		
	        		load_ok = true;		        		
	        	}
	        	else if(msg.what == emClose)
	        	{
	        		AlertDialog dialogConnectClose = new AlertDialog.Builder(context).create();
	        		
	        		dialogConnectClose.setTitle("Error");
	        		dialogConnectClose.setMessage("Can not connect to server");	        		
	        		dialogConnectClose.setButton("OK", new DialogInterface.OnClickListener() 
	        		{
		    		    public void onClick(DialogInterface dialog, int whichButton) 
		    		    {          	    			    
		    		    	((Activity)context).finish();
		    		    }
	        		});
	        		
	        		dialogConnectClose.show();        		
	        	}
	        }
        };
                          
        // The marker comes from an earlier successful unpack, so this path extracts nothing.
        if(new File(PATH + ArchiveName + ArchiveLoadedName).exists())        	        	        	
        {
        	Log.i("myGame","File(PATH + ArchiveName + ArchiveLoadedName).exists()");
        	
        	mGLRunHandler.sendEmptyMessage(emRun);    		
        }
        else
        {
        	arcExist = true;
        	
    		RunDownloading();
        }                     
    }
             
    /**
     * Takes a full path, not a name under PATH, and extracts only entries whose first path segment
     * is "assets", ignoring case.
     */
    public boolean UnzipFile(String name) 
    {
    	Log.i(TAG, "UnzipFile = " + name);
		ZipFile archive = null;
		try 
		{			
			archive = new ZipFile(name);
			    		
			Enumeration<?> e = archive.entries();		
			
			for (int i = 0; i < archive.size(); i++)
			{			
				ZipEntry entry = (ZipEntry)e.nextElement();			
				
				// only entries under the top-level "assets" folder are extracted
				String entryName = entry.getName();
				
				int assets = 0;
				
				boolean mk = false;
				
				// Example: for "assets/img/a.png" the first '/' gives prefix "assets", which sets
				// mk and creates PATH+"assets", then the next '/' creates PATH+"assets/img". For
				// "lib/assets/x" the first prefix is "lib", so j jumps to the end and the entry is
				// skipped.
				for(int j = 0; j < entryName.length(); j++)
				{
					if(entryName.charAt(j) == '/')
					{
						if(entryName.substring(0, j).compareToIgnoreCase("assets") == 0)																	
						{
							if(assets == 0)
								mk = true;
							
						}
						
						// Creating each prefix in turn builds the parent folders level by level
						// before the file is written.
						if(mk)												
							(new File(PATH + entryName.substring(0, j))).mkdir();
						else
							j = entryName.length();
												
						assets++;
					}
				}
				
				if(mk)
				{
					if(entry.isDirectory())
					{
						(new File(PATH + entry.getName())).mkdir();							
					}
					else
					{				
						BufferedInputStream bfI = new BufferedInputStream(archive.getInputStream(entry));
						
						BufferedOutputStream bfO = new BufferedOutputStream(new FileOutputStream(new File(PATH + entry.getName())));						
						
						try 
						{
							IOUtils.copy(bfI, bfO);
						} 
						finally 
						{
							bfO.close();
							bfI.close();
						}
					}
								
					// Advances only for extracted entries, which is the same set getSize counts
					// for the maximum.
					bar.setProgress(bar.getProgress()+1);						
					
					((DemoActivity)context).runOnUiThread(new Runnable() 
					{					
						public void run() 
						{
							setTextUnpacking();
						}
					});
				}
			}				
			
			archive.close(); 
			
			(new File(PATH + ArchiveName + ArchiveLoadedName)).createNewFile();
			return true;
		}
		catch (Exception ex)
		{
			Log.e("myGame","Unzip error! MSG: " + ex.toString() + "    " +  ex.getMessage());
			IOUtils.closeQuietly(archive);
			            		
    		// On failure the marker is not written, so the next start tries again.
    		mGLRunHandler.sendEmptyMessage(emClose);
    		return false;
		}	
	}  

	public boolean UnzipData() 
	{
		boolean ok = true;
		// apkFilePath is set by RunDownloading, which must run before this.
		fileExist = (new File(apkFilePath)).exists();
		
		
		if(fileExist)
		{					
			if(fileExist)
				maxSize += getSize();
			
			Log.i("LoadedData", "maxSize = " + maxSize);

			
			((DemoActivity)context).runOnUiThread(new Runnable() 
			{					
				public void run() 
				{
					bar.setMax(maxSize);
					bar.setProgress(0);
					
					text_title.setText("Unpacking...");

				}
			});
			
			if(fileExist)
			{
				ok = UnzipFile(apkFilePath);
				
				new File(apkFilePath).delete();
			}
									
		}	
		return ok;
	}
	
	/**
	 * Example: 2,097,152 of 4,194,304 shows "Progress 50 (2.0 / 4.0)".
	 */
	private static void setText() 
	{
		DecimalFormat df = new DecimalFormat("0");
	    DecimalFormat df2 = new DecimalFormat("0.0");
	    
	    double cur_show_progress = 100.0*bar.getProgress()/bar.getMax();
	    double cur_mb = bar.getProgress()/1048576.;
	    double all_mb = bar.getMax()/1048576.;
	    
	    text.setText("Progress " + df.format(cur_show_progress) + " (" + df2.format(cur_mb) + " / " + df2.format(all_mb) + ")");
    }

	private static void setTextUnpacking() 
	{
		DecimalFormat df = new DecimalFormat("0");
	 	    
	    double cur_show_progress = 100.0 * bar.getProgress() / bar.getMax();
	    double cur_entries = bar.getProgress();
	    double all_entries = bar.getMax();
	    
	    text.setText("Progress " + df.format(cur_show_progress) + "% (" + df.format(cur_entries) + " / " + df.format(all_entries) + ")");
	}

	void setContent()
    {
		if(!set_content)
    	{
    		((Activity)context).setContentView(R.layout.loaded);
        	
        	 bar = (ProgressBar)((Activity)context).findViewById(R.id.progressBar1);
        	 text_title = (TextView)((Activity)context).findViewById(R.id.textView1);
        	 text = (TextView)((Activity)context).findViewById(R.id.textView2);      
        	    	
    		set_content = true;
    	}
    }
	
	/**
	 * Counts entries whose first path segment is "assets", ignoring case, including the folder
	 * entry itself; on an IOException it returns the count reached so far, 0 if opening failed.
	 */
	int getSize()
	{
		int assets = 0;
		
		try 
		{			
			ZipFile archive = new ZipFile(apkFilePath);
			    		
			Enumeration<?> e = archive.entries();		
			
			for (int i = 0; i < archive.size(); i++)
			{			
				ZipEntry entry = (ZipEntry)e.nextElement();															
				
				String entryName = entry.getName();
				
				for(int j = 0; j < entryName.length(); j++)
				{
					if(entryName.charAt(j) == '/')
					{
						if(entryName.substring(0, j).compareToIgnoreCase("assets") == 0)																							
							assets++;						
						
						// Only the first '/' is examined, as in the UnzipFile filter.
						j = entryName.length();
					}
				}				
			}				
			archive.close();
		} 
		catch (IOException e) 
		{			
			e.printStackTrace();
		}
		
		return assets;
	}
	
	static String apkFilePath = null;  
	
	void RunDownloading()
    {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			// Looks up this app's own package; if it cannot be found, the RuntimeException ends
			// startup.
			appInfo = manager.getApplicationInfo("com.ixlaza.zombiesam", 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}		
		
		// sourceDir is the path of the installed package file, which is itself a zip archive.
		apkFilePath = appInfo.sourceDir;
		Log.i("LoadedData", "apkFilePath = " + apkFilePath);							    	
		fileExist = (new File(apkFilePath)).exists();
    
		
    	if(!arcExist || fileExist)
    	{
    		setContent();
    		Log.i("LoadedData", "setText");
    	}
    	
    	Thread thr = new Thread() 
		{
			public void run() 
			{				
				Log.d(TAG, "run()");
				
				Log.d(TAG, "UnzipData");
				boolean ok = UnzipData();	
				
				Log.i("myGame", "UnzipData");
				 			
				// Nothing is posted on failure, because UnzipFile has already posted emClose.
				if(ok)
					mGLRunHandler.sendEmptyMessage(emRun);
			}			
		};
		
		thr.setPriority(Thread.MIN_PRIORITY+2);
    	thr.start();
    	
    	if (MyDialog != null) 
    	{
    	    MyDialog.dismiss();
    	}

    }
		
	/**
	 * Progress dialog whose back button finishes the activity.
	 */
	class MyProgressDialog extends ProgressDialog
	{
		public MyProgressDialog(Context context) 
		{
			super(context);
		}
		
		@Override
		public void onBackPressed() 
		{
			((Activity)context).finish();
		}		
	}
	
    private Handler mGLRunHandler;
}
