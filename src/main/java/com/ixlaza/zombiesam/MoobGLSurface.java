/*
 * GL surface that creates a MoobRenderer and passes input and lifecycle events to native code.
 * Touches go to nativeTouch on the UI thread, while back, resume and pause go through queueEvent,
 * so those native calls run on the renderer's thread. The static renderer and touch list are
 * replaced by each new surface.
 */
package com.ixlaza.zombiesam;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class MoobGLSurface extends GLSurfaceView
{
    private native static void nativeTouch(int count_tch, int event_tch, int[] adr_x, int[] adr_y, int[] adr_id);
    private native static boolean nativePressBack();
    private native static void nativeDidBecomeActive();
    private native static void nativeWillResignActive();
	
    public static MoobRenderer mRenderer = null;
    static List<touch> touch_list;
    
    public static boolean bLoadRender = false;
    
    
    Context context;
   
    public MoobRenderer getRender()
    {
    	return mRenderer;
    }
    
    public MoobGLSurface(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        this.context = context;
         
        touch_list = new ArrayList<touch>();   	      
        
        mRenderer = new MoobRenderer(context);                
        setRenderer(mRenderer);
    }
   
    /**
     * Reused on every touch event; at most ten pointers fit, so an eleventh pointer index would
     * throw.
     */
    int x[] = new int[10];
    int y[] = new int[10];    
    int id[] = new int[10];
   
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {               
    	int count_touch = event.getPointerCount();      
        
        // Every current pointer is sent, not only the one whose state changed.
        for (int i = 0; i < count_touch; i++)
        {
        	x[i] = (int)event.getX(i);
	   		y[i] = (int)event.getY(i);
	   		id[i] = event.getPointerId(i);
        }  
        
        // Codes sent to native code: 1 down, 2 move, 3 up or cancel, and 0 for any other action.
        int event_touch = 0;
        
        int action = event.getActionMasked();
        
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
        	event_touch = 1;
        if(action == MotionEvent.ACTION_MOVE)
        	event_touch = 2;
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)
        	event_touch = 3;
                                       
        nativeTouch(count_touch, event_touch, x, y, id);        	        	
        
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
    
    public void pressBack()
    {
    	queueEvent(new Runnable()
        {
             public void run() 
             {            
            	  // finish is called only when native code reports that it did not handle back; it
            	  // runs on the GL thread.
            	  if(nativePressBack())
            		  ((Activity)context).finish();
             }
        });     
    }
    
    public void DidBecomeActive()
    {
    	queueEvent(new Runnable()
        {
             public void run() 
             {            
            	 nativeDidBecomeActive();
             }
        });     
    }
    
    public void WillResignActive()
    {
    	queueEvent(new Runnable()
        {
             public void run() 
             {            
            	 nativeWillResignActive();
             }
        });     
    }
}
