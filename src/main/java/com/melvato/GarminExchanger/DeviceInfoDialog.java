/*
 * Dialog that shows Garmin device details and Android build data and offers to send the same text
 * by email. onCreateDialog fills the info field and renders it as HTML, with newlines turned into
 * br tags. The email button passes the plain info text to an ACTION_VIEW mailto intent through a
 * chooser. Both buttons close the dialog.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class DeviceInfoDialog extends DialogFragment
{
	String info;
	
	/**
	 * Builds four newline-terminated lines: os.version with the build incremental, SDK level,
	 * device, and model with product. The caller later turns the newlines into br tags.
	 */
	String buildDeviceInfo()
	{
		String result = "";
		
		result += "OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")\n";
		result += "OS API Level: " + android.os.Build.VERSION.SDK_INT + "\n";
		result += "Device: " + android.os.Build.DEVICE + "\n";
		result += "Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")\n";
		
		return result;
	}
	
	@Override
	@SuppressLint("InflateParams") 	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dev_info_dlg, null);
		builder.setView(layout);
		builder.setTitle("Device information");
		
		Button btnClose = (Button)layout.findViewById(R.id.btClose); 
    	Button btnEmail = (Button)layout.findViewById(R.id.btEmail); 
    	TextView textView = (TextView)layout.findViewById(R.id.txt);
    	
    	// info is filled only when MyApplication.instance.garmin is non-null.
    	if ( MyApplication.instance.garmin != null )
    		info = "Garmin information:\n" + MyApplication.instance.garmin.deviceInfo.toString() + "\n\nAndroid Information:\n" + buildDeviceInfo();

    	
    	// The bold heading appears only on screen; the emailed text is the raw info string without
    	// it.
    	textView.setText(Html.fromHtml("<b><u>PLEASE SEND ME THIS INFORMATION :)</u></b><br><br>" + info.replaceAll("\n", "<br>")));
    	
    	btnClose.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view) 
			{
				dismiss();
			}
		});
    	
    	btnEmail.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view) 
			{
				// If no activity can handle the intent, the exception is swallowed and the dialog
				// still closes below.
				try
				{
					Intent email = new Intent();
					email.setAction(Intent.ACTION_VIEW); 
					String uriText = "mailto:feedback@devinfo.example";
					email.setData(Uri.parse(uriText));
					email.putExtra(Intent.EXTRA_SUBJECT, "Device information");
					email.putExtra(Intent.EXTRA_TEXT, info);
					startActivity(Intent.createChooser(email, "Send email..."));	
				}
				catch ( android.content.ActivityNotFoundException ex ) 
				{
				}
					
				dismiss();
			}
    	});
		
        return builder.create();
	}	
}
