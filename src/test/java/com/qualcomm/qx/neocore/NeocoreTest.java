package com.qualcomm.qx.neocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NeocoreTest {

    /** Launches on a stood-in API 15 device with its SD card mounted, once the engine has loaded. */
    static ActivityController<Neocore> launch(Intent intent) throws InterruptedException {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Neocore> controller = Robolectric.buildActivity(Neocore.class, intent).setup();
        ((Thread) ReflectionHelpers.getField(controller.get(), "mLoaderThread")).join();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static RenderSurface run(Neocore app) {
        app.findViewById(R.id.btnRun).performClick();
        return (RenderSurface) app.findViewById(R.id.surf);
    }

    @Test
    public void launchLoadsTheEngineAndRunShowsTheRenderSurface() throws Exception {
        Neocore app = launch(new Intent()).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        Button btnRun = (Button) app.findViewById(R.id.btnRun);
        assertEquals("Run", btnRun.getText().toString());
        assertTrue(btnRun.isEnabled());

        RenderSurface surface = run(app);
        assertTrue(surface.isShown());
        assertEquals(app, surface.mParent);
    }

    @Test
    public void aboveApi15TheRefusalClosesCleanly() {
        ActivityController<Neocore> controller = Robolectric.buildActivity(Neocore.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        assertTrue(controller.get().isFinishing());
    }
}
