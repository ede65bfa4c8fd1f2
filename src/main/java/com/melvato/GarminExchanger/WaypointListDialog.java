/*
 * Lists the waypoints of a GPX file with their symbols and lets the user view, add, edit, delete,
 * reorder, sort and transliterate them. The waypoint list is held by reference and edited in
 * place. The same list goes to the info dialog and the waypoint editor, along with the adapter
 * that redraws the rows. selectedIndex is the shared cursor: a tap or a long press sets it, and
 * the info dialog and the menu actions read it. Closing the dialog refreshes the main activity and
 * saves the coordinate format.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import melvato.garmin.SymbolTable;
import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxWpt;
import melvato.tools.Transliterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class WaypointListDialog extends DialogFragment implements OnMenuItemClickListener
{
	GpxFile	gpxFile;
	ArrayList<GpxWpt> waypoints;
	WaypointAdapter adapter;
	/**
	 * Position of the tapped or long-pressed row; -1 when the context menu has no adapter info.
	 */
	int	selectedIndex;
	WptMode mode;
	/**
	 * The coordinate format, read from the settings when the object is constructed; the format
	 * dialog changes it and onDestroy stores it.
	 */
	int geoFormat = MyApplication.instance.settings.getGeoFormat();
	
	/**
	 * EMode_WPT picks the full waypoint menu; any other mode picks the second menu resource.
	 */
	enum WptMode {EMode_WPT, EMode_RTE};
	
	void setup(GpxFile gpxFile, ArrayList<GpxWpt> waypoints, WptMode mode)
	{
		this.gpxFile = gpxFile;
		this.waypoints = waypoints;
		this.mode = mode;
	}
	
	/**
	 * Use this rather than the constructor, so the list and mode are set before the dialog is
	 * built.
	 */
	public static WaypointListDialog newInstance(GpxFile gpxFile, ArrayList<GpxWpt> waypoints, WptMode mode)
	{
		WaypointListDialog f = new WaypointListDialog();
		f.setup(gpxFile, waypoints, mode);
		return f;
	}
	
	@Override
	@SuppressLint("InflateParams") 	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.wpt_list_dlg, null);
		adapter = new WaypointAdapter(getActivity());
		ListView list = (ListView)layout.findViewById(R.id.wptList); 
		list.setAdapter(adapter);
			
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Stored before the info dialog is shown, because that dialog reads this index to
				// pick its waypoint.
				selectedIndex = position;

				WaypointInfoDialog infoDialog = new WaypointInfoDialog();
				infoDialog.setListDialog(WaypointListDialog.this);
				infoDialog.show(getActivity().getFragmentManager(), "aa");
			}
		});
		
		Button button = (Button)layout.findViewById(R.id.btWptListNew); 
		button.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Index -1 is passed for a new entry, the same as the context menu's New item.
				openWaypointEditor(-1);
			}
		}); 
				
		button = (Button)layout.findViewById(R.id.btWptListClose); 
		button.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		}); 
		
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(list); 
		
		builder.setView(layout);
		builder.setTitle("Waypoints list");

		return builder.create();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		if ( info != null )
			selectedIndex = info.position;
		else
			selectedIndex = -1;
		
		MenuInflater inflater = getActivity().getMenuInflater();
		if ( mode == WptMode.EMode_WPT )
			inflater.inflate(R.menu.wpt_list_menu, menu);
		else			
			inflater.inflate(R.menu.wpt_list_menu2, menu);

		for ( int i = 0; i < menu.size(); i++ )
		{
			MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(this);
		}
	}
	
	/**
	 * Reads straight from the waypoints list, so it must be notified after every change to that
	 * list.
	 */
	class WaypointAdapter extends BaseAdapter
	{
		Context context;
		LayoutInflater inflater;

		WaypointAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		@Override
		public int getCount() 
		{
			return waypoints.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Items and ids are not used; getView builds each row from waypoints by position.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;

			// Recycled row views are reused; a row is inflated only when none is passed in.
			if ( view == null )
				view = inflater.inflate(R.layout.waypoints_row, parent, false);

			GpxWpt wpt = waypoints.get(position);

			TextView name = (TextView)view.findViewById(R.id.wptName); 
			name.setText(wpt.name);

			TextView description = (TextView)view.findViewById(R.id.wptDescr); 
			description.setText(wpt.getText());

			ImageView imgView = (ImageView)view.findViewById(R.id.wptIcon);
			int resId = SymbolResources.getSymbolResId(getActivity(), SymbolTable.getSymbolCode(wpt.sym));
			imgView.setImageResource(resId);

			return view;
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Refreshes the main view and stores the coordinate format.
		super.onDestroy();
		((MainActivity)getActivity()).refreshUi();
		MyApplication.instance.settings.setGeoFormat(geoFormat);
	}
	
	void openWaypointEditor(int idx)
	{
		// The editor gets the same list and adapter so that it can change the list and refresh the
		// rows; idx -1 is the new-entry case.
		FormatChangeListener listener = new FormatChangeListener();
    	listener.init(waypoints, idx, adapter, this);
		listener.show(getActivity().getFragmentManager(), "aa");
	}
	
	/**
	 * Called after edits that change the loaded data, so that the main activity's view is
	 * refreshed.
	 */
	void clearChanged()
	{
		((MainActivity)getActivity()).refreshUi();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch ( item.getItemId() )
		{
			case R.id.wptListNew:
				openWaypointEditor(-1);
			break;
			
			case R.id.wptListEdit:
				openWaypointEditor(selectedIndex);
			break;

			case R.id.wptListDel:
				// Removes by index, so selectedIndex must point at a row.
				waypoints.remove(selectedIndex);
				clearChanged();
				adapter.notifyDataSetChanged();
			break;
			
			case R.id.wptListDelSame:
			{
				String symbol = waypoints.get(selectedIndex).sym;
				// Iterator.remove allows removal during the walk. For example, with symbols A, B,
				// A and the first row selected, both A rows are removed and B is left.
				Iterator<GpxWpt> it = waypoints.iterator();
				while ( it.hasNext() )
				{
					GpxWpt wpt = it.next();
					if ( wpt.sym.equals(symbol) )
						it.remove();
				}
				
				clearChanged();
				adapter.notifyDataSetChanged();
			}
			break;
			
			case R.id.wptListDelAll:
				waypoints.clear();
				clearChanged();
				adapter.notifyDataSetChanged();
			break;
			
			case R.id.wptListSortByName:
				// Sorts by name, case-insensitive.
				Collections.sort(waypoints, new Comparator<GpxWpt>() 
				{
					public int compare(GpxWpt w1, GpxWpt w2)
					{
						return w1.name.compareToIgnoreCase(w2.name);
					}
				});
				// Sorting only reorders the list, so no refresh of the main view is requested.
				adapter.notifyDataSetChanged();
			break;
			
			case R.id.wptListDelAllExceptSelected:
			{
				// The selected waypoint is kept and added back, leaving a list of exactly one.
				GpxWpt wpt = waypoints.get(selectedIndex);
				waypoints.clear();
				waypoints.add(wpt);
				clearChanged();
				adapter.notifyDataSetChanged();
			}
			break;
			
			case R.id.wptListTransliterate:
				// The name, description and comment of every waypoint are rewritten in place.
				for ( GpxWpt wpt : waypoints )
				{
					wpt.cmt = Transliterator.transliterate(wpt.cmt);
					wpt.desc = Transliterator.transliterate(wpt.desc);
					wpt.name = Transliterator.transliterate(wpt.name);
				}
				
				adapter.notifyDataSetChanged();
			break;
			
			case R.id.wptListUp:
				// Example: selectedIndex 3 swaps rows 2 and 3; the first row cannot move up.
				if ( selectedIndex > 0 )
				{
					Collections.swap(waypoints, selectedIndex-1, selectedIndex);
					clearChanged();
					adapter.notifyDataSetChanged();
				}
			break;
			
			case R.id.wptListDown:
				// The last row cannot move down, because selectedIndex+1 must be a valid index.
				if ( selectedIndex+1 < waypoints.size() )
				{
					Collections.swap(waypoints, selectedIndex, selectedIndex+1);
					clearChanged();
					adapter.notifyDataSetChanged();
				}
			break;
		}
		
		// Any action that empties the list also closes the dialog.
		if ( waypoints.size() == 0 )
			dismiss();
		
		// Returning false does not mark the click as consumed.
		return false;
	}
}
