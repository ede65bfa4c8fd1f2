/*
 * Forwards each DeviceListener event to every registered listener, so one object can stand in for
 * many. Registration, removal and each broadcast lock the same list, so changes from other threads
 * wait until an in-progress broadcast finishes. Listener callbacks run while that lock is held.
 */
package melvato.garmin;

import java.util.ArrayList;

import melvato.tools.AppLog;

class ListenerBroadcaster implements DeviceListener {
	/**
	 * Duplicates are allowed: a listener added twice is called twice, and one remove call drops
	 * only its first occurrence.
	 */
	ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>();
	
	public void addListener(DeviceListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		AppLog.debug("Register");
	}	
	
	public void removeListener(DeviceListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
		
	@Override
	public void onTransferStart(boolean download, int steps) {
		synchronized (listeners) {
			for (DeviceListener l : listeners)			
				l.onTransferStart(download, steps);
		}			
	}
	
	@Override
	public void onMessage(String message) {		
		synchronized (listeners) {
			for (DeviceListener l : listeners)
				l.onMessage(message);
		}
	}

	@Override
	public void onProgress(int progress) {		
		synchronized (listeners) {
			for (DeviceListener l : listeners)
				l.onProgress(progress);
		}
	}

	@Override
	public void onDone() {
		synchronized (listeners) {
			for (DeviceListener l : listeners)
				l.onDone();
		}
	}

	@Override
	public void onStateChanged(boolean connected) {
		synchronized (listeners) {
			for (DeviceListener l : listeners)
				l.onStateChanged(connected);
		}
	}
}
