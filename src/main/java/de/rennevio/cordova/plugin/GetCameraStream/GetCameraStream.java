/*
 * Runs a Cordova plugin that opens the device camera and places a camera preview view next to the
 * web view, so the page can show a live image behind or over its content. The execute method saves
 * the callback context and activity on each call, then routes the action name to a handler.
 * initCameraStream opens and configures the camera and builds the preview frame on the UI thread;
 * resize, hide, start, stop, flash and tap-focus then act on the shared _camera and _cameraPreview
 * fields, so init must come first. Native code can register IFrameReceiver objects, and each one
 * gets preview frames no more often than its own interval.
 */
package de.rennevio.cordova.plugin.GetCameraStream;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handels the camera and the callback to the phonegap js
 */
public class GetCameraStream extends CordovaPlugin {

	private static final String TAG = "GetCameraStreamPlugin";
	/**
	 * With this false, initCameraStream never attaches a Debugger; when true, each camera setup
	 * registers one that writes frames to storage.
	 */
	private static final boolean DEBUGGER = false;

	/**
	 * The callbackcontext to speek to the phongegap js
	 */
	private CallbackContext _callbackContext;
	private Activity _activity;
	private CameraPreview _cameraPreview;
	/**
	 * In resizeFrameForStreamAndOrientation, "high" picks the largest supported preview size and
	 * any other value picks the smallest.
	 */
	private String _quality;
	/**
	 * Only "yuv420" changes the preview format in initFrameForStream; any other value keeps the
	 * camera's current format.
	 */
	private String _pixelFormat;
	private Camera.Size _currentCameraSize;

