/*
 * Lists the routes of a GpxFile by name and opens a route-mode WaypointListDialog for the points
 * of the tapped route. The adapter reads gpxFile.rtes afresh on every call, so rows match the file
 * as it is when they are drawn. When the dialog is destroyed it asks MainActivity to refresh, so
 * edits made in the nested waypoint dialogs reach the main screen.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import melvato.geo.gpx.GpxFile;

public class RouteListDialog extends DialogFragment 
	implements MenuItem.OnMenuItemClickListener {

	GpxFile gpxFile;
	/**
	 * Holds the position of the last tapped row, which is also its index in gpxFile.rtes because
	 * rows map one to one onto routes.
	 */
	int selectedRouteIndex;
	RouteAdapter adapter;
	
	void setGpxFile(GpxFile gpxFile_){
		gpxFile = gpxFile_;
	}
	
	/**
	 * gpxFile is held only in a field and not in the fragment arguments, so only an instance built
	 * here has it.
	 */
	static public RouteListDialog newInstance(GpxFile gpxFile_){
		RouteListDialog dlg = new RouteListDialog();
		dlg.setGpxFile(gpxFile_);
		return dlg;
	}
	
	@Override 
	public void onDestroy(){
		// The cast means this dialog can only be hosted by MainActivity.
		super.onDestroy();
		((MainActivity)getActivity()).refreshUi();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ViewGroup rteLayout = (ViewGroup)
				getActivity().getLayoutInflater().inflate(R.layout.rte_list_dlg, null);
		adapter = new RouteAdapter(getActivity());
		
		final ListView rteList = (ListView)rteLayout.findViewById(R.id.rteList);
		rteList.setAdapter(adapter);
		rteList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> list, View arg1, int selectedIndex,
					long arg3) {
				selectedRouteIndex = selectedIndex;
				WaypointListDialog.newInstance(gpxFile, 
						gpxFile.rtes.get(selectedRouteIndex).pnts, WaypointListDialog.WptMode.EMode_RTE)
					.show(getActivity().getFragmentManager(), "dialog");
			}});
		
		Button btOk = (Button) rteLayout.findViewById(R.id.btClose);
		btOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
			}});
		
		registerForContextMenu(rteList);
		
		builder.setView(rteLayout);
		builder.setTitle("Route list");
		
		return builder.create();
	}

	@Override
	public boolean onMenuItemClick(MenuItem arg0) {
		return false;
	}
	
	
	class RouteAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;

		RouteAdapter(Context context_){
			context = context_;
			inflater = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return gpxFile.rtes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			// Reuses the recycled row when the list supplies one and inflates a new row only when
			// none is given.
			if (rowView == null){
				rowView = inflater.inflate(R.layout.rte_row, parent, false);
			}
			String name = gpxFile.rtes.get(position).name;
			TextView txt = (TextView)rowView.findViewById(R.id.name);
			txt.setText(name);

			return rowView;
		}
	}	
}
