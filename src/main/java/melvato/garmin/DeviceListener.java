package melvato.garmin;

/**
 * Callbacks for device operations. ListenerBroadcaster forwards each one to every registered
 * listener.
 */
public interface DeviceListener {
	void onResult(boolean success, int res);
	void onMessage(String msg);
	void onProgress(int percent);
	void onDone();
	void onStateChanged(boolean connected);

}
