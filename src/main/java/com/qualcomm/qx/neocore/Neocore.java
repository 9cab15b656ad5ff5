/*
 * Runs a native OpenGL program from a splash screen: onCreate locks the current orientation,
 * unpacks a bundled asset zip when the installed package changed, and starts a background thread
 * that loads the native library, reads the EGL config and screen options from it, then returns to
 * the UI thread. The UI thread enables the Run button, or goes straight to launchNative when a
 * config.txt is found, swapping in the render surface. After launch, key events and lifecycle
 * pauses go to native methods. Shared flags tell the lifecycle and key callbacks whether the
 * library is loaded, the surface has started, or an exit was requested. Background music is
 * handled here through a small player table that the native side can drive through the sound
 * methods.
 */
package com.qualcomm.qx.neocore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;

public class Neocore extends Activity {
	private static final String LOG_TAG = "Neocore";

	/**
	 * Slot 0 is not a player of its own; it points at whichever of slots 1 or 2 is currently
	 * playing, or is null when nothing plays.
	 */
	private MediaPlayer[] mMusicPlayers;

	/**
	 * Starts opaque and is changed in loadNative from the EGL alpha and colour sizes; launchNative
	 * applies it to the surface holder, so it must be set before launch.
	 */
	private int mPixelFormat = PixelFormat.OPAQUE;

	private Thread mLoaderThread;

	/**
	 * Written by the loader thread and read on the UI thread in onPause and onResume, so native
	 * pause/resume are only called once the library has been loaded.
	 */
	private volatile boolean mNativeLoaded;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The receiver is registered before the API-level check, so the unregister in onDestroy is
		// matched whichever branch runs.
		Log.v(LOG_TAG, "onCreate SDK=" + Build.VERSION.SDK);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(exitNeocore);
		registerReceiver(intentReceiver, intentFilter);

