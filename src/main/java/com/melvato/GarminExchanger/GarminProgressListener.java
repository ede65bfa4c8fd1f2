/*
 * Forwards device callbacks to the activity and posts each UI change through runOnUiThread. State
 * changes always refresh the UI. Transfer callbacks act only while the activity has a progress
 * dialog; DeviceTask.showProgress creates that dialog and DeviceTask.finish clears it.
 */
package com.melvato.GarminExchanger;

import android.app.ProgressDialog;

import melvato.garmin.DeviceListener;

class GarminProgressListener implements DeviceListener
{
	MainActivity activity;
	
	public GarminProgressListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onStateChanged(final boolean connected) 
	{
		activity.runOnUiThread(
		    new Runnable() 
		    {
		        public void run()
		        {
		        	activity.refreshUi();
			    }
			}
		); 
	}

	@Override
	public void onTransferStart(final boolean download, final int steps) 
	{
		// Acts only when a task has already shown its spinner. The activity is then asked to build
		// a horizontal dialog in its place, with steps as the maximum.
		if ( activity.progressDialog == null )
			return;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.createProgressDialog(ProgressDialog.STYLE_HORIZONTAL, (download?"Downloading ...":"Uploading ..."), "");
				activity.progressDialog.setMax(steps);
				activity.progressDialog.show();
			}
		});
	}

	@Override
	public void onDone() 
	{
		if ( activity.progressDialog == null )
			return;
	}

	@Override
	public void onProgress(final int progress) 
	{
		if ( activity.progressDialog == null )
			return;
		
		activity.runOnUiThread(new Runnable() 
		{
	        public void run()
	        {
	        	// Checked again on the UI thread because the dialog can be dismissed and nulled
	        	// between posting this runnable and running it.
	        	if ( activity.progressDialog != null )
	        	{

	        		activity.progressDialog.incrementProgressBy(progress);
	        		activity.progressDialog.setProgress(progress);  
	        	}
		    }
		});
	}

	@Override
	public void onMessage(final String msg) 
	{
		if ( activity.progressDialog == null )
			return;

		activity.runOnUiThread(new Runnable() 
		{
	        public void run()
	        {
	        	if ( activity.progressDialog != null )
	        		activity.progressDialog.setMessage(msg);
	        }
		});
	}	
}
