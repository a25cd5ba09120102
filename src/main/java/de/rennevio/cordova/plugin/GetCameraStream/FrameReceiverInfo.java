/*
 * Holds a frame receiver's interval and the time it was last called, both set and read by callers;
 * the last-called time starts at 0.
 */
package de.rennevio.cordova.plugin.GetCameraStream;

public class FrameReceiverInfo {
    FrameReceiverInfo(int interval) {
        _interval = interval;
    }
    
    public void changeInterval(int newInterval) {
        _interval = newInterval;
    }
    
    public long lastCalled() { return _lastCalled; }
    public int interval() { return _interval; }
    
    public void setLastCalled(long lastCalled) {
         _lastCalled = lastCalled;
    }
    
    private long _lastCalled = 0;
    private int _interval;
}
