/*
 * Tests the ZBarScanner plugin on preview frames from the GetCameraStream plugin under
 * Robolectric. setUp reports a camera feature, registers camera 0 and starts the stream. frame
 * fills a 640x480 NV21 buffer, draws an optional QR code into it, and hands it to the preview
 * callback of the Camera that GetCameraStream keeps. The reply from getScannedString is held open
 * and gathers one result per decoded frame, until stopZBar detaches the scanner.
 */
package de.rennevio.cordova.plugin.ZBarScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.rennevio.cnsappkit.App;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The device's camera and its 640x480 NV21 preview frames are the host's part. */
@RunWith(RobolectricTestRunner.class)
public class ZBarScannerTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App(null);
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        app.exec("GetCameraStream", "initCameraStream", "[{autofocus:false, quality:'low', pixelFormat:'yuv420',"
                + " behindWebView:true, displayStream:false}]");
    }

    private void frame(String qrText) throws Exception {
        // 640*480*3/2 = 460800 bytes: 307200 luminance bytes, then 153600 chroma bytes; 255 makes
        // every luminance byte white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (qrText != null) {
            BitMatrix code = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 640, 480);
            for (int i = 0; i < 640 * 480; i++) {
                // Only the luminance plane is drawn: i%640 is the column and i/640 the row, so
                // i=641 is (1,1); dark modules become 0.
                frame[i] = code.get(i % 640, i / 640) ? 0 : (byte) 255;
            }
        }
        // The private field _camera is read by reflection, so renaming it in GetCameraStream
        // breaks this helper.
        Camera camera = ReflectionHelpers.getField(app.webView.pluginManager.getPlugin("GetCameraStream"), "_camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scannedBarcodesReachGetScannedStringUntilStopZBar() throws Exception {
        assertTrue(app.exec("ZBarScanner", "initZBar", "[{interval:0}]").ok(0));
        App.Reply scanned = app.exec("ZBarScanner", "getScannedString", "[]");
        frame(null);
        // A blank frame adds nothing to the held reply.
        assertEquals(0, scanned.results.size());
        frame("item 42");
        assertEquals("item 42", scanned.message(0));

        assertTrue(app.exec("ZBarScanner", "stopZBar", "[]").ok(0));
        frame("item 43");
        // The "item 43" frame comes after stopZBar, so the reply still holds only "item 42".
        assertEquals(1, scanned.results.size());
    }

    @Test
    public void initZBarAndStopZBarAnswerTheirErrors() throws Exception {
        // A config without interval is refused.
        assertEquals("couldn't add zbarscanner to camera", app.exec("ZBarScanner", "initZBar", "[{}]").message(0));
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertEquals("no camera found to add the zbarscanner to", app.exec("ZBarScanner", "initZBar", "[{interval:0}]").message(0));

        // a config without the camera stream plugin
        for (String registry : new String[] {"entryMap", "pluginMap"}) {
            ((Map<?, ?>) ReflectionHelpers.getField(app.webView.pluginManager, registry)).remove("GetCameraStream");
        }
        // With GetCameraStream gone from both plugin-manager maps, stopZBar finds no camera and
        // answers with this error.
        assertEquals("couldn't remove zbarscanner from camera", app.exec("ZBarScanner", "stopZBar", "[]").message(0));
    }
}
