/*
 * Counts whole days since this app's package was first installed and warns about a 15-day trial.
 * showTrialWarning picks one of two dialogs. While days remain, it shows a TrialDialog whose OK
 * passes true to the given ConfirmListener and whose other button starts the purchase flow. Once
 * none remain, it shows a non-cancelable alert that offers purchase or closes the activity.
 */
package com.melvato.GarminExchanger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import melvato.tools.AppLog;
import melvato.tools.ConfirmDialog;

public class TrialDialog extends DialogFragment {
	ConfirmDialog.ConfirmListener callback;
	BillingManager proListener;
	private String message;
	
	static int getInstallDays(MainActivity activity){
		long installed=0;
		try {
			installed=activity.getPackageManager().getPackageInfo("com.melvato.GarminExchanger", 0).firstInstallTime;				
		} catch (PackageManager.NameNotFoundException e) { }
		
		// Integer division truncates, so 47 hours since install counts as 1 day.
		return (int)((System.currentTimeMillis()-installed)/1000/60/60/24);
	}
	
	static void showTrialWarning(final MainActivity activity,final BillingManager proListener, ConfirmDialog.ConfirmListener lst){
		int days=getInstallDays(activity);
		AppLog.debug("Days:"+days);
		// Remaining days, floored at zero: 3 days installed gives 12, and 20 gives 0.
		days=15-days;
		if(days<0) days=0;
		if(days<=0){
			//trial has expired: offer purchase or exit
			new AlertDialog.Builder(activity)
			.setTitle("Warning!")
			.setMessage(activity.getString(R.string.trialExpired))
			.setCancelable(false)
			.setNegativeButton("Buy PRO versions", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(proListener!=null) proListener.launchPurchaseFlow();
				}
			})
			.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();	
				}
			})
			.show();
		}else{
			TrialDialog dlg=new TrialDialog();
			dlg.proListener=proListener;
			dlg.callback=lst;
			// The format string receives the trial length 15 and the remaining days.
			dlg.message=String.format(activity.getString(R.string.GpsSvcWarning),15,days);
			dlg.show(activity.getFragmentManager(), "trial");
		}		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity())
		.setTitle("Warning!")
		.setMessage(message)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onConfirm(true); 
			}
		}).setCancelable(false)
		.setNegativeButton("Buy PRO versions", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				proListener.launchPurchaseFlow();
			}
		});
		// Made non-cancelable on the fragment as well, so back or outside taps cannot close it
		// without choosing a button.
		this.setCancelable(false);
		return builder.create();
	}

}
