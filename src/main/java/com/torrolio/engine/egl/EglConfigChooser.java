/*
 * Asks EGL for one config with 8 bits per colour channel, 8 stencil bits and ES 2 rendering, and
 * returns the first match. When the call fails or nothing matches, it throws
 * IllegalArgumentException, so surface setup stops instead of going on without a stencil buffer.
 */
package com.torrolio.engine.egl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA8888 OpenGL ES 2 config with an 8-bit stencil buffer, which the stenciled stroke
 * meshes draw with.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * The EGL renderable-type bit for OpenGL ES 2; EGL10 declares no constant for it.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // With room for one entry, eglChooseConfig fills at most configs[0], and count[0] holds
        // how many it returned.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("no ES2 config with a stencil buffer");
        }
        return configs[0];
    }
}
