/*
 * Base class for Garmin device operations run as an AsyncTask. onPreExecute disables the
 * activity's buttons. doInBackground calls the subclass's performCommand on a worker thread and
 * stores the code it returns in result. onPostExecute refreshes the UI and removes any progress
 * dialog. Subclasses may call showProgress to post a spinner from the worker thread.
 */
package com.melvato.GarminExchanger;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import melvato.garmin.GarminUsb;
import melvato.garmin.GarminUsb.ResultCode;
import melvato.tools.ConfirmDialog;

abstract class DeviceTask extends AsyncTask<Void, Void, Void>
{
	GarminUsb device;
	MainActivity activity;
	ResultCode result;
	
	DeviceTask(MainActivity activity, GarminUsb device)
	{
		this.activity = activity;
		this.device = device;
	}
	
	@Override
	protected void onPreExecute()
	{
		activity.disableButtons();
	}
		
	protected Void runCommand(Void... param)
	{
		result = performCommand();
		// Every non-OK code produces a message; codes other than the two named ones fall back to
		// the generic communication text.
		if ( result != ResultCode.RcOk  )
		{
			String rcText = "Communication error";
			if ( result == ResultCode.RcDevNotFound )
				rcText = "Garmin device not found";
			else if ( result == ResultCode.RcUnsupportedDev )
				rcText = "Unsupported device";
			ConfirmDialog.showMessageModal(activity, null, rcText);
		}

		return null;
	}
	
	@Override
	protected Void doInBackground(Void... param) { return runCommand(param); }

	abstract ResultCode performCommand();
	
 	protected void finish(Void result)
 	{
 		activity.refreshUi();
 		if ( activity.progressDialog != null )
 			activity.progressDialog.dismiss();
 		// Nulled so that the progress listener, which checks this field, stops updating a
 		// dismissed dialog.
 		activity.progressDialog = null;
  	}
 	
 	void showProgress()
 	{
 		activity.runOnUiThread(new Runnable()
 		{
 			@Override
 			public void run()
 			{
 	 			activity.createProgressDialog(ProgressDialog.STYLE_SPINNER, null, "Please wait");
 	 			activity.progressDialog.show();
 			}
 		});
 	}

 	@Override
 	protected void onPostExecute(Void result) 
 	{
 		finish(result);
 	}
}
