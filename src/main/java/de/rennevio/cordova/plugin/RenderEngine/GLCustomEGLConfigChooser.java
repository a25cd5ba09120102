/*
 * Picks the EGL config for the render surface with eglChooseConfig, from a fixed list of colour,
 * depth and ES 2 attributes. Each attempt adds at most one pair of anti-aliasing attributes to
 * that list. chooseConfig makes up to three attempts and keeps the first match, and firstConfig
 * builds the list for each attempt and asks for a single config. usesCoverageAA is the only state,
 * and it is written while the choice is made.
 */
package de.rennevio.cordova.plugin.RenderEngine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA 8888 config with a depth buffer for an OpenGL ES 2 context. A multisampled
 * config is preferred, then NVIDIA's coverage anti-aliasing, then a plain config.
 */
public class GLCustomEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Used as the value of EGL_RENDERABLE_TYPE, so that only configs able to back an ES 2 context
     * match.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Attribute keys for coverage anti-aliasing, given as name and value pairs in the same way as
     * the sample attributes in the first attempt.
     */
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    /**
     * True when the chosen config uses coverage anti-aliasing, whose buffer has to be cleared too.
     */
    public boolean usesCoverageAA = false;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = firstConfig(egl, display, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 2);
        if (config == null) {
            config = firstConfig(egl, display, EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 2);
            // Only this branch writes the flag. A multisampled match in the first attempt leaves
            // it false, and a failed coverage attempt sets it to false before the plain fallback.
            usesCoverageAA = config != null;
        }
        if (config == null) {
            config = firstConfig(egl, display);
        }
        if (config == null) {
            // Throwing here stops surface creation instead of handing a null config to EGL.
            throw new IllegalArgumentException("no RGBA 8888 config with depth for OpenGL ES 2");
        }
        return config;
    }

    private EGLConfig firstConfig(EGL10 egl, EGLDisplay display, int... antiAliasing) {
        int[] base = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT };
        // Example: base holds 12 ints, so two anti-aliasing pairs (4 ints) give a 17-int spec with
        // EGL_NONE at index 16, and no pairs give 13 ints.
        int[] spec = new int[base.length + antiAliasing.length + 1];
        System.arraycopy(base, 0, spec, 0, base.length);
        System.arraycopy(antiAliasing, 0, spec, base.length, antiAliasing.length);
        spec[spec.length - 1] = EGL10.EGL_NONE;

        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config. A successful call with count 0 still means that nothing
        // matched.
        if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }
}
