/*
 * Lets the user choose degree, minute or second display by writing the choice straight into
 * host.geoFormat and asking the listener to refill its fields. setHostAndListener must be called
 * before the dialog is shown, because onCreateDialog reads host immediately.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class CoordinateFormatDialog extends DialogFragment {

	WaypointListDialog host;
	FormatChangeListener listener;

	void setHostAndListener(WaypointListDialog host_, FormatChangeListener listener_){
		host = host_;
		listener = listener_;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout fmtLayout = (LinearLayout)
			getActivity().getLayoutInflater().inflate(R.layout.fmt_coordinate_dlg, null);
		builder.setView(fmtLayout);
		builder.setTitle("Coordinate format");
		RadioGroup rGr = (RadioGroup) fmtLayout.findViewById(R.id.fmtGroups);
		Button btOk = (Button) fmtLayout.findViewById(R.id.btOk);
		// Preselects the radio button that matches the current format; an unrecognised value
		// leaves none checked.
		switch(host.geoFormat){
		case Location.FORMAT_DEGREES:
			rGr.check(R.id.fmt0);
			break;
		case Location.FORMAT_MINUTES:
			rGr.check(R.id.fmt1);
			break;
		case Location.FORMAT_SECONDS:
			rGr.check(R.id.fmt2);
			break;
		}
		// The listener is attached after the preselection, so the check() calls above do not apply
		// a format or dismiss the dialog.
		rGr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.fmt0: host.geoFormat = Location.FORMAT_DEGREES;
					break;
				case R.id.fmt1: host.geoFormat = Location.FORMAT_MINUTES;
					break;
				case R.id.fmt2: host.geoFormat = Location.FORMAT_SECONDS;
					break;
				default: host.geoFormat = Location.FORMAT_DEGREES;
				}
				// Picking an option applies it and closes the dialog at once. The OK button is
				// needed only when the user keeps the current format.
				listener.fillFields(null);
				dismiss();
			}
		});

		btOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();}});
		return builder.create();
	}
}
