package melvato.tools;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;

/**
 * showModal blocks a background thread until this dialog is dismissed, then returns the result a
 * subclass set.
 */
public class ModalDialog extends DialogFragment {
	Object lock= null;
	boolean result = false;
	boolean dismissed = false;
	@Override
	public void onDismiss(DialogInterface dialog) {
		// lock stays null unless the dialog was opened through showModal, so a plain show()
		// notifies nobody.
		if(lock!=null){
			synchronized (lock) {
				dismissed = true;
				lock.notify();
			}
		}
		super.onDismiss(dialog);
	}
	/**
	 * The result stays false unless a subclass sets it before dismissal.
	 */
	protected void setResult(boolean result) {
		this.result = result;
	}
	// blocks the calling (non-UI) thread until the dialog is dismissed
	public boolean showModal(final Activity activity){
		if(Looper.myLooper() == Looper.getMainLooper()){
			throw new RuntimeException("Modal dialog from UI thread");
		}
		lock = new Object();
		dismissed = false;
		// This thread holds lock until wait() releases it. The UI runnable needs the same lock, so
		// show, and therefore the dismiss notify, cannot run before this thread is waiting.
		synchronized (lock){
			try {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						synchronized(lock){
							show(activity.getFragmentManager(),null);							
						}
					}
				});
				// a wakeup before the dismissal waits again
				while (!dismissed)
					lock.wait();
			} catch (InterruptedException e) {
				// the dialog stays open; the caller's thread keeps its interrupt
				Thread.currentThread().interrupt();
			}
		}
		return result;
	}
}
