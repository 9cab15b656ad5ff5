/*
 * A GLSurfaceView that acts as its own renderer and EGL config chooser, passing config, sizing,
 * drawing, touch and finish work to a Neocore parent. setParent must run before the GL thread
 * calls chooseConfig, because the config spec comes from the parent. chooseConfig keeps the EGL
 * object, and onSurfaceCreated stores the current display and surface, so swapBuffers can present
 * frames. The first onDrawFrame initializes app data with the last size from onSurfaceChanged;
 * later size changes go to setSize.
 */
package com.qualcomm.qx.neocore;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class RenderSurface extends GLSurfaceView implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser {

	/**
	 * Set once by the first onDrawFrame; until then size changes are only recorded, not sent to
	 * the parent.
	 */
	private boolean mInitialized = false;
	private int  mWidth;
	private int  mHeight;
	
	Neocore mParent;
	String mConfigFilePath  = null;
	
	private EGL10 mEgl;
	private EGLDisplay mDisplay;
	private EGLSurface mSurface;

	
	public RenderSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		register();
	}
	
	public RenderSurface(Context context) {
		super(context);
		register();
	}
	
	// Picks the config closest to the requested spec; slow configs and missing bits are penalized
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    	
    	// Kept for onSurfaceCreated and swapBuffers, which both rely on chooseConfig having run
    	// first.
    	mEgl = egl;
        
		int[] num_config = new int[1];		
		
		// At most 16 matching configs are scored; with none, null is returned.
		EGLConfig cfg[] = new EGLConfig[16];
		int spec[] = mParent.getConfigSpec();
		
		egl.eglChooseConfig(display, spec, cfg, 16, num_config);
		
		EGLConfig bestConfig     = null;
    	// Lowest score wins, and on ties the earlier config is kept.
    	int       bestConfigDiff = 99999;
    	
    	int attrib[] = new int[1];
    	
    	for (int i=0; i<num_config[0]; i++) {
    		
    		EGLConfig config = cfg[i];
    		int configDiff = 0;
    		
    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_CAVEAT, attrib);
    		if(attrib[0] == EGL10.EGL_SLOW_CONFIG) configDiff = 9999;

            // The spec is read as attribute/value pairs ending at EGL_NONE.
            for(int j = 0; spec[j] != EGL10.EGL_NONE; j+=2){

            	egl.eglGetConfigAttrib(display, config, spec[j], attrib);
            	int diff = attrib[0] - spec[j+1]; 
                
            	// A shortfall costs 999 and an excess costs only its size, e.g. asking 16 depth
            	// bits: 24 adds 8, 0 adds 999.
            	if(diff < 0) configDiff += 999;
            	else configDiff += diff;
            }

            if(configDiff < bestConfigDiff) {
            
            	bestConfigDiff = configDiff;
            	bestConfig = config;
            }
    	}
    	
    	return bestConfig;	
	}
	
	private void register(){
		 
		 this.setEGLConfigChooser(this);
		 this.setRenderer(this);
	}
	
	public boolean onTouchEvent(final MotionEvent event) {
		// Only presses are forwarded; other actions report unhandled.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			return mParent.onClick(event.getX(), event.getY());
		}
		return false;
	}
	
	void setParent(Neocore p){
		mParent = p;
	}

	void swapBuffers(){
		mEgl.eglSwapBuffers(this.mDisplay, this.mSurface);
	}

	void broacastFinishedIntent(){
		System.out.println("broacastFinishedIntent(): NEOCORE_FINISHED");
		Intent i = new Intent(neoCoreFinished);
		mParent.sendBroadcast(i);
	}
	
    public void onDrawFrame(GL10 gl) {
    	
    	// Init waits for the first frame so the size from onSurfaceChanged is known.
    	if (!mInitialized) {
    		mParent.initAppData(mWidth, mHeight);
    		mInitialized = true;
    	}
    	
    	mParent.render(0L);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    		
    	Log.v("Neocore", "onSurfaceChanged() width ="+width+" height="+height+" mInit="+mInitialized);
    	 
    	mWidth = width;
    	mHeight =  height; 
    	
    	if (mInitialized) {
    		mParent.setSize(width,  height);
    	}
    
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    	mDisplay = mEgl.eglGetCurrentDisplay();
        mSurface = mEgl.eglGetCurrentSurface (EGL10.EGL_READ);
   
        Log.v("Neocore", "onSurfaceCreated() surface ="+mSurface);
    }

    static final String neoCoreFinished = "NEOCORE_FINISHED";    
}
