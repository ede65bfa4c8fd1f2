/*
 * Base AsyncTask for work on a GPX file; it disables the activity's buttons before running and
 * refreshes the UI afterwards. showProgress and hideProgress post the activity's spinner dialog on
 * and off through the UI thread, so a subclass can call them from doInBackground.
 */
package com.melvato.GarminExchanger;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import melvato.geo.gpx.GpxFile;

abstract class ProgressTask extends AsyncTask<Void, Void, Void>
{
	GpxFile file;
	MainActivity activity;
	
	ProgressTask(MainActivity activity, GpxFile file)
	{
		this.activity = activity;
		this.file = file;
	}
	
 	protected void finish(Void result)
 	{
 		activity.refreshUi();
 		super.onPostExecute(result);
  	}
 	
 	@Override
 	protected void onPreExecute()
 	{
 		activity.disableButtons();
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

 	void hideProgress()
 	{
 		activity.runOnUiThread(new Runnable()
 		{
 			@Override
 			public void run()
 			{
 				// Expects showProgress to have created the dialog first.
 				activity.progressDialog.dismiss();
 			}
 		});
 	}
 	
 	@Override
 	protected void onPostExecute(Void result) 
 	{
 		finish(result);
 	}
}
