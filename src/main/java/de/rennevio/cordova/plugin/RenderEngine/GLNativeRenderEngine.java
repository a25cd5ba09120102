package de.rennevio.cordova.plugin.RenderEngine;

import android.content.res.AssetManager;

/**
 * Static entry points into the native renderer. The class initializer loads the native library, so
 * the first use of this class fails if that library cannot be loaded. GLRenderer calls init,
 * setClearMask and paintGL from its GLSurfaceView callbacks, which run on the GL thread.
 */
public class GLNativeRenderEngine {
    private static final String LOG_TAG = "GLNativeRenderEngine";

    static {
        /* load library */
        System.loadLibrary("GLNativeRenderEngine");
    }

    /**
     * Initialize the renderer
     */
    public static native void init(int x, int y, int width, int height, AssetManager assetManager) throws Throwable;

    /**
     * Destruct the renderer and the corresponding renderlistener
     */
    public static native void destroy();

    /**
     * Set the ClearMask clearBufferBit
     */
    public static native void setClearMask(int clearMask);

    /**
     * Notify the underlying RenderEngine about the size change. The viewport defined by (x,y,width,height) will be
     * layouted to the OpenGL.
     * x,y,width,height are measured in screen coordinates.
     */
    public static native void resize(int x, int y, int width, int height) throws Throwable;

    /**
     * Paints the model onto the screen
     */
    public static native void paintGL() throws Throwable;

    /**
     * Indicates a two finger pinch, that zooms in or zooms out
     */
    public static native void pinch(float scaleFactor);

    // single touch moves the model on the x,y plane.
    public static native void moveXY(int x, int y);

    /**
     * Indicates a double tap that lets the model jump out
     */
    public static native void doubleTap(int x, int y);

    /**
     * rotate the model in x- and y-axis
     */
    public static native void rotateXY(float x, float y);

    /**
     * rotate the model in z-axis
     */
    public static native void rotateZ(float angle);

    /**
     * Loads a PJCView directly onto the screen
     */
    public static native void loadPJV(String absoluteFilePath) throws Throwable;

    /**
     * Erase actual loaded view
     */
    public static native void clearView();

    /**
     * Toggle red/cyan rendering
     */
    public static native void toggleRedCyan();

    /**
     * Update the live camera background with a YUV frame
     */
    public static native void updateLiveCameraBackgroundYUV(int width, int height, int pixelStride, int col1, int col2);

    /**
     * Toggle live camera background
     */
    public static native void toggleLiveCameraBackground();

    /**
     * Set the overall opacity of the 3d model scene
     */
    public static native void setAlpha(float alpha);

    /**
     * Set a background color
     */
    public static native void setBackgroundColors(int r, int g, int b) throws Throwable;
}
