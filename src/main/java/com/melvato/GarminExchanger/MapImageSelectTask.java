/*
 * Asks for a map image file and uploads it through device. Cancelling the chooser returns RcOk
 * without contacting the device.
 */
package com.melvato.GarminExchanger;

import melvato.garmin.GarminUsb;
import melvato.tools.FileChooserDialog;

class MapImageSelectTask extends DeviceTask {

	MapImageSelectTask(MainActivity parentActivity_, GarminUsb device_) {
		super(parentActivity_, device_);
	}

	@Override
	GarminUsb.ResultCode performCommand() {
		GarminUsb.ResultCode rc = GarminUsb.ResultCode.RcOk;
		FileChooserDialog dialog = FileChooserDialog.newInstance(
			"Select map image file", "MAP_IMAGE", null, false, null);
		if (dialog.showModal(activity)){
			showProgress();
			rc = device.uploadFile(dialog.getSelectedPath());
		}
		return rc;
	}
}
