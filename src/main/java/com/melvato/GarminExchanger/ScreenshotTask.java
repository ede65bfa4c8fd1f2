/*
 * Fetches a screenshot from the device in the background. After the base cleanup it shows the
 * image in a ScreenshotDialog, or an error message if no bitmap came back.
 */
package com.melvato.GarminExchanger;

import android.graphics.Bitmap;

import melvato.garmin.GarminUsb;
import melvato.garmin.GarminUsb.ResultCode;
import melvato.tools.ConfirmDialog;

class ScreenshotTask extends DeviceTask
{
	ScreenshotTask(MainActivity activity, GarminUsb device)
	{
		super(activity, device);
	}

	@Override
 	ResultCode performCommand()
 	{
 		showProgress();
 		return device.downloadScreenshot();
 	}

	@Override
	protected void finish(Void result)
	{
		super.finish(result);
		
		// this.result is the code stored by runCommand; the parameter is always null.
		if ( this.result == ResultCode.RcOk )
		{
			Bitmap bmp = device.getScreenshot();
			if ( bmp == null )
				ConfirmDialog.showMessage(activity, null, "Error!", null);
			else
			{
				ScreenshotDialog dlg = ScreenshotDialog.newInstance(bmp);
				dlg.show(activity.getFragmentManager(), "screenshot");
			}
		}			
	}
}
