/*
 * Drives the Neocore activity under Robolectric and checks its visible behaviour: launching,
 * unpacking assets, starting the engine, dialogs, input, music and shutdown. Most tests go through
 * launch, which pins the platform level, mounts storage, waits for the loader thread and drains
 * the main looper, so each test sees the activity only after loading has finished. run then
 * presses the Run button and returns the render surface that later steps talk to. Private fields
 * such as mLoaderThread, mMusicPlayers and mInitialized are read by reflection, so renaming them
 * breaks these tests.
 */
package com.qualcomm.qx.neocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NeocoreTest {

    /** Launches on a stood-in API 15 device with its SD card mounted, once the engine has loaded. */
    static ActivityController<Neocore> launch(Intent intent) throws InterruptedException {
        // Pins SDK_INT to 15, because at a higher level the activity shows a refusal dialog
        // instead of loading (see aboveApi15TheRefusalClosesCleanly).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Neocore> controller = Robolectric.buildActivity(Neocore.class, intent).setup();
        ((Thread) ReflectionHelpers.getField(controller.get(), "mLoaderThread")).join();
        // Runs any work left queued on the main looper, such as work handed over by the loader, so
        // the UI is in its final state when launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Presses Run and returns the view with id surf, cast to RenderSurface, for tests that call
     * into the engine directly.
     */
    static RenderSurface run(Neocore app) {
        app.findViewById(R.id.btnRun).performClick();
        return (RenderSurface) app.findViewById(R.id.surf);
    }

    @Test
    public void launchLoadsTheEngineAndRunShowsTheRenderSurface() throws Exception {
        Neocore app = launch(new Intent()).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        // The app's private files directory must not be writable by other users.
        assertFalse(Files.getPosixFilePermissions(app.getFilesDir().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        Button btnRun = (Button) app.findViewById(R.id.btnRun);
        assertEquals("Run", btnRun.getText().toString());
        assertTrue(btnRun.isEnabled());

        RenderSurface surface = run(app);
        assertTrue(surface.isShown());
        assertEquals(app, surface.mParent);
    }

    @Test
    public void aboveApi15TheRefusalClosesCleanly() {
        // Unlike launch, this leaves SDK_INT at the runner's level, so the latest alert dialog is
        // the refusal; pressing its positive button and then running pause, stop and destroy must
        // leave the activity finishing without throwing.
        ActivityController<Neocore> controller = Robolectric.buildActivity(Neocore.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        assertTrue(controller.get().isFinishing());
    }

    /**
     * Creates the directory and an empty config.txt inside it; the file's presence alone is enough
     * to make the activity start the engine by itself.
     */
    static File withConfig(File dir) throws Exception {
        dir.mkdirs();
        new FileWriter(new File(dir, "config.txt")).close();
        return dir;
    }

    /**
     * Index 1 holds the player for track 1 (neocore2) and index 2 the player for track 2 (slowmo),
     * as musicLoopsOneTrackAtATime shows.
     */
    static MediaPlayer[] musicPlayers(Neocore app) {
        return ReflectionHelpers.getField(app, "mMusicPlayers");
    }

    /**
     * Makes a fresh player for the raw resource only to read its DataSource, which is the expected
     * value when checking what the activity's players were built from.
     */
    static DataSource source(Context context, int rawId) {
        return shadowOf(MediaPlayer.create(context, rawId)).getDataSource();
    }

    @Test
    public void firstRunUnpacksTheAssetsUntilTheRootFolderIsGone() throws Exception {
        Neocore app = launch(new Intent()).get();
        // The first launch unpacks placeholder.txt under the root and stores the root path in the
        // activity's private preferences under RootDir; a later launch does not restore a single
        // deleted file and only unpacks again once the whole root is gone.
        File root = new File(Neocore.getRootDir());
        File placeholder = new File(root, "data/assets/placeholder.txt");
        assertTrue(placeholder.isFile());
        assertEquals(root.getPath(), app.getPreferences(Context.MODE_PRIVATE).getString("RootDir", null));

        placeholder.delete();
        launch(new Intent());
        assertFalse(placeholder.exists());

        // Walks in reverse order so that children are deleted before their directories, since
        // File.delete fails on a directory that is not empty.
        Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        launch(new Intent());
        assertTrue(placeholder.isFile());
    }

    @Test
    public void aFoundConfigFileLaunchesTheEngineByItself() throws Exception {
        // Mounts storage before getRootDir is read, because launch only mounts it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = withConfig(new File(Neocore.getRootDir()));
        // With config.txt in the root, launch alone brings up the surface, without Run being
        // pressed, and hands it the root path.
        assertEquals(root.getPath(), ((RenderSurface) launch(new Intent()).get().findViewById(R.id.surf)).mConfigFilePath);

        File other = withConfig(new File(root, "other"));
        // The CONFIG_NEOCORE extra points the engine at another directory holding its own
        // config.txt.
        Neocore app = launch(new Intent().putExtra("CONFIG_NEOCORE", other.getPath())).get();
        assertEquals(other.getPath(), ((RenderSurface) app.findViewById(R.id.surf)).mConfigFilePath);
    }

    @Test
    public void aboutShowsTheAppNameUntilOk() throws Exception {
        Neocore app = launch(new Intent()).get();
        app.findViewById(R.id.btnAbout).performClick();

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle());
        about.findViewById(R.id.btnAboutOk).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void theFirstFrameInitializesTheEngineAndLaterSizesReachIt() throws Exception {
        RenderSurface surface = run(launch(new Intent()).get());

        // A null GL10 is passed in; the first frame after a size change sets mInitialized, and a
        // second size change after that must go through without throwing.
        surface.onSurfaceChanged(null, 480, 320);
        surface.onDrawFrame(null);
        assertTrue((Boolean) ReflectionHelpers.getField(surface, "mInitialized"));
        surface.onSurfaceChanged(null, 320, 480);
        surface.onDrawFrame(null);
    }

    @Test
    public void keysAndTouchesGoToTheEngineOnceRunning() throws Exception {
        Neocore app = launch(new Intent()).get();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // Before Run there is no engine, so the key is not consumed.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up));

        RenderSurface surface = run(app);
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up));
        assertTrue(app.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, up));
        // Volume keys are not consumed, so they fall through to the system.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A touch down is consumed, while a move returns false.
        assertTrue(surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        assertFalse(surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0)));
    }

    @Test
    public void musicLoopsOneTrackAtATime() throws Exception {
        // Gives every media source a 1000 ms duration with no preparation delay, so the shadow
        // players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Neocore app = launch(new Intent()).get();

        assertTrue(app.NCSoundMgr_Play(1));
        MediaPlayer neocore2 = musicPlayers(app)[1];
        MediaPlayer slowmo = musicPlayers(app)[2];
        assertEquals(source(app, R.raw.neocore2), shadowOf(neocore2).getDataSource());
        assertEquals(source(app, R.raw.slowmo), shadowOf(slowmo).getDataSource());
        assertTrue(neocore2.isPlaying());
        assertTrue(neocore2.isLooping());

        // Starting track 2 stops track 1, so only one track plays at a time.
        assertTrue(app.NCSoundMgr_Play(2));
        assertFalse(neocore2.isPlaying());
        assertTrue(slowmo.isPlaying());

        app.NCSoundMgr_Pause();
        assertFalse(slowmo.isPlaying());
        app.NCSoundMgr_Resume();
        assertTrue(slowmo.isPlaying());

        // After Stop there is nothing left to resume, so Resume returns false.
        assertTrue(app.NCSoundMgr_Stop());
        assertFalse(slowmo.isPlaying());
        assertFalse(app.NCSoundMgr_Resume());
    }

    @Test
    public void aRendererErrorClosesTheAppOnOk() throws Exception {
        Neocore app = launch(new Intent()).get();
        app.showRendererError();

        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_renderer), shadowOf(error).getTitle());
        error.findViewById(R.id.btnRendererOk).performClick();
        assertFalse(error.isShowing());
        assertTrue(app.isFinishing());
    }

    @Test
    public void anExitBroadcastOrRequestEndFinishesTheApp() throws Exception {
        Neocore app = launch(new Intent()).get();
        // The NEOCORE_FINISHED action is expected as the first broadcast the activity sends.
        run(app).broacastFinishedIntent();
        assertEquals("NEOCORE_FINISHED", shadowOf(app).getBroadcastIntents().get(0).getAction());

        app.sendBroadcast(new Intent("EXIT_NEOCORE"));
        // The receiver for EXIT_NEOCORE only runs once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());

        // A fresh activity is used because the first one is already finishing.
        Neocore other = launch(new Intent()).get();
        other.requestEnd();
        assertTrue(other.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTheMusic() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<Neocore> controller = launch(new Intent());
        controller.get().NCSoundMgr_Play(1);
        MediaPlayer music = musicPlayers(controller.get())[1];

        // Pausing the activity stops the playing track and resuming starts it again.
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());
    }
}
