/*
 * Cordova plugin that routes the page's actions to a GL render view and its native engine. execute
 * handles init itself and refuses every other action until a view exists. Otherwise it queues the
 * native call onto the view's GL thread through queueNativeCall, which answers the page once the
 * call has run. screenshot instead sets a listener on the view's renderer and requests a frame.
 * Creating and removing the view run on the UI thread, and both go through the shared _glView
 * field, which destroy clears.
 */
package de.rennevio.cordova.plugin.RenderEngine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin that starts the GL render view and hands the page's calls to GLNativeRenderEngine on
 * the GL thread.
 */
public class RenderEngine extends CordovaPlugin {

    private static final String TAG = "RenderEngine";

    /**
     * Set by init's UI-thread task and cleared by removeView. execute can run before that task has
     * set it, and any such call gets the not-initialized error.
     */
    private GLView _glView;

    /**
     * Like Runnable, but allowed to throw any Throwable, so that a failing native call becomes an
     * error answer instead of escaping.
     */
    private interface NativeCall {
        void run() throws Throwable;
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Actions handled by the base class win. CordovaPlugin's own execute returns false for all
        // of them, so normally this falls through.
        boolean ret = super.execute(action, args, callbackContext);
        if (ret) {
            return true;
        }
        if (action.equals("init")) {
            // init is the one action allowed without a view. Its rect arrives in args[0] in css
            // pixels, and the answer is left to the view that init creates.
            init(rectFromJson(args.getJSONObject(0)), callbackContext);
            return true;
        }
        if (_glView == null) {
            callbackContext.error("the render view is not initialized");
            return true;
        }
        // Captured once, so the queued tasks and destroy's removal act on this view even if the
        // field changes later.
        final GLView glView = _glView;
        if (action.equals("destroy")) {
            // Tears down the native engine before the view goes. removeView posts the removal to
            // the UI thread, so the answer can arrive before the view is detached.
            queueNativeCall(() -> {
                GLNativeRenderEngine.destroy();
                removeView(glView);
            }, callbackContext);
        } else if (action.equals("resize")) {
            // Arguments are x, y, width, height in that order and are not scaled by density,
            // unlike init's rect. Example: [5, 6, 300, 200] gives Rect(5, 6, 305, 206).
            final int x = args.getInt(0), y = args.getInt(1), width = args.getInt(2), height = args.getInt(3);
            final Rect rect = new Rect(x, y, x + width, y + height);
            // Set on the calling thread right away. Only the engine's resize waits for the GL
            // thread.
            glView.setRect(rect);
            queueNativeCall(() -> GLNativeRenderEngine.resize(x, y, width, height), callbackContext);
        } else if (action.equals("pinch")) {
            final float scaleFactor = (float) args.getDouble(0);
            queueNativeCall(() -> GLNativeRenderEngine.pinch(scaleFactor), callbackContext);
        } else if (action.equals("moveXY")) {
            final int x = args.getInt(0), y = args.getInt(1);
            queueNativeCall(() -> GLNativeRenderEngine.moveXY(x, y), callbackContext);
        } else if (action.equals("doubleTap")) {
            final int x = args.getInt(0), y = args.getInt(1);
            queueNativeCall(() -> GLNativeRenderEngine.doubleTap(x, y), callbackContext);
        } else if (action.equals("rotateXY")) {
            final float x = (float) args.getDouble(0), y = (float) args.getDouble(1);
            queueNativeCall(() -> GLNativeRenderEngine.rotateXY(x, y), callbackContext);
        } else if (action.equals("rotateZ")) {
            final float angle = (float) args.getDouble(0);
            queueNativeCall(() -> GLNativeRenderEngine.rotateZ(angle), callbackContext);
        } else if (action.equals("loadPJV")) {
            final String absoluteFilePath = args.getString(0);
            queueNativeCall(() -> GLNativeRenderEngine.loadPJV(absoluteFilePath), callbackContext);
        } else if (action.equals("clearView")) {
            queueNativeCall(GLNativeRenderEngine::clearView, callbackContext);
        } else if (action.equals("toggleRedCyan")) {
            queueNativeCall(GLNativeRenderEngine::toggleRedCyan, callbackContext);
        } else if (action.equals("updateLiveCameraBackgroundYUV")) {
            final int width = args.getInt(0), height = args.getInt(1), pixelStride = args.getInt(2);
            final int col1 = args.getInt(3), col2 = args.getInt(4);
            queueNativeCall(() -> GLNativeRenderEngine.updateLiveCameraBackgroundYUV(width, height, pixelStride, col1, col2),
                    callbackContext);
        } else if (action.equals("toggleLiveCameraBackground")) {
            queueNativeCall(GLNativeRenderEngine::toggleLiveCameraBackground, callbackContext);
        } else if (action.equals("setAlpha")) {
            final float alpha = (float) args.getDouble(0);
            queueNativeCall(() -> GLNativeRenderEngine.setAlpha(alpha), callbackContext);
        } else if (action.equals("setBackgroundColors")) {
            final int r = args.getInt(0), g = args.getInt(1), b = args.getInt(2);
            queueNativeCall(() -> GLNativeRenderEngine.setBackgroundColors(r, g, b), callbackContext);
        } else if (action.equals("screenshot")) {
            // No queued native call here. The listener answers with the frame as PNG in unwrapped
            // Base64 once the renderer hands it a bitmap, and requestRender makes the next frame
            // produce that bitmap.
            glView._glRenderer.setScreenShotListener(bitmap -> {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                callbackContext.success(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                return true;
            });
            glView.requestRender();
        } else {
            // Returning false makes Cordova report the action as unknown.
            return false;
        }
        return true;
    }

