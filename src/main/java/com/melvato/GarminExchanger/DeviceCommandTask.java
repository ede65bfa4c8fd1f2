/*
 * Device task whose command only calls connect on the device and then returns RcOk, whatever
 * connect did.
 */
package com.melvato.GarminExchanger;

import melvato.garmin.GarminUsb;
import melvato.garmin.GarminUsb.ResultCode;

class DeviceCommandTask extends DeviceTask
{
	DeviceCommandTask(MainActivity activity, GarminUsb device)
	{
		super(activity, device);
	}
	
 	@Override
 	ResultCode performCommand()
 	{
 		device.connect();
 		return ResultCode.RcOk;
 	}
}
