package de.rennevio.cordova.plugin.GetCameraStream;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The view that shows the camera's preview on its surface. The frame callback is set on the
 * camera again whenever the surface changes, since restarting the preview can drop it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";

	private Camera _camera;
	private Camera.PreviewCallback _previewCallback;
	private boolean _hasSurface = false;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * @param camera the camera whose preview is shown once the surface exists
	 */
	public void setCamera(Camera camera) {
		_camera = camera;
		showPreview();
	}

	/**
	 * @param previewCallback the frame callback kept on the camera, or null to clear it
	 */
	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		_previewCallback = previewCallback;
		if (_camera != null)
			_camera.setPreviewCallback(previewCallback);
	}

	/**
	 * @return Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2): the screen's
	 *         orientation, in which the preview is shown
	 */
	public int getNaturalOrientation() {
		return getResources().getConfiguration().orientation;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_hasSurface = true;
		showPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		showPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera belongs to GetCameraStream, which stops and releases it.
		_hasSurface = false;
	}

	private void showPreview() {
		if (_camera == null || !_hasSurface)
			return;
		try {
			_camera.stopPreview();
			_camera.setPreviewDisplay(getHolder());
			_camera.setPreviewCallback(_previewCallback);
			_camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "couldn't show the camera preview", e);
		}
	}
}
