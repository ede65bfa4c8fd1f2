/*
 * Shows a dialog that renames one track of a GPX file in place. The caller first passes in the
 * file, the track index and the list adapter through setTrack. onCreateDialog then fills the name
 * field from that track. The save button writes the text back into the same GpxTrk object,
 * refreshes the adapter so the list row shows the new name, and closes the dialog.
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

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxTrk;

public class TrackEditDialog extends DialogFragment {
		GpxTrk track;
		EditText nameEdit;
		BaseAdapter adapter;
		

		@SuppressLint("InflateParams")
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
	    	RelativeLayout rl=(RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.trk_edit_dlg, null);
	    	builder.setView(rl);
	    	builder.setTitle("Track Properties");
	    	nameEdit=(EditText) rl.findViewById(R.id.edName);
	        Button okBt=(Button) rl.findViewById(R.id.btSave);
	        nameEdit.setText(track.name);
	        okBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					track.name=nameEdit.getText().toString();
					adapter.notifyDataSetChanged();
					dismiss();					
				}
			});

	        return builder.create();
        }
   		
   		/**
   		 * Must run before the dialog is shown, because onCreateDialog reads track; n must be a
   		 * valid index into file.trks.
   		 */
   		void setTrack(GpxFile file,int n,BaseAdapter adapter){
   			track=file.trks.get(n);
   			this.adapter=adapter;
   		}
	   
}