	/**
	 * The autofocus callback is fired when the autofocus request is fired.
	 */
	Camera.AutoFocusCallback autofocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Only logs the result; startCapturingStream and the tap-focus path both pass this
			// callback to autoFocus.
			Log.d(TAG, "onAutoFocus: " + Boolean.toString(success));
		}
	};

	/**
	 * Filled by checkCameraSupports with four booleans and sent back as the success payload; later
	 * calls overwrite the same keys.
	 */
	private JSONObject _deviceSupports = new JSONObject();
	private Camera _camera = null;
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			// Frames that arrive after stopCapturingStream has nulled the camera are dropped.
			if (_camera != null) {
				for (IFrameReceiver receiver : streamDelegateMap.keySet()) {
					FrameReceiverInfo receiverInfo = streamDelegateMap.get(receiver);
					// Throttling example: with lastCalled 1000 and interval 500, a frame at 1400
					// gives 400 and is skipped, while a frame at 1500 gives 500 and is delivered.
					long timeSinceLastCall = System.currentTimeMillis()
							- receiverInfo.lastCalled();
					if (timeSinceLastCall >= receiverInfo.interval()) {
						// The size is read from the camera on every frame, so width and height
						// follow the latest setPreviewSize made by a resize.
						Camera.Parameters params = camera.getParameters();

						Camera.Size sizeOfImage = params.getPreviewSize();
						if (sizeOfImage != null) {
							receiver.didReceiveCameraFrame(data, sizeOfImage.width,
									sizeOfImage.height);
							// The timestamp is taken after the receiver returns, so time spent
							// inside didReceiveCameraFrame counts toward the next interval.
							receiverInfo.setLastCalled(System.currentTimeMillis());
						}
					}
				}
			}
		}
	};

	/**
	 * Replaced by the behindWebView setting in initCameraStream; when true, the preview is moved
	 * to index 0 of the web view's grandparent.
	 */
	private boolean _behindWebView = true;
	/**
	 * Guards startCapturingStream against a second startPreview and is cleared only in
	 * stopCapturingStream; setCameraParameters restarts the preview without looking at it.
	 */
	private boolean _previewIsRunning = false; 
	/**
	 * Keyed by receiver, so adding the same receiver again replaces its info and its interval.
	 */
	private HashMap<IFrameReceiver, FrameReceiverInfo> streamDelegateMap = new HashMap<IFrameReceiver, FrameReceiverInfo>();

	/**
	 * Set from the back camera's CameraInfo during setup; it stays 0 until then.
	 */
	private int _cameraOrientation = 0;

	/**
	 * 
	 * @return The orientation of the camera.
	 */
	public int getCameraOrientation() {
		return _cameraOrientation;
	}

	/**
	 * execute the call from the PlugIn
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// The dispatch below runs only when the base class did not handle the action, and an
		// unknown name leaves false, which tells Cordova the action is not supported.
		boolean ret = super.execute(action, args, callbackContext);

		// Helpers answer through this field, and each new call replaces it, so runnables that
		// answer later copy it into a local first.
		_callbackContext = callbackContext;
		_activity = cordova.getActivity();

		if (ret == false) {
			ret = true;

			// handle the different possibilities
			if (action.equals("checkCameraSupports")) {
				checkCameraSupports(args);
			} else if (action.equals("initCameraStream")) {
				initCameraStream(args);
			} else if (action.equals("startCapturingStream")) {
				startCapturingStream(args);
			} else if (action.equals("resizeFrameForStreamAndOrientation")) {
				resizeFrameForStreamAndOrientation(args);
			} else if (action.equals("stopCapturingStream")) {
				stopCapturingStream(args);
			} else if (action.equals("hideFrameForStream")) {
				hideFrameForStream(args);
			} else if (action.equals("toggleFlashMode")) {
				toggleFlashMode(args);
			} else if (action.equals("setFocusPointOnTap")) {
				setFocusPointOnTap(args);
			} else {
				ret = false;
			}
		}
		return ret;
	}

	private void checkCameraSupports(JSONArray args) {
		Log.d(TAG, "checkCameraSupportsCDV");
		try { // check if all needed methods are available
			// If the application context is null, no keys are written and the earlier contents of
			// _deviceSupports are sent.
			checkCameraSupports();
			_callbackContext.success(_deviceSupports);

		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();

			_callbackContext.error("failed on getting the camera properties");
		}
	}

	private void checkCameraSupports() throws JSONException {
		Log.d(TAG, "checkCameraSupports");

		if (_activity.getApplicationContext() != null) {
			PackageManager pm = _activity.getApplicationContext()
					.getPackageManager();
			// Returning here leaves the keys unset, so a later getBoolean on them throws
			// JSONException.
			if (pm == null)
				return;

			// Either a back or a front camera feature counts as a camera.
			boolean cameraExists = pm
					.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			boolean flashModePossible = pm
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
			boolean focusSupport = pm
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
			// Tap focus needs API 14, where focus areas are available, as well as autofocus
			// hardware.
			boolean tapFocusSupport = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					&& focusSupport;

			_deviceSupports.put("cameraExists", cameraExists);
			_deviceSupports.put("flashModePossible", flashModePossible);
			_deviceSupports.put("focusSupport", focusSupport);
			_deviceSupports.put("tapFocusSupport", tapFocusSupport);
		}
	}

	@SuppressWarnings("deprecation")
	private void initCameraStream(JSONArray args) {
		Log.d(TAG, "initCameraStream");
		try { // init the camera
			checkCameraSupports();

			if (_deviceSupports.getBoolean("cameraExists")) { // if cameraexists
				// The settings object must hold autofocus, quality, pixelFormat, behindWebView and
				// displayStream; a missing key throws JSONException, which the outer catch reports
				// as an error.
				JSONObject settings = args.getJSONObject(0);

				boolean autofocus = settings.getBoolean("autofocus");
				_quality = settings.getString("quality");
				_pixelFormat = settings.getString("pixelFormat"); 
				_behindWebView = settings.getBoolean("behindWebView");

				// init the camera
				if (_camera == null) {
					// Setup below runs only while no camera is open, so a repeated init updates
					// the stored quality, format and behindWebView fields but leaves the camera
					// and the frame as they are.
					Log.d(TAG, Camera.getNumberOfCameras() + " cameras available");
					_camera = Camera.open(0);
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK,
							info);
					// The angle in degrees, one of 0, 90, 180 or 270, that the camera image must
					// be turned clockwise to appear upright.
					_cameraOrientation = info.orientation;

					// get camera parameters
					Camera.Parameters params = _camera.getParameters();
					List<String> supportedSceneModes = params
							.getSupportedSceneModes();

					// Supported-value lists are null when the camera lacks that setting, hence the
					// null checks.
					if ((supportedSceneModes != null)
							&& supportedSceneModes
									.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
						// set SceneModeAuto
						params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
					}

					List<String> supportedWhiteBalance = params
							.getSupportedWhiteBalance();
					if ((supportedWhiteBalance != null)
							&& supportedWhiteBalance
									.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
						// set white balance to auto
						params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					}

					// Continuous-video focus is preferred; FOCUS_MODE_AUTO is the fallback, and
					// startCapturingStream then asks for one focus run. With autofocus off or
					// unsupported, fixed focus is used if listed; otherwise the device default
					// stays.
					if (autofocus && _deviceSupports.getBoolean("focusSupport")) {
						List<String> supportedFocusModes = params
								.getSupportedFocusModes();
						if (supportedFocusModes != null) { // set the focus mode if
															// supported
							if (supportedFocusModes
									.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
								params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

							} else {
								params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							}
						}
					} else if (params.getSupportedFocusModes() != null
							&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) { // set the focus to fixed
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
					}
					// set the Camera params
					try {
						// A failure here is only logged; the camera stays open and the frame is
						// still built.
						setCameraParameters(params);
					} catch (Exception e) {
						Log.e(TAG, "couldn't set parameters");
					}
					

					// init the rectangle for the Frame
					Rect r = new Rect();
					// When displayStream is false, r stays an empty 0x0 rect, which
					// initFrameForStream turns into a 1x1 frame.
					if (settings.getBoolean("displayStream"))
						r = rectFromJson(settings);

					Log.d(TAG, "initFrame rectangle: " + r.toString());

					// register the view for the camera
					initFrameForStream(r);
					if (DEBUGGER)
						new Debugger().attachDebuggerToGetStreamData();
				}
				// An open camera is kept, and the call is answered as well.
				_callbackContext.success(_deviceSupports);
			} else {
				// This error is sent only when neither a back nor a front camera feature is
				// reported.
				_callbackContext.error("no camera found");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			_callbackContext.error(e.getMessage());
		}
	}

	private void startCapturingStream(JSONArray args) {
		Log.d(TAG, "startCapturingStream");

		// Without an open camera, or with the preview already running, nothing changes but success
		// is still sent.
		if (_camera != null && !_previewIsRunning){
			// get camera parameters

			Camera.Parameters params = _camera.getParameters();
			_camera.startPreview();
			_previewIsRunning = true;
			
			// autofocus if possible
			if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				// A single focus run is requested only in FOCUS_MODE_AUTO, because
				// continuous-video mode focuses by itself.
				_camera.autoFocus(autofocusCallback);
			}
		}
		_callbackContext.success();
	}

	private void stopCapturingStream(JSONArray args) {

		Log.d(TAG, "stopCapturingStream");
		// A later call replaces _callbackContext before the runnable runs.
		final CallbackContext callbackContext = _callbackContext;

		// run in main thread because we are changing the webview
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// null the camera
				if (_camera != null) {
					_previewIsRunning = false; 
					// The preview is stopped and the callback detached before release; after
					// release the Camera object must not be used, so the field is nulled for the
					// other methods' null checks.
					_camera.stopPreview();
					_camera.setPreviewCallback(null);
					_camera.release();
					_camera = null;
				}

				// remove the view
				if (_cameraPreview != null) {
					// initFrameForStream adds the preview to the web view's grandparent, so it is
					// removed from that same group.
					ViewGroup parent = (ViewGroup) webView.getParent()
							.getParent();
					if (parent != null) {
						parent.removeView(_cameraPreview);
						// If the grandparent is gone, the preview reference is kept, and a later
						// init reuses it.
						_cameraPreview = null;
					}
				}
				callbackContext.success();
			}
		});
	}

	private void initFrameForStream(final Rect r) {
		Log.d(TAG, "initFrameForStream");

		// run in main thread because we are changing the webview
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// getParameters returns a copy, so format changes take effect only through
					// setCameraParameters below; a null camera throws here and the outer catch
					// logs it.
					Camera.Parameters params = _camera.getParameters();
					ViewGroup parent = null;

					// A transparent web view lets a preview placed behind it show through.
					webView.setBackgroundColor(Color.TRANSPARENT);

					if (webView.getParent() != null) {

						int width = r.width();
						int height = r.height();

						// check that this has at least a width > 0 <- important

						if (width <= 0)
							width = 1;

						// Example: displayStream false gives a 0x0 rect, which becomes a 1x1 frame
						// here.
						if (height <= 0)
							height = 1;

						// create the frame
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								width, height);

						if (webView.getParent() != null)
							parent = (ViewGroup) webView.getParent()
									.getParent();

						// The preview view is created once and then reused, but its camera and
						// layout params are set again on every call.
						if (_cameraPreview == null) {
							_cameraPreview = new CameraPreview(_activity
									.getApplicationContext());

							// set the new surface as the top view
							if (parent != null) {
								// addView without an index puts the preview on top of the
								// grandparent's children; setCameraPreviewToBack may move it
								// later.
								parent.addView(_cameraPreview, layoutParams);
							}
						}

						_cameraPreview.setCamera(_camera);

						_cameraPreview.setLayoutParams(layoutParams);

						List<Integer> supportedPreviewFormats = params
								.getSupportedPreviewFormats();

						// The loop takes the first supported format that matches, so with "yuv420"
						// either NV21 or YUV_420_888 wins depending on which comes first in the
						// camera's list.
						for (Integer imgform : supportedPreviewFormats) {
							if (_pixelFormat.equals("yuv420") && imgform == ImageFormat.NV21) {
								params.setPreviewFormat(imgform);
								break;
							} else if (_pixelFormat.equals("yuv420") && imgform == ImageFormat.YUV_420_888) {	
								params.setPreviewFormat(imgform);
								break;
							}
						}

						try {
							// set the camera paramter
							setCameraParameters(params);
						} catch (Exception ex) {
							ex.printStackTrace();
							Log.d(TAG, "failed to set camera parameters");
						}

						Log.d(TAG, "initFrame succeeded");
					}

					// if the camera will not be visible so make shure that it
					// is visible
					if (_cameraPreview.getVisibility() != View.VISIBLE) {
						_cameraPreview.setVisibility(View.VISIBLE);
					}
				
					// Reordering needs the grandparent found above and the behindWebView setting.
					if (parent != null && _behindWebView) {
						// set the camera preview as the behind most view
						setCameraPreviewToBack();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d(TAG, "failed to init frame for camera");
				}

			}
		});

	}

	/**
	 * Index 0 is drawn first, so the sibling views added after it, including the web view's
	 * container, draw over the preview.
	 */
	private void setCameraPreviewToBack() {
		if (webView.getParent() == null
				|| webView.getParent().getParent() == null)
			return;

		ViewGroup viewgroup = (ViewGroup) webView.getParent().getParent();
		int amountOfViewChildren = viewgroup.getChildCount();

		View previewView = null;

		// If there is more than one CameraPreview child, the last one found is moved.
		for (int i = 0; i < amountOfViewChildren; i++) {
			View child = viewgroup.getChildAt(i);
			if ((child != null) && (child instanceof CameraPreview)) {
				previewView = child;
			}
		}

		if (previewView != null) {
			viewgroup.removeView(previewView);
			// The view is removed and added again at index 0, keeping its own layout params.
			viewgroup.addView(previewView, 0, previewView.getLayoutParams());
		}
	}

	private void resizeFrameForStreamAndOrientation(final JSONArray args) {
		Log.d(TAG, "resizeFrameForStreamAndOrientation");
		final CallbackContext callbackContext = _callbackContext;

		// run in main thread because we are changing the webview
		_activity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					Camera.Parameters params = _camera.getParameters();
					// The first argument holds x, y, w and h in CSS pixels, which rectFromJson
					// scales to device pixels.
					Rect r = rectFromJson(args.getJSONObject(0));

					Log.d(TAG, "resize rectangle: " + r.toString());

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							r.width(), r.height());
					// Example: x=10, y=20, w=100, h=50 at density 2 gives width 200, height 100
					// and topMargin 40; r.left is not used as a margin here.
					layoutParams.topMargin = r.top;

					Log.d(TAG, "resize layoutparams width: "
							+ layoutParams.width + " height:"
							+ layoutParams.height + " top: "
							+ layoutParams.topMargin);

					_cameraPreview.setLayoutParams(layoutParams);

					// get the Size for the right quality
					if (_quality.equals("high")) {
						// getBestPreviewSize ignores the width and height it is given and always
						// returns the largest supported size.
						_currentCameraSize = getBestPreviewSize(
								layoutParams.width, layoutParams.height);
					} else {
						_currentCameraSize = getLowestPreviewSize();
					}

					// The preview size changes only when a size was found; the new parameters are
					// then applied with a preview restart.
					if (_currentCameraSize != null)
						params.setPreviewSize(_currentCameraSize.width,
								_currentCameraSize.height);

					// set new camera params
					setCameraParameters(params);

				} catch (Exception ex) {
					ex.printStackTrace();
					// Errors go through the copied context, so they reach this call's caller even
					// if another call has run since.
					callbackContext.error(ex.getMessage());
				}
			}
		});
	}

	private void hideFrameForStream(final JSONArray args) {
		Log.d(TAG, "hideFrameForStream");

		// run in main thread because we are changing the webview
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_cameraPreview != null) {
					// GONE hides the view and removes it from layout while the camera keeps
					// running; initFrameForStream makes it visible again.
					_cameraPreview.setVisibility(View.GONE);
				}
			}
		});
	}

	private void toggleFlashMode(JSONArray args) {
		Log.d(TAG, "toggleFlashMode");

		try {
			Camera.Parameters params = _camera.getParameters();
			if (_deviceSupports.getBoolean("flashModePossible")) {
				// Any mode other than torch, such as auto or off, switches to torch, and torch
				// switches to off.
				if (!params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				else
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				// Applying the new flash mode stops and restarts the preview.
				setCameraParameters(params);
			}
		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setFocusPointOnTap14(JSONArray args) throws Exception {
		Log.d(TAG, "setFocusPointOnTap14");

		// Only the focusSupport flag is checked here; setFocusPointOnTap has already checked the
		// API level.
		if (_deviceSupports.getBoolean("focusSupport")) {

			// set the focus AreaRect
			Point focusPoint = pointFromJson(args.getJSONObject(0));
			// focusPoint is in device pixels, as produced by pointFromJson.
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			// Any width and height swap below changes this Size object's fields directly.
			Camera.Size previewSize = _camera.getParameters().getPreviewSize();
			if (previewSize != null) {
				// In landscape the preview size is made landscape (width >= height), in portrait it is
				// made portrait. This changes the fields of the Size object itself, so the tap point
				// is divided by the axes that match the screen.
				if (_cameraPreview.getNaturalOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					// switch width/height
					if (previewSize.width < previewSize.height) {
						int tmp = previewSize.height;
						previewSize.height = previewSize.width;
						previewSize.width = tmp;
					}
				} else if (_cameraPreview.getNaturalOrientation() == Configuration.ORIENTATION_PORTRAIT) {

					if (previewSize.width > previewSize.height) {
						int tmp = previewSize.width;
						previewSize.width = previewSize.height;
						previewSize.height = tmp;
					}
				}

				// map the point into the camera area space (-1000..1000)
				Rect areaRect = new Rect(
						(int) ((((float) focusPoint.x) / previewSize.width) * 2000f - 1000f),
						(int) ((((float) focusPoint.y) / previewSize.height) * 2000f - 1000f),
						(int) ((((float) focusPoint.x) / previewSize.width) * 2000f - 1000f),
						(int) ((((float) focusPoint.y) / previewSize.height) * 2000f - 1000f));

				// Example: on a 1920x1080 landscape preview, a tap at (960, 270) maps to 0 and
				// -500, a zero-size area at that point; 1000 is the highest area weight.
				focusAreas.add(new Camera.Area(areaRect, 1000));
				// Any pending focus run is cancelled before new areas and a new focus run are set.
				_camera.cancelAutoFocus();
				// getParameters returns a copy, so the changes are set back on the camera.
				Camera.Parameters params = _camera.getParameters();
				params.setFocusMode(
						Camera.Parameters.FOCUS_MODE_AUTO);
				// Areas are set only if the device accepts at least one focus or metering area.
				if (params.getMaxNumFocusAreas() > 0)
					params.setFocusAreas(focusAreas);

				if (params.getMaxNumMeteringAreas() > 0)
					params.setMeteringAreas(focusAreas);
				// The parameters are set directly, not through setCameraParameters, so the preview
				// is not restarted for a tap.
				_camera.setParameters(params);
				_camera.autoFocus(autofocusCallback);
			}
			Log.d(TAG, "point focussed");
			// Success is sent even when no preview size was available and no focus was requested.
			_callbackContext.success();
		} else {
			_callbackContext.error("focus on tap is not supported");
		}
	}

	/**
	 * The preview is stopped, updated and started again, so it runs after this call even before
	 * startCapturingStream, without _previewIsRunning being set.
	 */
	private void setCameraParameters(Camera.Parameters params) {
		if (_camera != null) {
			_camera.stopPreview();
			_camera.setParameters(params);
			_camera.startPreview();
		}
	}

	private void setFocusPointOnTap(JSONArray args) {
		Log.d(TAG, "setFocusPointOnTap");

		try {

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setFocusPointOnTap14(args);
			} else {
				_callbackContext.error("to low api");
				return;
			}

		} catch (Exception ex) {
			// Exceptions here are only logged, so no answer reaches the caller.
			Log.e(TAG, "fail in on focus tap", ex);
		}
	}

	private Rect rectFromJson(JSONObject jsonobj) throws JSONException {

		// getInt reads whole numbers, which are then scaled as floats.
		float x = jsonobj.getInt("x");
		float y = jsonobj.getInt("y");
		float w = jsonobj.getInt("w");
		float h = jsonobj.getInt("h");

		Log.d(TAG, "rectFromJson init with: x: " + x + " y " + y + " w " + w
				+ " h " + h);

		DisplayMetrics metrics = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// convert from css pixels to device pixels
		float density = metrics.density;

		int deviceX = Math.round(x * density);
		int deviceY = Math.round(y * density);
		// The third and fourth values are the right and bottom edges, not sizes: x=10, y=20,
		// w=100, h=50 at density 2 gives Rect(20, 40, 220, 140).
		int deviceW = Math.round((x + w) * density);
		int deviceH = Math.round((y + h) * density);

		return new Rect(deviceX, deviceY, deviceW, deviceH);

	}

	private Point pointFromJson(JSONObject jsonobj) throws JSONException {

		int x = jsonobj.getInt("x");
		int y = jsonobj.getInt("y");

		DisplayMetrics metrics = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// convert from css pixels to device pixels
		float density = metrics.density;

		// Unlike rectFromJson, this truncates: x=11 at density 1.5 gives 16.5, stored as 16.
		int deviceX = (int) (x * density);
		int deviceY = (int) (y * density);

		return new Point(deviceX, deviceY);
	}

	private Camera.Size getBestPreviewSize(int width, int height) {
		Camera.Size result = null;
		Camera.Parameters params = _camera.getParameters();
		List<Camera.Size> cameraSizes = params.getSupportedPreviewSizes();
		// The largest area wins, so 1280x720 beats 640x480, and with equal areas the first listed
		// size is kept.
		for (Camera.Size size : cameraSizes) {

			if (result == null) {
				result = size;
			} else {
				int resultArea = result.width * result.height;
				int newArea = size.width * size.height;
				if (newArea > resultArea)
					result = size;
			}
		}

		return result;
	}

	private Camera.Size getLowestPreviewSize() {
		Camera.Size result = null;
		Camera.Parameters params = _camera.getParameters();
		List<Camera.Size> cameraSizes = params.getSupportedPreviewSizes();
		// The smallest area wins, with ties keeping the first listed size; an empty list returns
		// null.
		for (Camera.Size size : cameraSizes) {

			if (result == null) {
				result = size;
			} else {
				int resultArea = result.width * result.height;
				int newArea = size.width * size.height;
				if (newArea < resultArea)
					result = size;
			}
		}

		return result;
	}

	/**
	 * Get the frames to a delegate
	 * 
	 * @param frameReceiver
	 *            the delegate that needs to implement the delegate
	 * @param interval
	 *            the minimum time in milliseconds between two frames
	 */
	public void addStreamDelegate(IFrameReceiver frameReceiver, int interval) {
		// Every add installs the same shared callback again, and that callback serves all
		// receivers by walking the map.
		_camera.setPreviewCallback(previewCallback);

		if (_cameraPreview != null)
			_cameraPreview.setPreviewCallback(previewCallback);

		// add the frame receiver to the delegate
		FrameReceiverInfo fri = new FrameReceiverInfo(interval);
		// Putting an existing receiver replaces its info, so its interval and timing start over.
		streamDelegateMap.put(frameReceiver, fri);
	}

	/**
	 * remove delegate
	 * 
	 * @param frameReceiver
	 *            the delegate to remove
	 */
	public void removeStreamDelegate(IFrameReceiver frameReceiver) {
		streamDelegateMap.remove(frameReceiver);

		// The callback is detached only once the last receiver is removed.
		if (streamDelegateMap.isEmpty()) {
			_camera.setPreviewCallback(null);
			if (_cameraPreview != null)
				_cameraPreview.setPreviewCallback(null);
		}

	}

	/**
	 * the debugger writes the raw NV21 preview frames to the external storage
	 */
	public class Debugger implements IFrameReceiver {

		/**
		 * This is the minimum delay, in milliseconds, between two frames passed to this receiver.
		 */
		private int _getFrameInterval = 500;
		private GetCameraStream _getCameraStream;

		/**
		 * attaches the debugger
		 */
		public void attachDebuggerToGetStreamData() {
			// The plugin instance is looked up through the plugin manager by its registered name.
			_getCameraStream = (GetCameraStream) webView.pluginManager
					.getPlugin("GetCameraStream");

			_getCameraStream.addStreamDelegate(this, _getFrameInterval);
		}

		@Override
		public void didReceiveCameraFrame(byte[] data, int w, int h) {
			Camera.Parameters parameters = _getCameraStream._camera
					.getParameters();

			// Only frames whose current preview format is NV21 are written; others are ignored.
			if (parameters.getPreviewFormat() == ImageFormat.NV21) {

				String externalStoragePath = Environment.getExternalStorageDirectory()
						.toString();
				File modelsFolder = new File(externalStoragePath + "/CAD_MODELS");
				Log.d(TAG, "Saved Byte Array with size of: "+ w+"x"+h);
				
				if (!modelsFolder.exists()) {
					modelsFolder.mkdir();
				}

				File debugFolder = new File(modelsFolder.getAbsolutePath() + "/DEBUG");
				
				if (!debugFolder.exists()) {
					debugFolder.mkdir();
				}
				
				// Every frame goes to the same file, and FileOutputStream truncates it, so it
				// holds only the latest frame: w*h*3/2 bytes for NV21, which is 460800 bytes for
				// 640x480.
				File frameFile = new File(debugFolder.getAbsolutePath(), "myfile");

				try (FileOutputStream fos = new FileOutputStream(frameFile)) {
					fos.write(data);

					fos.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}
}