    /**
     * Creates the render view in the web view's grandparent. GLRenderer draws into the rect of a
     * surface that fills it, so the view goes behind the web view, which is made transparent.
     * GLRenderer answers the call once the native engine has been initialized on the first
     * surface change.
     */
    private void init(final Rect rect, final CallbackContext callbackContext) {
        // Views are created and attached on the UI thread. callbackContext is handed to the view
        // and is not answered here.
        cordova.getActivity().runOnUiThread(() -> {
            _glView = new GLView(cordova.getActivity(), rect, callbackContext);
            // Transparent so that the view added at index 0, behind the web view, shows through
            // the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            ((ViewGroup) webView.getParent().getParent()).addView(_glView, 0,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        });
    }

    private void removeView(final GLView glView) {
        // The identity check keeps a view that a later init has already put in the field.
        cordova.getActivity().runOnUiThread(() -> {
            ((ViewGroup) glView.getParent()).removeView(glView);
            if (_glView == glView) {
                _glView = null;
            }
        });
    }

    /**
     * Runs the call on the GL thread, then requests a render and answers the page.
     */
    private void queueNativeCall(final NativeCall call, final CallbackContext callbackContext) {
        // Read on the calling thread. Every caller in execute runs after the null check, so glView
        // is non-null here.
        final GLView glView = _glView;
        glView.queueEvent(() -> {
            try {
                call.run();
                // Renders after the change so that it shows, and answers only after the call has
                // succeeded.
                glView.requestRender();
                callbackContext.success();
            } catch (Throwable e) {
                // Catching Throwable means errors from the native side also reach the page as an
                // error answer, carrying the message.
                Log.e(TAG, e.getMessage(), e);
                callbackContext.error(e.getMessage());
            }
        });
    }

    /**
     * Turns {x,y,w,h} in css pixels into a rect in device pixels.
     */
    private Rect rectFromJson(JSONObject jsonobj) throws JSONException {
        // Example: {x:10, y:20, w:100, h:50} at density 2 gives Rect(20, 40, 220, 140). Right and
        // bottom are rounded from (x + w) times density, not summed from two rounded parts.
        DisplayMetrics metrics = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Read as ints and held as floats, so that each product with density is rounded only once.
        float x = jsonobj.getInt("x"), y = jsonobj.getInt("y");
        return new Rect(Math.round(x * metrics.density), Math.round(y * metrics.density),
                Math.round((x + jsonobj.getInt("w")) * metrics.density), Math.round((y + jsonobj.getInt("h")) * metrics.density));
    }
}
