package de.rennevio.cordova.plugin.ZBarScanner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import de.rennevio.cordova.plugin.GetCameraStream.GetCameraStream;
import de.rennevio.cordova.plugin.GetCameraStream.IFrameReceiver;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ZBarScanner extends CordovaPlugin implements IFrameReceiver {

	private static final String TAG = "ZBarScanner";

	private CallbackContext _callbackContext;
	private Activity _activity;
	private ImageScanner _imageScanner;
	private String _scannedString;
	private CallbackContext _callbackContextForScannedString;
	private GetCameraStream _getCameraStream;
	private int _timesFailedToGetResultOutOfImage = 0;

	// these are native libraries
	static {
		// iconv is loaded first so it is present when zbarjni loads.
		System.loadLibrary("iconv");
		System.loadLibrary("zbarjni");
	}

	// actions that can be called from javascript
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ret = super.execute(action, args, callbackContext);
		// These fields are replaced on every call, so replies go to the most recent caller.
		_callbackContext = callbackContext;
		_activity = this.cordova.getActivity();
		_getCameraStream = (GetCameraStream) this.webView.pluginManager.getPlugin("GetCameraStream");

		// Actions are handled here only when the base class did not handle them. Unknown actions
		// still return false.
		if (ret == false) {
			ret = true;
			if (action.equals("initZBar")) {
				this.initZBar(args);
			} else if (action.equals("stopZBar")) {
				this.stopZBar();
			} else if (action.equals("getScannedString")) {
				this.getScannedString();
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * starts and initializes zbar
	 * 
	 * @param args
	 *            accepts interval as int
	 */
	private void initZBar(JSONArray args) {
		// check if the device has a camera
		if (this.isCameraAvailable()) {
			_imageScanner = new ImageScanner();
			// A density of 3 scans every third pixel row and column, so a 480-row frame gets 160
			// row passes.
			_imageScanner.setConfig(0, Config.X_DENSITY, 3);
			_imageScanner.setConfig(0, Config.Y_DENSITY, 3);

			try {
				// The first argument must be an object with an integer "interval". If it is
				// missing, the JSON error path reports failure.
				int imageTimerInterval = args.getJSONObject(0).getInt("interval");
				if (_getCameraStream != null) {
					_getCameraStream.addStreamDelegate(this, imageTimerInterval);
					_callbackContext.success();
				} else {
					_callbackContext.error("couldn't add zbarscanner to camera");
				}
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
				_callbackContext.error("couldn't add zbarscanner to camera");
			}
		} else {
			_callbackContext.error("no camera found to add the zbarscanner to");
		}
	}

	/**
	 * stops the zbar scanner again
	 */
	private void stopZBar() {
		if (_getCameraStream != null) {
			_getCameraStream.removeStreamDelegate(this);
			_callbackContext.success();
		} else {
			_callbackContext.error("couldn't remove zbarscanner from camera");
		}
	}

	/**
	 * sets the callback context so that didReceiveCameraFrame knows which
	 * callback to use to return the scanned string
	 */
	private void getScannedString() {
		// Only frames that arrive after this call report to this context. Before that, results are
		// only kept and logged.
		_callbackContextForScannedString = _callbackContext;
	}

	/**
	 * receives frames from the camera and scans them
	 * 
	 * @param data
	 *            byte array to scan
	 * @param w
	 *            width of the frame
	 * @param h
	 *            height of the frame
	 */
	@Override
	public void didReceiveCameraFrame(byte[] data, int w, int h) {
		// Frames that arrive before initZBar are ignored.
		if (_imageScanner != null) {
			// Y800 is 8-bit grayscale, so data must start with w*h luminance bytes, for example
			// 640x480 needs 307200 bytes.
			Image image = new Image(w, h, "Y800");
			image.setData(data);
			int result = _imageScanner.scanImage(image);
			Log.d(TAG, "result: " + result);

			// A non-zero result means symbols were found. Zero means nothing was decoded.
			if (result != 0) {
				_timesFailedToGetResultOutOfImage = 0;
				SymbolSet symbolSet = _imageScanner.getResults();
				// Each symbol overwrites the stored string, so the last one in the set remains.
				for (Symbol sym : symbolSet) {
					_scannedString = sym.getData();
					if (_callbackContextForScannedString != null) {
						_callbackContextForScannedString.success(_scannedString);
					}
					Log.d(TAG, "scannedString: " + _scannedString);
				}
			}
		}

	}

	/**
	 * checks whether the device has a camera
	 * 
	 * @return returns true, if device has a camera, false if not
	 */
	public boolean isCameraAvailable() {
		boolean cameraAvailable = false;

		if (_activity.getPackageManager() != null) {
			PackageManager pm = _activity.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
				cameraAvailable = true;
			}
		}
		return cameraAvailable;
	}

}
