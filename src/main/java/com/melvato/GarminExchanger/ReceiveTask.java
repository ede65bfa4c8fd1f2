/*
 * Downloads chosen GPX data from the device into the file, after optionally clearing what is
 * already loaded. It asks for confirmation before deleting, asks which types to receive, shows the
 * spinner and downloads. It then broadcasts ACTION_SYNC so listeners reload.
 */
package com.melvato.GarminExchanger;

import android.content.Intent;

import melvato.garmin.GarminUsb;
import melvato.garmin.GarminUsb.ResultCode;
import melvato.geo.gpx.GpxFile;
import melvato.tools.ConfirmDialog;

class ReceiveTask extends DeviceTask
{
	private GpxFile file;
	
	ReceiveTask(MainActivity activity, GarminUsb device, GpxFile file)
	{
		super(activity, device);
		this.file = file;
	}
	
 	@Override
 	ResultCode performCommand()
 	{
 		if ( file.isEmpty() == false )
 		{
 	    	if ( ConfirmDialog.confirm(activity, null, "Delete all loaded data?") == true )
 	    	{
 	    		file.clear();
 	    		activity.sendBroadcast(new Intent("ACTION_SYNC"));
 	    	}
 		}
 		
 		GpxTypeDialog dlgType = GpxTypeDialog.create("What to receive from Garmin?", GpxFile.ALL);
 		// Cancelling the dialog or ticking nothing counts as success, so no error message appears.
 		if ( dlgType.showModal(activity) == false || dlgType.getSelectedTypes() == 0 )
 			return ResultCode.RcOk;
 		
 		showProgress();
 		ResultCode result = device.downloadData(file, dlgType.getSelectedTypes());
 		activity.sendBroadcast(new Intent("ACTION_SYNC"));
 		return result;
 	}
}
