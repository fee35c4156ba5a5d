/*
 * Makes sure the game's data archive is unpacked in the local data folder before the game layout
 * is shown. The constructor checks for a marker file; if it is missing, it asks the server for the
 * archive size on a separate thread and then shows an error, asks the user to confirm, or goes
 * straight on. RunDownloading starts a worker thread that downloads the archive when needed,
 * unpacks it with progress shown on the loading screen, deletes it, and posts a result code to a
 * Handler. That Handler swaps in the game layout or shows an error that finishes the activity. The
 * static progress widgets are shared with the worker thread and stay null until setContent has
 * run.
 */
package com.ixlaza.zombiesam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class LoadedData 
{
	private static final String TAG = "LoadedData";
	public static final String ArchiveName = "data.zip"; 
    public static final String ArchiveLoadedName = "_loaded";
    /**
     * Base address for both the size query and the download; the archive name is appended with no
     * separator added.
     */
    public static final String ServerPATH = "http://downloads.example/dev/zs_android/";	
	/**
	 * Copied from DemoActivity.FULL_PATH by the constructor; every local file is PATH plus a bare
	 * name, so the folder string must end with a separator.
	 */
	public static String PATH = "";
	/**
	 * Archive length in bytes as the server reports it; stays 0 when the marker exists or the size
	 * query threw, and also serves as the first progress-bar maximum.
	 */
	protected int FILESIZE;
	
	static boolean fileExist;
	/**
	 * True when the marker file existed at construction, meaning an earlier download finished.
	 */
	static boolean arcExist;
	
	static boolean load_ok = false;
	static boolean set_content = false;
	
	/**
	 * Static and only added to, so across calls in one process it holds the entry count summed
	 * over every unpack.
	 */
	static int maxSize = 0;
	
	private AlertDialog MyDialog = null;
	
	/**
	 * Written by the worker thread as well as the UI thread; null until setContent inflates the
	 * loading layout.
	 */
	private static ProgressBar bar;
	private static TextView text;
	private static TextView text_title;
	
	Context context;
	
	/**
	 * Message codes understood by mGLRunHandler: emRun shows the game, emClose shows the
	 * connection error.
	 */
	private int emRun = 0;
	private int emClose = 1;
	
    @SuppressWarnings("deprecation")
	public LoadedData(Context _context)
    {         
    	context = _context;
    	PATH = DemoActivity.FULL_PATH;
    	
    	// Created with no Looper argument, so it runs on the thread that called the constructor
    	// even when the worker thread posts to it.
    	mGLRunHandler = new Handler() 
        {
            @Override
            public void handleMessage(Message msg) 
            {
                if(msg.what == emRun)
	        	{
	        		((Activity)context).setContentView(R.layout.main);
	        		DemoActivity.mGLView = (MoobGLSurface)((Activity)context).findViewById(R.id.main_open_gl);
	        		
	        		AllService.initFlurry(context);    			    		
	        		AllService.initBilling(context);
	        		        		
	        		// Set only after the game layout and its GL view are in place.
	        		load_ok = true;		        		
	        	}
	        	else if(msg.what == emClose)
	        	{
	        		// A failed size query, download or unpack all end here, and pressing OK
	        		// finishes the activity.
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
                          
        Log.e("myGame", "arcExist = new File");        	
        arcExist = (new File(PATH + ArchiveName + ArchiveLoadedName)).exists();
        FILESIZE = 0;
        
        // the UI thread may not use the network: ask for the size on a thread of its own and wait
        Thread sizeThread = new Thread()
        {
        	public void run()
        	{
        		try 
        		{
        			if(!arcExist)
        			{
        				URL url = new URL(ServerPATH + ArchiveName);
        				URLConnection conn = url.openConnection(); 
        				
        				conn.connect();           		     		
        				
        				FILESIZE += conn.getContentLength();
        				
        				Log.e("myGame","FILESIZE: " + FILESIZE);			
        			}
        		} 
        		catch (Exception e) 
        		{
        			Log.e("myGame","MSG: " + e.toString() + "    " +  e.getMessage());  
        		}
        	}
        };
        sizeThread.start();
        try 
        {
        	// Blocks the constructor until the query ends; join also makes the thread's write to
        	// FILESIZE visible here.
        	sizeThread.join();
        } 
        catch (InterruptedException e) 
        {
        	Log.e("myGame","MSG: " + e.toString());
        }
                	
        if(!arcExist)
        {
        	Log.d(TAG,"arcExist =false" );
        	
        	// A size of 0 is treated as no connection, whether the request threw or reported
        	// nothing.
        	if(FILESIZE == 0)        		        			        		
        	{
        		mGLRunHandler.sendEmptyMessage(emClose);  			           	    			    		    	    		
        	}
        	else
        	{                		
        		MyDialog = new AlertDialog.Builder(context).create();
        		
        		MyDialog.setTitle("Loading");
        		// Integer division rounds down: 52,428,800 bytes shows as 50MB, and anything under
        		// 1 MB shows as 0MB.
        		MyDialog.setMessage("Program needs to load some data. It needs " + Integer.toString(FILESIZE/1024/1024) + "MB on your SD card. Do it now?");	        		
        		MyDialog.setButton("Yes", new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{          	    			    
        				// RunDownloading dismisses this dialog itself once the worker thread has
        				// started.
        				RunDownloading();
        			}
        		});
        		
        		MyDialog.setButton2("No", new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog, int whichButton)
        			{                  	    			    
        				MyDialog.dismiss();
        				((Activity)context).finish();	    			    		    	    		    	   
        			}
        		});
        		
        		MyDialog.show();
        	}     
        }
        else
        {
        	Log.d(TAG,"arcExist =true" );
        	
        	// Nothing is downloaded on this path; the worker only unpacks a data.zip that is still
        	// left in the folder.
        	RunDownloading();
        }                   
    }
             
    public boolean UnzipFile(String name) 
    {
		ZipFile archive = null;
		try 
		{			
			archive = new ZipFile(PATH + name);
			    		
			Enumeration<?> e = archive.entries();		
			
			// The count comes from size() while each pass takes the next enumeration element, so
			// both walk the same entries.
			for (int i=0; i<archive.size(); i++)
			{			
				ZipEntry entry = (ZipEntry)e.nextElement();			
				
				// Throws for a name that would land outside PATH, which sends the whole unpack to
				// the catch block.
				File entryFile = resolveEntry(PATH, entry.getName());
				
				if(entry.isDirectory())
				{
					// mkdir creates one level only, so a file entry's parent folder must come from
					// an earlier directory entry, or FileOutputStream throws and the unpack fails.
					entryFile.mkdir();							
				}
				else
				{				
					BufferedInputStream bfI = new BufferedInputStream(archive.getInputStream(entry));
					
					BufferedOutputStream bfO = new BufferedOutputStream(new FileOutputStream(entryFile));						
					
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
							
				// One step per entry; UnzipData has already set the maximum to the entry count.
				bar.setProgress(bar.getProgress()+1);						
				
				((DemoActivity)context).runOnUiThread(new Runnable() 
				{					
					public void run() 
					{
						setTextUnpacking();
					}
				});
			}				
			
			archive.close();   		
			return true;
		}
		catch (Exception ex)
		{
			Log.e("myGame","Unzip error! MSG: " + ex.toString() + "    " +  ex.getMessage());
			IOUtils.closeQuietly(archive);
			            		
    		// The failure is reported from here, so callers only need to check the return value
    		// and must not post emClose again.
    		mGLRunHandler.sendEmptyMessage(emClose);
    		return false;
		}	
	}  

	/**
	 * Returns the file for an entry only if its canonical path lies inside folder. Example: with
	 * folder "/sd/game/" and entry "../x", the target resolves to "/sd/x", which does not start
	 * with "/sd/game/", so an IOException is thrown.
	 */
	static File resolveEntry(String folder, String entryName) throws IOException
	{
		// Canonicalising folder plus "." gives the folder itself with any links and dots resolved.
		String base = new File(folder + ".").getCanonicalPath();
		// The trailing separator stops "/sd/game" from matching a sibling such as "/sd/gamex/...".
		if(!base.endsWith(File.separator))
			base += File.separator;
		
		File target = new File(folder + entryName);
		String targetPath = target.getCanonicalPath();
		
		// The second test accepts an entry that resolves to the folder itself, such as an empty
		// name.
		if(!targetPath.startsWith(base) && !(targetPath + File.separator).equals(base))
			throw new IOException("Entry is outside of the target dir: " + entryName);
		
		return target;
	}

	/**
	 * Returns true when there is no archive to unpack; otherwise returns the unpack result.
	 */
	public boolean UnzipData() 
	{
		boolean ok = true;
		fileExist = (new File(PATH + ArchiveName)).exists();
		
		if(fileExist)
		{
			try 
			{
				if(fileExist)
				{
					ZipFile archive = new ZipFile(PATH + ArchiveName);
					maxSize += archive.size();
					archive.close();
				}
			} 
			catch (IOException e1) 
			{				
				e1.printStackTrace();
			}
			
			// Switches the bar from bytes, as set by RunDownloading, to entries.
			bar.setMax(maxSize);
			bar.setProgress(0);
			
			((DemoActivity)context).runOnUiThread(new Runnable() 
			{					
				public void run() 
				{
					text_title.setText("Unpacking...");
					setText();
				}
			});
			
			if(fileExist)
			{
				ok = UnzipFile(ArchiveName);
				
				// not unpacked: forget the download, so that the next start loads the data again
				if(!ok)
					new File(PATH + ArchiveName + ArchiveLoadedName).delete();
				// The archive is removed whether or not unpacking succeeded.
				new File(PATH + ArchiveName).delete();
			}
									
		}	
		return ok;
	}
	
	private static void setText() 
	{
		DecimalFormat df = new DecimalFormat("0");
	    DecimalFormat df2 = new DecimalFormat("0.0");
	    
	    // Example: 5,242,880 of 52,428,800 bytes shows "Progress 10% (5.0 Mb / 50.0 Mb)"; a zero
	    // maximum gives a NaN percentage.
	    double cur_show_progress = 100.0*bar.getProgress()/bar.getMax();
	    double cur_mb = bar.getProgress()/1048576.;
	    double all_mb = bar.getMax()/1048576.;
	    
	    text.setText("Progress " + df.format(cur_show_progress) + "% (" + df2.format(cur_mb) + " Mb / " + df2.format(all_mb) + " Mb)");
    }

	/**
	 * Example: 30 of 120 entries shows "Progress 25% (30 / 120)".
	 */
	private static void setTextUnpacking() 
	{
		DecimalFormat df = new DecimalFormat("0");
	 	    
	    double cur_show_progress = 100.0 * bar.getProgress() / bar.getMax();
	    double cur_entries = bar.getProgress();
	    double all_entries = bar.getMax();
	    
	    text.setText("Progress " + df.format(cur_show_progress) + "% (" + df.format(cur_entries) + " / " + df.format(all_entries) + ")");
	}

	/**
	 * The static set_content flag means the loading layout is inflated and its views looked up at
	 * most once per process.
	 */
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
	 * Must run on the UI thread, because setContent and setText touch views directly.
	 */
	void RunDownloading()
    {
    	fileExist = (new File(PATH + ArchiveName)).exists();
    	
    	// The loading screen is shown when there is something to download or a leftover archive to
    	// unpack.
    	if(!arcExist || fileExist)
    	{
    		setContent();
    		
    		// The bar first counts downloaded bytes, so its maximum is the size from the
    		// constructor.
    		bar.setMax(FILESIZE);
    		bar.setProgress(0);
    		setText();    	    		    		    	    	
    	}
    	
    	Thread thr = new Thread() 
		{
			public void run() 
			{				
				Log.d(TAG, "run()");
				
				boolean ok = true;
				
				if(!arcExist)
				{
					Log.d(TAG, "DownloadData");
					ok = DownloadData(ArchiveName);
				}
				
				if(ok)
				{
					Log.d(TAG, "UnzipData");
					// emRun is posted only after a successful unpack; a failed unpack has already
					// posted emClose inside UnzipFile.
					if(UnzipData())
            			mGLRunHandler.sendEmptyMessage(emRun);		        		
				}
				else
				{
					mGLRunHandler.sendEmptyMessage(emClose);
				}	
			}
			
	    	// Returns true at once when the marker exists; otherwise it streams the file in 10 KB
	    	// chunks and returns false on any exception.
	    	public boolean DownloadData(String name)  
	    	{		    		    		    		    		  
	    		try  
	    		{  
	    			if(!(new File(PATH + name + ArchiveLoadedName)).exists())
	    			{
	    				URL url = new URL(ServerPATH + name);  
	    				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	   
	    				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	    						
	    	    		// Passing false overwrites any partial file left by an earlier attempt.
	    	    		FileOutputStream fileOutput = new FileOutputStream(new File(PATH + name), false);   
	    				byte[] buffer = new byte[10240];  
	    				int bufferLength = 0; //used to store amount of bytes we read from buffer  
	    				           
	    	            try
	    	            {
		    	            while ( (bufferLength = in.read(buffer)) != -1 )                
		    	            {  	    	
		    	                //writing output to file   
		    	                fileOutput.write(buffer, 0, bufferLength);                 	    	
	    	                
		    	                // Advances by bytes read, matching the FILESIZE maximum.
		    	                bar.setProgress(bar.getProgress()+bufferLength);	    	               
	    	                
		    	    			((DemoActivity)context).runOnUiThread(new Runnable() 
		    	    			{
									public void run() 
									{
										setText();
									}
								});
	    	             
		    	            }   	            
	    	            }
	    	            finally
	    	            {
		    	            fileOutput.close();  
	    	            
		    	            urlConnection.disconnect();
	    	            }
	    	            
		        		(new File(PATH + name + ArchiveLoadedName)).createNewFile();
		        		
	    	    		return true;
	    			}
	    		}  
	    		catch (final Exception e) 
	    		{  
	    			Log.e("myGame","Reading from server Error! MSG: " + e.toString() + "    " +  e.getMessage());    	    		
	    		    	
	    			return false;
	    		}
	    		
	    		return true;
	    	}
		};
		
		// MIN_PRIORITY + 2 is priority 3, below the UI thread's normal priority.
		thr.setPriority(Thread.MIN_PRIORITY+2);
    	thr.start();    	
    	
    	if (MyDialog != null) 
    	{
    	    MyDialog.dismiss();
    	}

    }
	
	/**
	 * Progress dialog whose back button finishes the activity instead of only closing the dialog.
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
	
    /**
     * Assigned first thing in the constructor, before any message can be sent.
     */
    private Handler mGLRunHandler;
}
