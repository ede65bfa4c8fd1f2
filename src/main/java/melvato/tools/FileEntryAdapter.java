/*
 * Adapts the chooser's entry list to rows showing a name and a folder or file icon, recycling row
 * views.
 */
package melvato.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import melvato.app.R;

import java.util.ArrayList;

class FileEntryAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * Shares the caller's list, so changes show after notifyDataSetChanged.
	 */
	ArrayList<FileEntry> items;
	FileEntryAdapter(Context c,ArrayList<FileEntry> l){
		context = c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = l;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are positions, so they change whenever the list is reloaded.
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup group) {
		// A recycled row is reused, and only its text and icon are reset.
		if (v==null) {
			v = inflater.inflate(R.layout.file_list_row, group, false);
		}
		FileEntry ent = items.get(pos);
		((TextView)v.findViewById(R.id.fdrowtext)).setText(ent.name);
		((ImageView)v.findViewById(R.id.fdrowimage)).setImageResource(ent.directory?R.drawable.ic_folder:R.drawable.ic_file);
		return v;
	}

}
