/*
 * Builds a thinned copy of one track and appends it to the same GPX file, leaving the source track
 * unchanged. setTrack supplies the file, the source index and the list adapter before the dialog
 * is shown. onCreateDialog proposes a free name derived from the source name. On save, the points
 * of all source segments are passed to TrackReducer.reduce with the scaled factor. The new track
 * is added at the end of file.trks, and the shared adapter is notified so the list shows it.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import melvato.geo.TrackReducer;
import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;

import java.util.ArrayList;

public class TrackOptimizeDialog extends DialogFragment {
		GpxTrk track;
		GpxFile file;
		EditText nameEdit;
		EditText factorEdit;
		BaseAdapter adapter;
		

		@SuppressLint("InflateParams")
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
	    	RelativeLayout rl=(RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.trk_optimize_dlg, null);
	    	builder.setView(rl);
	    	builder.setTitle("Optimize track");
	    	nameEdit=(EditText) rl.findViewById(R.id.edName);
	        Button okBt=(Button) rl.findViewById(R.id.btSave);
	        factorEdit=(EditText) rl.findViewById(R.id.faktor);
	        // Suggests the source name plus _new, numbered if that is taken; for example Walk_new1
	        // when Walk_new already exists.
	        nameEdit.setText(TrackUtils.uniqueName(file, track.name+"_new",0));
	        okBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The entered value is divided by 30, so 15 becomes 0.5. With an empty or
					// non-numeric value nothing is made and the dialog stays.
					Double dFactor;
					try {
						dFactor=Double.parseDouble(factorEdit.getText().toString())/30.0;
					} catch (NumberFormatException e) {
						return;
					}
					GpxTrk reducedTrk=new GpxTrk();
					reducedTrk.name=nameEdit.getText().toString();
					// Points are copied in segment order, so the breaks between the source
					// segments are lost.
					ArrayList<GpxWpt> pts=new ArrayList<GpxWpt>();
				    for (GpxTrkSeg seg : track.segs) {
				    	pts.addAll(seg.pnts);
					}
				    // all points of the track are reduced into a single segment
				    GpxTrkSeg seg=new GpxTrkSeg();
				    seg.pnts=TrackReducer.reduce(pts,dFactor);
				    reducedTrk.segs.add(seg);
				    file.trks.add(reducedTrk);
				    adapter.notifyDataSetChanged();
					dismiss();					
				}
			});

	        return builder.create();
        }
   		
   		void setTrack(GpxFile file,int n,BaseAdapter adapter){
   			track=file.trks.get(n);
   			this.file=file;
   			this.adapter=adapter;
   		}
	   
}
