package com.melvato.GarminExchanger;

import melvato.garmin.GarminUsb;
import melvato.garmin.GarminUsb.ResultCode;
import melvato.geo.gpx.GpxFile;

class SendTask extends DeviceTask
{
	private GpxFile file;
	
	SendTask(MainActivity activity, GarminUsb device, GpxFile file)
	{
		super(activity, device);
		this.file = file;
	}
	
 	@Override
 	ResultCode performCommand()
 	{
 		// A type is offered only when it has data. Routes also need navigation support and tracks
 		// need track transfer support.
 		int flags = 0;
 		
 		if ( file.wpts.size() != 0 )
 			flags |= GpxFile.WPT;

 		if ( file.rtes.size() != 0 && device.supportsNavi() )
 			flags |= GpxFile.RTE;

 		if ( file.trks.size() != 0 && device.supportsTrackTransfer() )
 			flags |= GpxFile.TRK;

 		GpxTypeDialog dlgType = GpxTypeDialog.create("What to send to Garmin?", flags);
 		// Cancelling, or selecting nothing, ends the task as RcOk without uploading.
 		if ( dlgType.showModal(activity) == false || dlgType.getSelectedTypes() == 0 )
 			return ResultCode.RcOk;
 		
 		showProgress();
 		return device.uploadData(file, dlgType.getSelectedTypes());
 	}
}
