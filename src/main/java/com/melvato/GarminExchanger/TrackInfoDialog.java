/*
 * Shows a summary of the track selected in a TrackListDialog: its name, a colour swatch and
 * statistics from GpxTrkInfo.getInfo. setSelection must be called before the dialog is shown,
 * because onCreateDialog reads selection.trackFile and selection.selected immediately. Each
 * optional statistic is printed only when present, so the text grows or shrinks with what the
 * track contains.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkInfo;

import java.text.SimpleDateFormat;

public class TrackInfoDialog extends DialogFragment {

	TrackListDialog selection;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		RelativeLayout pointLayout = (RelativeLayout)
				getActivity().getLayoutInflater().inflate(R.layout.tracks_info_dlg, null);
		//Buttons
		Button btClose = (Button)pointLayout.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// Throws if selection.selected is outside trks, so the selection must point at an existing
		// track.
		GpxTrk trk = selection.trackFile.trks.get(selection.selected);

		TextView txt = (TextView)pointLayout.findViewById(R.id.txtTrkRowName);
		txt.setText(trk.name);
		// Every track gets the colour from GpxTrk.clr_default_color. A white result leaves the
		// swatch with the background set in the layout.
		int color = TrackUtils.colorForIndex(GpxTrk.clr_default_color);
		if (color != Color.WHITE){
			txt = (TextView)pointLayout.findViewById(R.id.trkColor);
			txt.setBackgroundColor(color);
		}

		// The default locale decides the month names in the From and To lines.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		GpxTrkInfo info = GpxTrkInfo.getInfo(trk);
		StringBuilder trackInfo = new StringBuilder();
		if (info.starTime != null){
			trackInfo.append(String.format("From:" + sdf.format(info.starTime) + "\n"));
		}
		if (info.stopTime != null){
			trackInfo.append(String.format("To:" + sdf.format(info.stopTime) + "\n"));
		}
		// Treats duration as seconds and prints it as h:mm:ss. For 3725, the seconds are 3725 % 60
		// = 5 and the total minutes are 62, giving 2 minutes and 1 hour, so the line reads
		// 1:02:05.
		if (info.duration > 0){
			int secs = info.duration;
			int seconds = secs % 60;
			int totalMinutes = secs / 60;
			int minutes = totalMinutes % 60;
			int hours = totalMinutes / 60;
			trackInfo.append(String.format("Time taken:%d:%02d:%02d\n", hours, minutes, seconds));
		}
		// Dividing length by 1000 to print km means length is taken to be in metres.
		trackInfo.append(String.format("Total distance:%.3f km\n", info.length / 1000.0));
		// Speeds are also divided by 1000 and labelled km/h, so they are treated as metres per
		// hour.
		if (info.minSpeed != null){
			trackInfo.append(String.format("Minimum Speed:%.3f km/h\n", 
					info.minSpeed / 1000.0));
		}
		if (info.maxSpeed != null){
			trackInfo.append(String.format("Maximim Speed:%.3f km/h\n", 
					info.maxSpeed / 1000.0));
		}
		if (info.averageSpeed != null){
			trackInfo.append(String.format("Average Speed:%.3f km/h\n", 
					info.averageSpeed / 1000.0));
		}
		if (info.minEle != null){
			trackInfo.append(String.format("Minimum Altitude:%.1f m\n", info.minEle));
		}
		if (info.maxEle != null){
			trackInfo.append(String.format("Maximum Altitude:%.1f m\n", info.maxEle));
		}
		// Point and segment counts are always printed, even when they are zero.
		trackInfo.append(String.format("Points:%d\nSegments:%d\n", info.pointNum, info.segNum));
		txt = (TextView)pointLayout.findViewById(R.id.txtDescr);
		txt.setText(trackInfo);
		builder.setView(pointLayout);
		builder.setTitle("Track information");
		// Create the AlertDialog object and return it
		return builder.create();
	}

	void setSelection(TrackListDialog selection_){
		selection = selection_;
	}

}
