/*
 * Hosts the native render engine inside a GLSurfaceView and captures frames on request. The GL
 * thread calls onSurfaceChanged first, which records the surface height and initialises the engine
 * once with the view rect. Each onDrawFrame then paints through the engine and, if a screenshot
 * listener is set, reads the drawn rect back into a Bitmap. The rect uses a top-left origin, while
 * GL uses a bottom-left one, so both init and the pixel read flip y against the stored surface
 * height. The listener field is guarded by this object's lock, because it is set from other
 * threads.
 */
package de.rennevio.cordova.plugin.RenderEngine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import de.rennevio.cnsappkit.CNSAPPKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.cordova.CallbackContext;

public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Receives each captured frame; returning true removes the listener, while returning false
     * keeps it so that the next drawn frame is captured as well.
     */
    public static interface OnScreenShotListener {
        public boolean onScreenShot(Bitmap bitmap);
    }

    private static final String TAG = "GLRenderer";
    /**
     * Coverage-sample bit, ORed into the clear mask only when the config chooser picked a
     * coverage-AA config.
     */
    private final int GL_COVERAGE_BUFFER_BIT_NV = 0x8000;

    protected CallbackContext _callbackContext = null;
    protected Rect _rect;
    /**
     * Last surface height from onSurfaceChanged; getBitmap uses it to turn the rect's bottom edge
     * into a GL row.
     */
    private int _surfaceHeight = 0;
    private int _clearMask = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
    /**
     * Set only after init and the success callback both finish, so a failed init is tried again on
     * the next surface change.
     */
    boolean _isInit = false;
    private OnScreenShotListener _screenshotListener = null;
    private GLCustomEGLConfigChooser _configChooser = null;

    public GLRenderer(Rect rect, CallbackContext callbackContext, GLCustomEGLConfigChooser configChooser) {
        _callbackContext = callbackContext;
        _rect = rect;
        _configChooser = configChooser;
    }

    /**
     * The engine gets the rect only at its first init, so a new rect here is read by later
     * screenshots through getBitmap.
     */
    public void setRect(Rect rect) {
        this._rect = rect;
    }

    public void setScreenShotListener(OnScreenShotListener listener) {
        synchronized (this) {
            _screenshotListener = listener;
        }
    }

    public Rect getRect() {
        return _rect;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        _surfaceHeight = height;
        try {
            // Example: surface height 1000 and rect top 100, bottom 400 give GL y = 1000 - 400 =
            // 600 and height 300.
            if (!_isInit) {
                GLNativeRenderEngine.init(
                        _rect.left,
                        height - _rect.bottom,
                        _rect.width(),
                        _rect.height(),
                        CNSAPPKit.getAppContext().getAssets()
                );
                _callbackContext.success();
                _isInit = true;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            // Any Throwable from init ends up here, and the error is passed to the caller's
            // callback, not thrown on the GL thread.
            _callbackContext.error(e.getMessage());
        }
        if (_configChooser.usesCoverageAA) {
            // Set up an OpenGL state that will work correctly with coverage AA
            // in the framebuffer.
            GLNativeRenderEngine.setClearMask(_clearMask | GL_COVERAGE_BUFFER_BIT_NV);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLNativeRenderEngine.paintGL();
            GLES20.glFlush();

            // The capture comes after paintGL and glFlush, so it reads the frame just drawn. The
            // lock keeps a listener that is set meanwhile from being cleared with this one.
            synchronized (this) {
                if (_screenshotListener != null) {
                    if (_screenshotListener.onScreenShot(getBitmap(true))) {
                        // The lock is reentrant, so this nested synchronized call does not block
                        // the GL thread.
                        setScreenShotListener(null);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Bitmap getBitmap(boolean flip) {
        int width = _rect.width();
        int height = _rect.height();

        // Four bytes per RGBA pixel, so a 100x50 rect needs 20000 bytes. Pixels are read from the
        // rect, its y flipped as for init.
        ByteBuffer bb = ByteBuffer.allocateDirect(width * height * 4);
        bb.order(ByteOrder.nativeOrder());

        GLES20.glReadPixels(_rect.left, _surfaceHeight - _rect.bottom, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);

        // Assumes the rect lies inside the surface and has a positive size; createBitmap rejects a
        // zero width or height.
        Bitmap rval = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        rval.copyPixelsFromBuffer(bb);

        if (flip) {
            Matrix mat = new Matrix();
            // glReadPixels delivers rows bottom-up, so flip vertically
            mat.preScale(1, -1);

            // The filter flag only matters for scaling; a pure -1 y scale keeps the size
            // unchanged.
            rval = Bitmap.createBitmap(rval, 0, 0, rval.getWidth(), rval.getHeight(), mat, true);
        }

        return rval;
    }
}
