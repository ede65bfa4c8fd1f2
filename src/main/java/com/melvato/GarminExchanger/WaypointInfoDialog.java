/*
 * Shows one waypoint's symbol, name, coordinates and optional details, taken from the list
 * dialog's selected entry. setListDialog must be called before the dialog is shown, because
 * onCreateDialog reads the list, selectedIndex and coordinate format from that dialog.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melvato.garmin.SymbolTable;
import melvato.geo.gpx.GpxWpt;

public class WaypointInfoDialog extends DialogFragment implements View.OnClickListener 
{
	WaypointListDialog listDialog;
	Button okButton;

	@Override
	public void onClick(View v) 
	{
		dismiss();
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.wpt_info_dlg, null);
		okButton = (Button)layout.findViewById(R.id.btOkWptDlg);
		okButton.setOnClickListener(this);

		// selectedIndex is set by the list dialog's item click just before this dialog is shown.
		GpxWpt wpt = listDialog.waypoints.get(listDialog.selectedIndex); 

		ImageView imgView = (ImageView)layout.findViewById(R.id.imgWptDlg);
		// The symbol name is turned into a code. SymbolResources maps code 0 to the default
		// symbol, and maps code 7, for example, to the drawable symb_00007.
		int resId = SymbolResources.getSymbolResId(getActivity(), SymbolTable.getSymbolCode(wpt.sym));
		imgView.setImageResource(resId);

		TextView text;
		text = (TextView)layout.findViewById(R.id.txtWptName);
		text.setText(wpt.name);

		// Coordinates are formatted in the list dialog's geoFormat.
		String s = "Lat:"+CoordinateFormat.formatLatitude(wpt.lat, listDialog.geoFormat) +
		           "\nLon:"+CoordinateFormat.formatLongitude(wpt.lon, listDialog.geoFormat)+"\n";

		// Each detail line is added only when its field is non-null; the elevation line gets an
		// extra blank line before it.
		if ( wpt.ele != null )
			s += "\nEle:"+wpt.ele + "\n";

		if ( wpt.time != null )
			s+= "Time:"+wpt.time+"\n";

		if ( wpt.desc != null )
			s+= "Descr:"+wpt.desc+"\n";

		if ( wpt.cmt != null )
			s+= "Comments:"+wpt.cmt+"\n";

		text = (TextView)layout.findViewById(R.id.txtWptDlg);
		text.setText(s);

		builder.setTitle("Waypoint info");
		builder.setView(layout);

		return builder.create();
	}

	void setListDialog(WaypointListDialog d)
	{
		listDialog = d;
	}
}
