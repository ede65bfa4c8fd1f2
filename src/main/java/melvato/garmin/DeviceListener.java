/*
 * Receives device transfer start, progress, messages, completion and connection-state changes.
 */
package melvato.garmin;

public interface DeviceListener {
	void onTransferStart(boolean download, int steps);
	void onMessage(String msg);
	void onProgress(int progress);
	void onDone();
	void onStateChanged(boolean connected);

}
