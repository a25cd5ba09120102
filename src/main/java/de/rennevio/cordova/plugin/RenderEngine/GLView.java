/*
 * Sets up a GLSurfaceView for an OpenGL ES 2.0 context that draws through GLRenderer. The config
 * chooser is shared with the renderer, which checks it for coverage AA. Rect access goes through
 * the renderer.
 */
package de.rennevio.cordova.plugin.RenderEngine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import org.apache.cordova.CallbackContext;

public class GLView extends GLSurfaceView {
    private static final String TAG = "GLView";

    protected GLRenderer _glRenderer = null;

    public GLView(Context context, Rect rect, CallbackContext callbackContext) {
        super(context);
        setupGL(rect, callbackContext);
    }

    public void setRect(Rect rect) {
        if (_glRenderer != null) {
            _glRenderer.setRect(rect);
        }
    }

    public Rect getRect() {
        // Returns an empty Rect before setup has created the renderer.
        return _glRenderer != null ? _glRenderer.getRect() : new Rect();
    }

    protected void setupGL(Rect rect, CallbackContext callbackContext) {
        // GLSurfaceView accepts the context version and the config chooser only before
        // setRenderer, so these calls come first.
        setEGLContextClientVersion(2); // Pick an OpenGL ES 2.0 context.
        GLCustomEGLConfigChooser configChooser = new GLCustomEGLConfigChooser();
        setEGLConfigChooser(configChooser);

        _glRenderer = new GLRenderer(rect, callbackContext, configChooser);

        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(_glRenderer);
        // Must follow setRenderer; frames are then drawn only on a render request or a surface
        // change.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

}
