/*
 * One AlertDialog serves both plain messages and OK/Cancel questions. Each answer goes two ways:
 * to setResult from ModalDialog, which the blocking forms rely on, and to the optional listener.
 * The static factories choose question mode and then either show the fragment or call showModal.
 * create only fills instance fields.
 */
package melvato.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Messages (OK) and questions (OK and Cancel). The forms with a listener are shown from the UI
 * thread; the others block a worker thread until the dialog closes. A null title shows none.
 */
public class ConfirmDialog extends ModalDialog implements DialogInterface.OnClickListener {
	public interface ConfirmListener {
		void onConfirm(boolean ok);
	}

	private String title;
	private String message;
	/**
	 * True adds the Cancel button and makes a cancel count as declining.
	 */
	private boolean question;
	private ConfirmListener listener;

	private static ConfirmDialog create(String title, String message, boolean question, ConfirmListener listener) {
		ConfirmDialog dlg = new ConfirmDialog();
		dlg.title = title;
		dlg.message = message;
		dlg.question = question;
		dlg.listener = listener;
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", this);
		if (question) builder.setNegativeButton("Cancel", this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than OK, so Cancel, answers false.
		answer(which == DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Back or a touch outside: a question is declined, a message taken as read.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// A message cancelled with back still answers true, as its only button would.
		answer(!question);
		super.onCancel(dialog);
	}

	private void answer(boolean ok) {
		// setResult runs even when a listener is set, and before it, so a blocking caller always
		// gets the answer.
		setResult(ok);
		if (listener != null) listener.onConfirm(ok);
	}

	public static void confirm(Activity activity, String title, String message, ConfirmListener listener) {
		create(title, message, true, listener).show(activity.getFragmentManager(), null);
	}

	public static void showConfirm(Activity activity, String title, String message, ConfirmListener listener) {
		// Same as confirm with a listener.
		confirm(activity, title, message, listener);
	}

	/**
	 * From a worker thread: waits for the answer and returns true for OK.
	 */
	public static boolean confirm(Activity activity, String title, String message) {
		// Passes no listener, so the answer comes back only through showModal's return value.
		return create(title, message, true, null).showModal(activity);
	}

	/**
	 * The listener, if any, gets true when the message is closed.
	 */
	public static void showMessage(Activity activity, String title, String message, ConfirmListener listener) {
		create(title, message, false, listener).show(activity.getFragmentManager(), null);
	}

	/**
	 * From a worker thread: waits until the message is closed.
	 */
	public static void showMessageModal(Activity activity, String title, String message) {
		create(title, message, false, null).showModal(activity);
	}

	public static void showError(Activity activity, String title, String message) {
		// Shown through the blocking form, so like showMessageModal it is meant for a worker
		// thread.
		showMessageModal(activity, title, message);
	}
}
