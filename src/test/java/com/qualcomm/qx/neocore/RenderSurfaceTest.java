/*
 * Checks how RenderSurface.chooseConfig ranks EGL configs, using a hand-written EGL10 that returns
 * a fixed list of configs. Config holds attributes as key/value pairs, and FakeEgl answers
 * eglChooseConfig with every config it was given, in order, and eglGetConfigAttrib by looking the
 * key up in those pairs. The test then asserts which instance chooseConfig returns for three pairs
 * of candidates.
 */
package com.qualcomm.qx.neocore;

import static org.junit.Assert.assertSame;

import android.content.Intent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderSurfaceTest {

    /** A config that a device offers: its attributes in key/value pairs, any other reads 0. */
    static class Config extends EGLConfig {
        /**
         * Even entries are EGL attribute keys and odd entries their values.
         */
        final int[] attribs;

        Config(boolean slow, int red, int green, int blue, int depth) {
            // A slow config carries the EGL_SLOW_CONFIG caveat, a fast one EGL_NONE.
            attribs = new int[] {EGL10.EGL_CONFIG_CAVEAT, slow ? EGL10.EGL_SLOW_CONFIG : EGL10.EGL_NONE,
                    EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                    EGL10.EGL_DEPTH_SIZE, depth};
        }
    }

    /** Answers the two calls that chooseConfig makes; a Proxy or mock of EGL10 fails under Robolectric. */
    static class FakeEgl implements EGL10 {
        final Config[] configs;

        FakeEgl(Config... configs) { this.configs = configs; }

        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] num) {
            // Ignores the spec and size and returns all configs, so out must have room for
            // configs.length entries.
            System.arraycopy(configs, 0, out, 0, configs.length);
            num[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            // Attributes that are not listed, such as alpha or stencil sizes, read as 0.
            value[0] = 0;
            int[] attribs = ((Config) config).attribs;
            // Steps by 2 across the key/value pairs; if a key appears twice, the last value wins.
            for (int i = 0; i < attribs.length; i += 2) {
                if (attribs[i] == attribute) value[0] = attribs[i + 1];
            }
            return true;
        }

        /**
         * The remaining methods are not used by chooseConfig and only fill out the EGL10 interface
         * with null or false results.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
    }

    @Test
    public void chooseConfigPicksTheConfigClosestToTheDefaultSpec() throws Exception {
        RenderSurface surface = NeocoreTest.run(NeocoreTest.launch(new Intent()).get());

        Config slowExact = new Config(true, 5, 6, 5, 16);
        Config slowShortOfRed = new Config(true, 4, 6, 5, 16);
        // The exact slow config is listed second, so a win shows it is ranked above the slow one
        // short of red, not merely found first; the display passed in is null because FakeEgl
        // ignores it.
        assertSame(slowExact, surface.chooseConfig(new FakeEgl(slowShortOfRed, slowExact), null));

        Config fastShortOfRed = new Config(false, 4, 6, 5, 16);
        // A fast config short by one bit of red beats the exact slow one, so the slow caveat
        // outweighs a small colour difference.
        assertSame(fastShortOfRed, surface.chooseConfig(new FakeEgl(slowExact, fastShortOfRed), null));

        Config fastNear = new Config(false, 5, 6, 5, 24);
        Config fastFar = new Config(false, 8, 8, 8, 24);
        // Both are fast and have 24-bit depth, but fastNear is off from 5/6/5 only in depth while
        // fastFar is also off in every colour (8/8/8), so fastNear wins although it is listed
        // second.
        assertSame(fastNear, surface.chooseConfig(new FakeEgl(fastFar, fastNear), null));
    }
}
