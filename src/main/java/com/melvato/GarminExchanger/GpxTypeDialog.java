/*
 * Modal dialog that lets the user tick which GPX data types to transfer, offering only the types
 * present in the flags it was created with. create stores the title and flags. onCreateDialog
 * inflates the layout, binds the three check boxes and presets them from the flags. The confirm
 * button records a true result before dismissing, so the caller can then read getSelectedTypes.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import melvato.geo.gpx.GpxFile;
import melvato.tools.ModalDialog;

/**
 * Modal chooser for which GPX parts to transfer. Both the flags passed in and getSelectedTypes use
 * the bits GpxFile.TRK, WPT and RTE.
 */
public class GpxTypeDialog extends ModalDialog
{
	String title;
	CheckBox waypointsBox;
	CheckBox tracksBox;
	CheckBox routesBox;
	/**
	 * Bit set of GpxFile type bits; only the bits set here get an enabled, pre-checked box.
	 */
	int flags;
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.what_gpx_type, null);
		builder.setView(layout);
		
		Button button = (Button)layout.findViewById(R.id.btWhatType); 
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				GpxTypeDialog.this.setResult(true);
				dismiss();
			}
		});
		
		builder.setTitle(title);
		
		waypointsBox = (CheckBox)layout.findViewById(R.id.cbWhatTypeWaypoints);
		tracksBox = (CheckBox)layout.findViewById(R.id.cbWhatTypeTracks);
		routesBox = (CheckBox)layout.findViewById(R.id.cbWhatTypeRoutes);
		
		// Example: flags WPT|TRK leave waypoints and tracks enabled and checked and routes
		// disabled, so getSelectedTypes can give at most WPT|TRK.
		if ( (flags & GpxFile.WPT) != 0 )
		{
			waypointsBox.setEnabled(true);
			waypointsBox.setChecked(true);
		}
		else
			waypointsBox.setEnabled(false);
		
		if ( (flags & GpxFile.TRK) != 0 )
		{			
			tracksBox.setEnabled(true);
			tracksBox.setChecked(true);
		}
		else
			tracksBox.setEnabled(false);
		
		if ( (flags & GpxFile.RTE) != 0 )
		{					
			routesBox.setEnabled(true);	
			routesBox.setChecked(true);
		}
		else
			routesBox.setEnabled(false);

		return builder.create();		
	}
	
	/**
	 * Sets the fields directly rather than through fragment arguments; the boxes stay null until
	 * the dialog is created.
	 */
	static GpxTypeDialog create(String title, int flags)
	{
		GpxTypeDialog dlg = new GpxTypeDialog();
		dlg.flags = flags;
		dlg.title = title;
		return dlg;
	}
		
	/**
	 * Valid only after onCreateDialog has bound the boxes. For example, waypoints plus routes
	 * checked gives WPT|RTE.
	 */
	int getSelectedTypes()
	{
		int result = 0;
		if ( waypointsBox.isChecked() )
			result |= GpxFile.WPT;
		if ( tracksBox.isChecked() )
			result |= GpxFile.TRK;
		if ( routesBox.isChecked() )
			result |= GpxFile.RTE;
		return result;
	}
}
