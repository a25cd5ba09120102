package de.rennevio.cordova.plugin.GetCameraStream;

/**
 * the interface provides a line of communication between the different classes
 */
public interface IFrameReceiver {

	/**
	 * Call back to show that a image frame has been captured
	 * @param data the raw frame data
	 * @param w the width of the frame
	 * @param h the height of the frame
	 */
	public void didReceiveCameraFrame(byte[] data,int w, int h);
}