		// On newer devices only an error dialog is shown, and its OK button finishes the activity;
		// nothing is unpacked or loaded.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // only allow to run if API level 15 or lower
			Log.e(
					LOG_TAG,
					"Neocore not supported on devices with API level higher than 15 (Jellybean or later)");
			(new AlertDialog.Builder(this)).setTitle("Error")
					.setMessage("Neocore not supported on devices with API level higher than 15 (Jellybean or later)")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Neocore.this.finish();
						}
					}).show();
		}
		else // run Neocore
		{

			mFinishRequested = false;

			// Requests whatever orientation the screen already has, so later device rotation does
			// not change it; for example landscape at ROTATION_270 becomes reverse landscape, and
			// portrait at ROTATION_180 becomes reverse portrait.
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// Before FROYO the rotation is not read, and only the plain landscape or portrait
				// orientation is requested.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else {
					int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
					if (currentOrientation == Surface.ROTATION_0
							|| currentOrientation == Surface.ROTATION_90)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else {

					int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
					if (currentOrientation == Surface.ROTATION_90
							|| currentOrientation == Surface.ROTATION_180)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			}

			setContentView(R.layout.splash);

			File odir = new File(getFilesDir(), File.separator);
			Log.v(LOG_TAG, "onCreate Files Directory:" + odir.getAbsolutePath());

			if (!odir.exists()) {
				Log.v(LOG_TAG, "onCreate Creating Files Directory:" + odir.getAbsolutePath());
				odir.mkdirs();
			}

			// Restricts the files directory to owner-only access through a shell command; waitFor
			// blocks until it exits, and a failure is only logged, so startup carries on.
			String command = "chmod 700 " + odir.getAbsolutePath();

			try {
				Runtime.getRuntime().exec(command).waitFor();
			}
			catch (InterruptedException e1) {
				Log.v(LOG_TAG, "onCreate InterruptedException catch");
				e1.printStackTrace();
			}
			catch (IOException e1) {
				Log.v(LOG_TAG, "onCreate IOException catch");
				e1.printStackTrace();
			}

			Intent intent = getIntent();

			File apk = new File(getApplicationInfo().sourceDir);
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

			// The stored value is the package file's modification time from the last successful
			// unpack, so a reinstall or update changes it and triggers a fresh unpack; -1 as the
			// default forces an unpack on first run.
			if (apk.lastModified() != pref.getLong("Install Time", -1)) {
				Log.v(LOG_TAG, "onCreate Install Time preference not set");
				// UNZIP START
				doUnzip();
			}
			else {
				Log.v(LOG_TAG, "onCreate Install Time preference was already set");
				String rootDir = pref.getString("RootDir", "");
				Log.v(LOG_TAG, "onCreate Install Time preference was already set..rootDir=" + rootDir);
				File rootFolder = new File(rootDir, File.separator);
				// Even when the install time matches, the assets are unpacked again if the
				// recorded root folder has gone, for example after external storage was wiped.
				if (!rootFolder.exists()) {
					Log.v(LOG_TAG, "onCreate Install Time preference was already set..rootDir="
							+ rootDir + " does not exist.");
					doUnzip();
				}
				else {
					Log.v(LOG_TAG, "onCreate Install Time preference was already set and rootDir="
							+ rootDir + " exists.");
				}
			}

			String start = intent.getStringExtra("START_NEOCORE");
			Log.v(LOG_TAG, "onCreate start=" + start);

			// Stays null when the intent carries no such extra, which makes initState search the
			// usual locations for config.txt.
			configFilePath = getIntent().getStringExtra("CONFIG_NEOCORE");
			Log.v(LOG_TAG, "onCreate..configFilePath=" + configFilePath);

			// Loading runs off the UI thread; loadNative posts every view change back through
			// runOnUiThread.
			mLoaderThread = new Thread() {
				public void run() {
					loadNative();
				}
			};
			mLoaderThread.start();

			Button btnAbout = (Button) findViewById(R.id.btnAbout);
			btnAbout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					NeocoreAboutDialog d = new NeocoreAboutDialog(Neocore.this);
					d.show();
				}
			});

			Button btnRun = (Button) findViewById(R.id.btnRun);
			btnRun.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchNative();
				}
			});
		}
	}

	/**
	 * The install time is recorded only when every entry was written, so a failed unpack is tried
	 * again on the next launch.
	 */
	protected void doUnzip() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		File apk = new File(getApplicationInfo().sourceDir);
		InputStream assetStr = getResources().openRawResource(R.raw.neocoreassets);
		ZipInputStream zip = new ZipInputStream(assetStr);
		if (unzipAssets(zip)) {
			pref.edit().putLong("Install Time", apk.lastModified()).commit();
		}
	}

	/**
	 * With true, an existing file is never rewritten by unzipAssets; a subclass returning false
	 * makes files whose modification time differs from the zip entry's time get rewritten.
	 */
	protected boolean allowLivePush() {
		return true;
	}

	/**
	 * Writes each entry under getRootDir()/data and returns false on the first IOException.
	 * RootDir is saved before extraction begins, so initState later looks for config.txt in that
	 * root and not in the data subfolder.
	 */
	protected boolean unzipAssets(ZipInputStream zip) {
		Log.v(LOG_TAG, "unzipAssets");
		File rootDir = new File(getRootDir(), "data");
		Log.v(LOG_TAG, "unzipAssets getRootDir()=" + getRootDir());
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		pref.edit().putString("RootDir", getRootDir()).commit();

		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Log.v(LOG_TAG, "unzipAssets entry=" + entry.getName());
				File out = new File(rootDir, entry.getName());
				if (entry.isDirectory()) {
					// A plain file that sits where a directory entry belongs is deleted first, so
					// that mkdirs can create the directory.
					if (out.exists() && !out.isDirectory()) {
						out.delete();
					}
					if (!out.exists()) {
						out.mkdirs();
					}
				}
				else {
					Log.v(LOG_TAG, "unzipAssets entry=" + entry.getName() + " not a directory");
					if (!out.exists() || (!allowLivePush() && out.lastModified() != entry.getTime())) {
						out.getParentFile().mkdirs();
						FileOutputStream fout = new FileOutputStream(out);
						try {
							// The whole entry is held in one buffer of its declared size, and the
							// read loop continues until every byte is filled, because a single
							// read may return fewer bytes.
							int size = (int) entry.getSize();
							byte[] buf = new byte[size];
							int amount = 0;
							while (amount < size) {
								amount += zip.read(buf, amount, size - amount);
							}
							fout.write(buf);
							fout.flush();
							fout.getFD().sync(); // fsync the written file
						}
						finally {
							fout.close();
						}

						// Stamping the entry's time makes the time check above match on later runs
						// when live push is turned off.
						out.setLastModified(entry.getTime());
					}
				}
				zip.closeEntry();
			}
			zip.close();
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "Error writing assets to disk; crash is likely", e);
			return false;
		}
		return true;
	}

	/**
	 * Prefers a neocore folder on mounted external storage, creating it if needed; if storage is
	 * not mounted or the folder cannot be made a directory, it returns the fixed internal files
	 * path.
	 */
	static String getRootDir() {
		// Return root path where asset and config files lives.
		Log.v(LOG_TAG, "getRootDir()");

		// if device has SD card, uses it
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File ext = new File(Environment.getExternalStorageDirectory(), "neocore");
			Log.v(LOG_TAG, "getRootDir() getExternalStorageDirectory()="
					+ Environment.getExternalStorageDirectory());
			Log.v(LOG_TAG, "getRootDir() getAbsolutePath=" + ext.getAbsolutePath());

			if (!ext.exists()) {
				Log.v(LOG_TAG, "mkdirs");
				ext.mkdirs();
			}

			if (ext.isDirectory()) {
				Log.v(LOG_TAG, "getRootDir() returning ext.getAbsolutePath="
						+ ext.getAbsolutePath());
				return ext.getAbsolutePath();
			}
		}

		// if device has no SD card or
        // failed to create root path, uses default local files path
        Log.v(LOG_TAG, "getRootDir() returning /data/data/com.qualcomm.qx.neocore/files");
        return "/data/data/com.qualcomm.qx.neocore/files";
    }

    @Override
    public void onDestroy() {

        Log.v(LOG_TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(intentReceiver);
        if (mMusicInitialized) {
            // Starts at 1 because slot 0 only aliases slot 1 or 2, and releasing it as well would
            // release the same player twice.
            for (int i = 1; i < mMusicPlayers.length; i++) {
                if (mMusicPlayers[i] != null) {
                    mMusicPlayers[i].release();
                }
            }
        }
        if (mFinishRequested) {
            finish();
        }
    }

    /**
     * Copies the raw resource into the files directory as lName plus ".so", for example
     * libneocore.so, loads it by absolute path, then deletes the copy once it is loaded. Returns
     * false, with nothing loaded, if reading or writing the copy throws IOException.
     */
    boolean loadLibraryFromRaw(String lName, int rId) {
        File tmpSo = null;
        byte[] buf;
        try {
            InputStream istrSo = getResources().openRawResource(rId);
            // The buffer size comes from available(), and one read fills it.
            int size = istrSo.available(); // Number of bytes
                                           // without blocking
            buf = new byte[size];
            istrSo.read(buf);
            istrSo.close();
            File odir = new File(getFilesDir(), File.separator);
            if (!odir.exists()) {
                odir.mkdirs();
            }
            tmpSo = new File(odir, lName + ".so");
            OutputStream ostrSo = new FileOutputStream(tmpSo);
            try {
                ostrSo.write(buf);
            }
            finally {
                ostrSo.close();
            }

        }
        catch (IOException e) {
            Log.e("neocore", "file reading exception!!!!!! " + e);
            return false;
        }

        System.load(tmpSo.getPath());

        // remove the temporary .so file
        tmpSo.delete();
        return true;
    }

    /**
     * The result is cached in currentConfigSpec after the first call, so nativeGetConfigSpec runs
     * at most once while the cache is set. The array given to native is the shared static default
     * itself, so any value native writes there is what both branches end up caching.
     */
    protected int[] getConfigSpec() {
        Log.d(LOG_TAG, "getConfigSpec");
        int[] pConfigSpec;
        if (currentConfigSpec != null) {
            pConfigSpec = currentConfigSpec;
        }
        else {
            pConfigSpec = defaultConfigSpec;
            if (nativeGetConfigSpec(pConfigSpec)) {
                currentConfigSpec = pConfigSpec;
            }
            else {
                pConfigSpec = defaultConfigSpec;
                currentConfigSpec = pConfigSpec;
            }
        }
        return pConfigSpec;
    }

    /**
     * Broadcast action that makes intentReceiver finish the activity.
     */
    static final String exitNeocore = "EXIT_NEOCORE";

    /**
     * EGL attribute list as key/value pairs ended by EGL_NONE: RGB 5/6/5, no alpha, 16-bit depth,
     * no stencil and no multisampling.
     */
    static final int[] defaultConfigSpec = {
        EGL10.EGL_RED_SIZE, 5,
        EGL10.EGL_GREEN_SIZE, 6,
        EGL10.EGL_BLUE_SIZE, 5,
        EGL10.EGL_ALPHA_SIZE, 0,
        EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_STENCIL_SIZE, 0,
        EGL10.EGL_SAMPLE_BUFFERS, 0,
        EGL10.EGL_SAMPLES, 0,
        EGL10.EGL_NONE
    };

    String configFilePath = "";

    int[] currentConfigSpec = null;

    /**
     * Replaces the splash layout with the render layout, hands the surface this activity and the
     * config path, and sets mStarted so key events from then on go to native code.
     */
    protected void launchNative() {
        Log.v(LOG_TAG, "launchNative");

        setContentView(R.layout.main);

        mSurface = (RenderSurface) findViewById(R.id.surf);
        mSurface.setParent(this);
        mSurface.setKeepScreenOn(true);
        mSurface.getHolder().setFormat(mPixelFormat);

        Log.v(LOG_TAG, "launchNative..configFilePath=" + configFilePath);

        if (configFilePath != null)
            mSurface.mConfigFilePath = configFilePath;

        mStarted = true;
    }

    /**
     * Called from the loader thread. When no path came in the intent, it looks for config.txt in
     * the saved root, then in external storage under neocore, then in the files directory. The
     * first directory that holds the file becomes configFilePath; if none does, it stays null.
     */
    boolean initState() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        String rootDir = pref.getString("RootDir", Neocore.getRootDir());
        if (configFilePath == null) {
            Log.v(LOG_TAG, "Java initState configFilePath=null");
            Log.v(LOG_TAG, "Java initState rootDir=" + rootDir);
            File cfg = new File(rootDir, "config.txt");

            boolean bFound = false;

            if (cfg.exists()) {
                Log.v(LOG_TAG, "Java initState configuration file exists in rootDir");
                bFound = true;
                configFilePath = rootDir;
            }

            if (!bFound) {
                Log.v(LOG_TAG, "Java initState configuration file does not exists in rootDir");

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    cfg = new File(Environment.getExternalStorageDirectory() + "/neocore",
                            "config.txt");

                    if (cfg.exists()) {
                        Log.v(LOG_TAG, "Java initState configuration file exists in SDCard");
                        bFound = true;
                        configFilePath = Environment.getExternalStorageDirectory() + File.separator
                                + "neocore";
                    }
                }
            }

            if (!bFound) {
                Log.v(LOG_TAG,
                        "Java initState configuration file does not exists in SDCard or rootDir");
                Log.v(LOG_TAG, "Java initState trying getFileDir()=" + getFilesDir());

                cfg = new File(getFilesDir(), "config.txt");

                if (cfg.exists()) {
                    Log.v(LOG_TAG, "Java initState configuration file exists in getFilesDir()");
                    configFilePath = getFilesDir().getAbsolutePath();
                }
            }
        }

        Log.d(LOG_TAG, "Java initState configFilePath=" + configFilePath + " rootDir=" + rootDir);
        // Hands the asset manager, the resolved config directory and the root directory to the
        // native side.
        return this.initState(getAssets(), configFilePath, rootDir);
    }

    protected void loadNative() {
        Log.v(LOG_TAG, "loadNative");
        runOnUiThread(new Runnable() {
            public void run() {
                ((Button) findViewById(R.id.btnRun)).setText(R.string.label_load);
            }
        });

        Log.v(LOG_TAG, "loadNative System.loadLibrary");

        // If the library cannot be copied, loading stops here, mNativeLoaded stays false, and the
        // Run button keeps its loading label.
        if (!loadLibraryFromRaw("libneocore", R.raw.libneocore)) {
            return;
        }
        mNativeLoaded = true;

        this.initState();

        int red = 0;
        int green = 0;
        int blue = 0;

        int[] configSpec = getConfigSpec();
        // Reads the spec as key/value pairs, with each matched key's value one slot later. The
        // default spec gives alpha 0, so the format stays opaque, and RGB 5/6/5. A spec with alpha
        // 8 and RGB 8/8/8 first picks TRANSLUCENT, then the later check replaces it with
        // RGBX_8888.
        for (int i = 0; i < configSpec.length; i++) {
            if (configSpec[i] == EGL10.EGL_ALPHA_SIZE) {
                int alphaSize = configSpec[i + 1];
                // An alpha size of 1 selects TRANSPARENT, any size above 1 selects TRANSLUCENT,
                // and 0 leaves the current format.
                if (alphaSize == 1) {
                    mPixelFormat = PixelFormat.TRANSPARENT;
                }
                else
                    if (alphaSize > 1) {
                        mPixelFormat = PixelFormat.TRANSLUCENT;
                    }
            }

            if (configSpec[i] == EGL10.EGL_RED_SIZE) {
                red = configSpec[i + 1];
            }

            if (configSpec[i] == EGL10.EGL_GREEN_SIZE) {
                green = configSpec[i + 1];
            }

            if (configSpec[i] == EGL10.EGL_BLUE_SIZE) {
                blue = configSpec[i + 1];
            }
        }

        if (red == 8 && green == 8 && blue == 8) {
            mPixelFormat = PixelFormat.RGBX_8888;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // Native fills five ints; slot 0 above zero means full screen, otherwise slots 3
                // and 4 are used as the window width and height. Slots 1 and 2 are not read here.
                int[] pScreenOptions = new int[5];

                Log.v(LOG_TAG, "runOnUiThread..run");

                nativeGetOptions(pScreenOptions);

                Log.v(LOG_TAG, "runOnUiThread..run");

                Log.v(LOG_TAG, "called nativeGetOptions pScreenOptions=" + pScreenOptions[0] + " "
                        + pScreenOptions[1] + " " + pScreenOptions[2] + " " + pScreenOptions[3]
                        + " " + pScreenOptions[4]);

                if (pScreenOptions[0] > 0) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                else {
                    getWindow().setLayout(pScreenOptions[3], pScreenOptions[4]);
                }

                Button btn = (Button) findViewById(R.id.btnRun);
                btn.setText(R.string.label_run);
                btn.setEnabled(true);

                Log.v(LOG_TAG, "runOnUiThread..configFilePath=" + configFilePath);
                Log.v(LOG_TAG, "runOnUiThread..getFilesDir()=" + getFilesDir());

                // Checks the same directory that initState settled on, or the files directory when
                // none was found; if config.txt is there, the program launches without waiting for
                // Run.
                File cfg = null;
                if (configFilePath == null) {
                    Log.v(LOG_TAG, "runOnUiThread..configFilePath=null");
                    cfg = new File(getFilesDir(), "config.txt");
                }
                else {
                    Log.v(LOG_TAG, "runOnUiThread..configFilePath=" + configFilePath);
                    cfg = new File(configFilePath, "config.txt");
                }

                if (cfg.exists()) {
                    Log.v(LOG_TAG, "runOnUiThread..cfg exists() calling launchNative");
                    launchNative();
                }
                else {
                    Log.v(LOG_TAG, "runOnUiThread..cfg does not exist");
                }
            }
        });
    }

    /**
     * The flag is set before finish so that onPause, onResume, onDestroy and the key callbacks all
     * see the exit request and stop forwarding work.
     */
    void requestEnd() {
        Log.v(LOG_TAG, "requestEnd");
        mFinishRequested = true;
        finish();
        Log.v(LOG_TAG, "requestEnd done");
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause() mMusicInit =" + mMusicInitialized + "  mFinishReq="
                + mFinishRequested);

        super.onPause();

        if (mMusicInitialized) {
            NCSoundMgr_Pause();
        }
        if (mNativeLoaded) {
            nativePause();
        }

        // Only when an exit was requested is the render surface paused here as well.
        if (mFinishRequested) {
            mSurface = (RenderSurface) findViewById(R.id.surf);

            if (mSurface != null) {
                mSurface.onPause();
            }
        }

        Log.v(LOG_TAG, " onPause done");
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume mFirstLaunch = " + mFirstLaunch + "  surface =" + mSurface);

        // After an exit request, a resume just finishes the activity again and does none of the
        // surface or native resume work.
        if (mFinishRequested) {
            Log.v(LOG_TAG, "onResume mFinishRequested");
            finish();
        }
        else {

            super.onResume();

            mSurface = (RenderSurface) findViewById(R.id.surf);

            Log.v(LOG_TAG, "onResume find new surface surface =" + mSurface);

            if (mSurface != null) {
                SurfaceHolder surfHolder = mSurface.getHolder();
                // The surface is only resumed once its holder has a valid Surface; otherwise this
                // is only logged.
                if (!surfHolder.getSurface().isValid()) {
                    Log.v(LOG_TAG, "onResume but surface is not valid");
                }
                else {
                    mSurface.onResume();
                }
            }
            else {
                Log.v(LOG_TAG, "onResume BUT surface is null");
            }

            // The first resume follows onCreate, so nativeResume is skipped then; after that it
            // pairs with the nativePause in onPause.
            if (!mFirstLaunch && mNativeLoaded) {
                nativeResume();
            }

            mFirstLaunch = false;

            if (mMusicInitialized) {
                NCSoundMgr_Resume();
            }
            Log.v(LOG_TAG, "onResume end");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* Callback to tell when key is up */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        Log.v(LOG_TAG, "onKeyUp");

        // Every key-up finishes the activity once an exit was requested; before launch, key-ups go
        // to the default handling.
        if (mFinishRequested) {
            Log.v(LOG_TAG, "onKeyDown mFinishRequested");
            finish();
            result = true;
        }
        else {
            Log.v(LOG_TAG, "onKeyUp 2");
            if (mStarted) {
                Log.v(LOG_TAG, "onKeyUp 3");
                setKeyUp(keyCode);
                result = true;
            }
            else {
                Log.v(LOG_TAG, "onKeyDown end");
                result = super.onKeyUp(keyCode, event);
            }
        }
        return result;
    }

    /**
     * Set only by requestEnd; onResume, onPause, onDestroy and both key callbacks check it.
     */
    private boolean mFinishRequested;

    /**
     * Set by launchNative; until then keys go to the default Activity handling and not to native
     * code.
     */
    private boolean mStarted;

    private RenderSurface mSurface;

    /**
     * Cleared at the end of the first normal onResume.
     */
    private boolean mFirstLaunch = true;

    /* Callback to tell when key is down */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        Log.v(LOG_TAG, "onKeyDown");

        if (mFinishRequested) {
            Log.v(LOG_TAG, "onKeyDown mFinishRequested");
            finish();
            result = true;
        }
        else {
            switch (keyCode) {
                // Volume and media play/pause keys always take the default handling, even after
                // launch, so the system still processes them.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    result = super.onKeyDown(keyCode, event);
                    break;
                default:
                    if (mStarted) {
                        Log.v(LOG_TAG, "onKeyDown onKeyDown 2");
                        setKeyDown(keyCode);
                        Log.v(LOG_TAG, "onKeyDown onKeyDown end");
                        result = true;
                    }
                    else {
                        result = super.onKeyDown(keyCode, event);
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * intentReceiver to listen for an Intent from Application to Finish
     */
    BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("Neocore:intentReceiver::onReceive-action:" + action);
            if (action.equals(exitNeocore)) {
                System.out.println("Shutting down Neocore application:");
                finish();
            }
        }
    };

    /**
     * Implemented in the library loaded by loadLibraryFromRaw; any call made before that load has
     * completed would find no implementation.
     */
    native void setSize(int width, int height);

    native void render(long msSinceLastFrame);

    native boolean setKeyDown(int keyCode);

    native boolean setKeyUp(int keyCode);

    native void freeState();

    native void nativePause();

    native void nativeResume();

    native boolean onClick(float x, float y);

    native boolean initAppData(int width, int height);

    protected native boolean nativeGetOptions(int[] pScreenOptions);

    native boolean nativeGetConfigSpec(int[] pConfigSpec);

    private native boolean initState(AssetManager assetMng, String configFilepath, String rootDir);

    /**
     * Set once InitializeMusic has built the player table; onPause, onResume and onDestroy check
     * it before touching any player.
     */
    private boolean mMusicInitialized = false;

    /**
     * Builds the table lazily and only once. Slot 1 loops one raw track and slot 2 loops the
     * other; a slot stays null if MediaPlayer.create returns null.
     */
    boolean InitializeMusic() {
        Log.d("NCSoundMgr", "InitializeMusic");

        if (!mMusicInitialized) {
            mMusicPlayers = new MediaPlayer[3];

            mMusicPlayers[0] = null;

            MediaPlayer player = MediaPlayer.create(this, R.raw.neocore2);
            if (player != null) {
                player.setLooping(true);
                mMusicPlayers[1] = player;
            }

            player = MediaPlayer.create(this, R.raw.slowmo);
            if (player != null) {
                player.setLooping(true);
                mMusicPlayers[2] = player;
            }

            mMusicInitialized = true;
        }

        return mMusicInitialized;
    }

    /**
     * nResourceID indexes the table, so 1 or 2 pick a track. Asking for the track that is already
     * current returns false and does not restart it. If the chosen slot is null, start throws, the
     * error is caught and logged, slot 0 is cleared, and false is returned.
     */
    boolean NCSoundMgr_Play(int nResourceID) {
        boolean bReturn = false;

        InitializeMusic();

        if (mMusicPlayers[0] == null || mMusicPlayers[0] != mMusicPlayers[nResourceID]) {
            if (mMusicPlayers[0] != null) {
                NCSoundMgr_Stop();
            }

            mMusicPlayers[0] = mMusicPlayers[nResourceID];
            try {
                mMusicPlayers[0].start();
                bReturn = true;
            }
            catch (Exception e) {
                Log.e("NCSoundMgr", "NCSoundMgr_Play error: " + e.getMessage(), e);
                mMusicPlayers[0] = null;
            }
        }

        return bReturn;
    }

    boolean NCSoundMgr_Stop() {
        boolean bReturn = false;

        InitializeMusic();

        if (mMusicPlayers[0] != null) {
            // prepareAsync after stop returns the player to a prepared state, so a later Play can
            // start it again.
            mMusicPlayers[0].stop();
            mMusicPlayers[0].prepareAsync();
            mMusicPlayers[0] = null;

            bReturn = true;
        }

        return bReturn;
    }

    boolean NCSoundMgr_Pause() {
        boolean bReturn = false;

        InitializeMusic();

        if (mMusicPlayers[0] != null) {
            mMusicPlayers[0].pause();
            bReturn = true;
        }

        return bReturn;
    }

    boolean NCSoundMgr_Resume() {
        boolean bReturn = false;

        InitializeMusic();

        if (mMusicPlayers[0] != null) {
            mMusicPlayers[0].start();
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Only logs the requested mode; it always returns false and changes nothing.
     */
    boolean NCSoundMgr_SetActiveMode(boolean bActive) {
        Log.d("NCSoundMgr", "SetActiveMode " + bActive);
        boolean bReturn = false;

        return bReturn;
    }

    /**
     * mSurface is set by launchNative or a resume, so this needs the render layout to be showing.
     */
    void swapBuffers() {
        mSurface.swapBuffers();
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from any thread; the dialog's OK
     * button also finishes the activity.
     */
    void showRendererError() {
        runOnUiThread(new Runnable() {
            public void run() {
                NeocoreRendererErrorDialog d = new NeocoreRendererErrorDialog(Neocore.this);
                d.show();
            }
        });
    }

    class NeocoreAboutDialog extends Dialog {

        public NeocoreAboutDialog(Context context) {
            super(context);

            setContentView(R.layout.about);
            setTitle(R.string.app_name);

            Button btnOk = (Button) findViewById(R.id.btnAboutOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * A Thread that simply calls launchNative() from its run method.
     */
    class launchNative extends Thread {
        public void run() {
            Log.v(LOG_TAG, "launchNative..run");
            launchNative();
        }
    }

    class NeocoreRendererErrorDialog extends Dialog {

        public NeocoreRendererErrorDialog(Context context) {

            super(context);

            setContentView(R.layout.renderererror);
            setTitle(R.string.title_renderer);
            Button btnOk = (Button) findViewById(R.id.btnRendererOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    Neocore.this.finish();
                }
            });
        }
    }

    static final String EXTRA_CHECK_ASSETS = "neocore.assetcheck";

}
