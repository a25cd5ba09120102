/*
 * Robolectric tests of the GetCameraStream plugin's page actions against a shadow camera. They
 * cover the support flags, opening and placing the preview, resizing and the preview size chosen
 * by quality, focus on tap, flash, frame delivery to receivers, and the debug frame dump. setUp
 * starts the app, looks up the plugin and the web view's grandparent where the preview is added,
 * and registers one camera whose features are all on. Tests call actions through exec and read the
 * plugin's private camera and preview fields by reflection.
 */
package de.rennevio.cordova.plugin.GetCameraStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.rennevio.cnsappkit.App;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The device (density 2, a back camera with flash and autofocus) is the host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class GetCameraStreamTest {
    /**
     * One JSON object inside an array, with its rect in css pixels. Tests derive variants by text
     * replacement, so the replaced substrings must stay exactly as written.
     */
    private static final String SETTINGS = "[{autofocus:true, quality:'high', pixelFormat:'yuv420', behindWebView:true,"
            + " displayStream:true, x:10, y:20, w:100, h:50}]";

    private App app;
    private GetCameraStream stream;
    private ViewGroup grandparent;

    @Before
    public void setUp() {
        app = new App(null);
        stream = (GetCameraStream) app.webView.pluginManager.getPlugin("GetCameraStream");
        grandparent = (ViewGroup) app.webView.getParent().getParent();
        // hasFeatures switches flash together with the camera. The tests that need other features
        // call it again before the action.
        hasFeatures(true, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // initCameraStream reports this value back through getCameraOrientation, and it turns tap
        // coordinates in the focus test.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private void hasFeatures(boolean camera, boolean autofocus) {
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        shadowOf(app.activity.getPackageManager()).setSystemFeature("android.hardware.camera.flash", camera);
        shadowOf(app.activity.getPackageManager()).setSystemFeature("android.hardware.camera.autofocus", autofocus);
    }

    private App.Reply exec(String action, String args) throws Exception {
        return app.exec("GetCameraStream", action, args);
    }

    /**
     * Reads the live field on each call, so it returns null once stopCapturingStream has released
     * the camera.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(stream, "_camera");
    }

    private CameraPreview preview() {
        return ReflectionHelpers.getField(stream, "_cameraPreview");
    }

    @Test
    public void checkCameraSupportsAnswersTheFourFlags() throws Exception {
        JSONObject flags = exec("checkCameraSupports", "[]").json(0);
        assertEquals("{\"cameraExists\":true,\"flashModePossible\":true,\"focusSupport\":true,\"tapFocusSupport\":true}",
                flags.toString());
        hasFeatures(false, false);
        assertFalse(exec("checkCameraSupports", "[]").json(0).getBoolean("cameraExists"));
    }

    @Test
    public void initCameraStreamPutsThePreviewBehindTheWebViewAtTheRect() throws Exception {
        App.Reply reply = exec("initCameraStream", SETTINGS);
        assertTrue(reply.json(0).getBoolean("cameraExists"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, stream.getCameraOrientation());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        assertTrue(shadowOf(camera()).isPreviewing());

        assertTrue(grandparent.getChildAt(0) instanceof CameraPreview);
        assertEquals(View.VISIBLE, preview().getVisibility());
        // 100x50 css pixels at density 2
        assertEquals(200, preview().getLayoutParams().width);
        assertEquals(100, preview().getLayoutParams().height);
        // 0 is Color.TRANSPARENT, which lets the preview added behind the web view show through.
        assertEquals(0, shadowOf(app.webView).getBackgroundColor());
    }

    @Test
    public void initCameraStreamAnswersWhenTheCameraIsOpenOrMissing() throws Exception {
        exec("initCameraStream", SETTINGS);
        // A second init while the camera is open still answers with the flags. With the camera
        // feature off, the answer becomes the error message.
        assertTrue(exec("initCameraStream", SETTINGS).json(0).getBoolean("cameraExists"));
        hasFeatures(false, false);
        assertEquals("no camera found", exec("initCameraStream", SETTINGS).message(0));
    }

    @Test
    public void initCameraStreamWithoutBehindWebViewLeavesThePreviewOnTop() throws Exception {
        exec("initCameraStream", SETTINGS.replace("behindWebView:true", "behindWebView:false"));
        // Without behindWebView the preview is the grandparent's last child, above the web view.
        assertTrue(grandparent.getChildAt(grandparent.getChildCount() - 1) instanceof CameraPreview);
    }

    @Test
    public void startCapturingStreamStartsThePreviewAndFocuses() throws Exception {
        exec("initCameraStream", SETTINGS);
        // Stopping the preview first means isPreviewing afterwards proves that
        // startCapturingStream started it again.
        camera().stopPreview();
        assertTrue(exec("startCapturingStream", "[]").ok(0));
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void resizeSetsTheRectAndThePreviewSizeByQuality() throws Exception {
        exec("initCameraStream", SETTINGS);
        exec("resizeFrameForStreamAndOrientation", "[{x:0, y:30, w:160, h:120}]");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview().getLayoutParams();
        // 160x120 css at density 2 gives 320x240 device pixels, and y 30 becomes a top margin of
        // 60.
        assertArrayEquals(new int[] {320, 240, 60}, new int[] {params.width, params.height, params.topMargin});
        assertEquals(640, camera().getParameters().getPreviewSize().width);

        // A second init on the same plugin changes the quality. 'high' chooses a 640-wide preview
        // and 'low' a 320-wide one.
        exec("initCameraStream", SETTINGS.replace("high", "low"));
        exec("resizeFrameForStreamAndOrientation", "[{x:0, y:30, w:160, h:120}]");
        assertEquals(320, camera().getParameters().getPreviewSize().width);
    }

    @Test
    public void hideFrameForStreamHidesThePreview() throws Exception {
        exec("initCameraStream", SETTINGS);
        exec("hideFrameForStream", "[]");
        assertEquals(View.GONE, preview().getVisibility());
    }

    @Test
    public void stopCapturingStreamReleasesTheCameraAndRemovesThePreview() throws Exception {
        exec("initCameraStream", SETTINGS);
        Camera camera = camera();
        assertTrue(exec("stopCapturingStream", "[]").ok(0));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        assertFalse(grandparent.getChildAt(0) instanceof CameraPreview);
    }

    @Test
    public void toggleFlashModeSwitchesBetweenTorchAndOff() throws Exception {
        exec("initCameraStream", SETTINGS);
        exec("toggleFlashMode", "[]");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        exec("toggleFlashMode", "[]");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void setFocusPointOnTapFocusesTheAreaOnTheScreensAxes() throws Exception {
        exec("initCameraStream", SETTINGS);
        // The tap at (160, 120) css becomes (320, 240) on a 480x640 screen. In Camera.Area's
        // −1000..1000 range that is x 320/480·2000 − 1000 ≈ 333 and y 240/640·2000 − 1000 = −250,
        // an area of zero size.
        assertTrue(exec("setFocusPointOnTap", "[{x:160, y:120}]").ok(0));
        // (320, 240) device pixels on the 640x480 preview turned to the portrait screen: 480x640
        assertEquals(new Rect(333, -250, 333, -250), camera().getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void setFocusPointOnTapWithoutAutofocusAnswersTheError() throws Exception {
        hasFeatures(true, false);
        exec("initCameraStream", SETTINGS);
        // With the autofocus feature off, the action answers with this error instead of success.
        assertEquals("focus on tap is not supported", exec("setFocusPointOnTap", "[{x:160, y:120}]").message(0));
    }

    @Test
    public void frameReceiversGetFramesNoMoreOftenThanTheirInterval() throws Exception {
        exec("initCameraStream", SETTINGS);
        final List<String> slow = new ArrayList<String>();
        final List<String> fast = new ArrayList<String>();
        IFrameReceiver slowReceiver = (data, w, h) -> slow.add(w + "x" + h);
        IFrameReceiver fastReceiver = (data, w, h) -> fast.add(w + "x" + h);
        // An interval of 60000 lets only the first of two frames through, while 0 passes each
        // frame.
        stream.addStreamDelegate(slowReceiver, 60000);
        stream.addStreamDelegate(fastReceiver, 0);
        // 640·480·3/2 = 460800 bytes is the size of an NV21 frame: a full-resolution luma plane
        // plus interleaved chroma at half resolution.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals("[640x480]", slow.toString());
        assertEquals(2, fast.size());

        stream.removeStreamDelegate(slowReceiver);
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(3, fast.size());
        stream.removeStreamDelegate(fastReceiver);
        // Removing the last receiver clears the camera's preview callback, read from the shadow's
        // private field.
        assertNull(ReflectionHelpers.getField(shadowOf(camera()), "previewCallback"));
    }

    @Test
    public void debuggerWritesTheNV21FrameToExternalStorage() throws Exception {
        exec("initCameraStream", SETTINGS);
        // Debugger is an inner class, so it is built on this plugin instance and hooks into its
        // camera's frames.
        stream.new Debugger().attachDebuggerToGetStreamData();
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // One nonzero byte makes the comparison prove that the frame's contents are written, not
        // only its length.
        frame[7] = 42;
        shadowOf(camera()).invokePreviewCallback(frame);
        File written = new File(Environment.getExternalStorageDirectory(), "CAD_MODELS/DEBUG/myfile");
        assertArrayEquals(frame, Files.readAllBytes(written.toPath()));
    }
}
