/*
 * Lists the tracks of one GPX file in a dialog and routes per-track actions to child dialogs. The
 * list, the context menu and each child dialog share the GpxFile, the TrackAdapter and the
 * selected index. A tap or long press stores the row position in selected, and the chosen action
 * then reads it. Child dialogs change the file's track list and call notifyDataSetChanged on the
 * shared adapter, which discards cached track statistics and redraws the rows. When this dialog is
 * destroyed, the host MainActivity is asked to refresh its UI.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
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
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkInfo;

import java.util.Locale;

public class TrackListDialog extends DialogFragment implements MenuItem.OnMenuItemClickListener {

	GpxFile trackFile;
	TrackAdapter adapter;
	/**
	 * Row position of the last tapped or long-pressed track, or -1 if the context menu arrived
	 * without adapter info; the menu actions and the child dialogs read it.
	 */
	int selected;
	void setFile(GpxFile trackFile){
		this.trackFile=trackFile;
	}
	public static TrackListDialog newInstance(GpxFile trackFile){
		TrackListDialog dialog=new TrackListDialog();
		dialog.setFile(trackFile);
		return dialog; 
	}
    @Override
    public void onDestroy() {
            super.onDestroy();
            ((MainActivity)getActivity()).refreshUi();
    }
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
	ViewGroup rl=(ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.trk_list_dlg, null);

	 adapter = new TrackAdapter(getActivity());
     ListView lv=(ListView) rl.findViewById(R.id.trkList);
	 lv.setAdapter(adapter);
	 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        selected=position;
	        //show track info dialog
	        TrackInfoDialog dlg=new TrackInfoDialog();
	        dlg.setSelection(TrackListDialog.this);
	        dlg.show(getActivity().getFragmentManager(), "aa");
	      }
	 });
	 Button closeBt=(Button) rl.findViewById(R.id.btTrkListClose);
	 closeBt.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrackListDialog.this.dismiss();			
		}
	 });
	 	 
	 // Long-pressing a row opens the menu built in onCreateContextMenu.
	 this.registerForContextMenu(lv);
	 builder.setView(rl);
	 builder.setTitle("Track list");
	 return builder.create();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if(info!=null) selected=info.position;
        else selected=-1;
        getActivity().getMenuInflater().inflate(R.menu.trk_list_menu, menu);
        // Each item is routed to onMenuItemClick on this fragment rather than to the activity's
        // menu handlers.
        for(int i=0; i<menu.size(); i++) menu.getItem(i).setOnMenuItemClickListener(this);
    }
   
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.trkListReduce:
                    {
                        TrackOptimizeDialog dlg=new TrackOptimizeDialog();
                        dlg.setTrack(trackFile, selected, adapter);
            			dlg.show(getActivity().getFragmentManager(), "aa"); 
                    }
                    break;
            case R.id.trkListEdit: 
    			{
    				TrackEditDialog dlg=new TrackEditDialog();
    				dlg.setTrack(trackFile, selected, adapter);
    				dlg.show(getActivity().getFragmentManager(), "aa"); 
    			}
    			break;
            case R.id.trkListDelete:
                // Deletion takes effect at once, with no confirmation; the adapter refresh resizes
                // its cache to the shorter list.
                trackFile.trks.remove(selected);
                adapter.notifyDataSetChanged();
                break;
            case R.id.trkListSplit:
                TrackSplitDialog dlg=new TrackSplitDialog();
                dlg.setSource(trackFile, selected, adapter);
                dlg.show(getActivity().getFragmentManager(), "aa");
                break;
        }            
        // Checked after every action, but only deletion shrinks the list before this line runs,
        // since the other actions just open dialogs; an empty file closes the list.
        if(trackFile.trks.size()==0) dismiss();
        return false;
    }
     
    class TrackAdapter extends BaseAdapter {
            Context ctx;
            LayoutInflater lInflater;
            /**
             * Per-row statistics cache, indexed by track position; getView fills entries only when
             * a row is first drawn.
             */
            GpxTrkInfo infos[];
            
            TrackAdapter(Context context) {
                ctx = context;
                lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Allocates infos before the first getView call.
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return trackFile.trks.size();
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }
            
            @Override
            public void notifyDataSetChanged() {
            		super.notifyDataSetChanged();
            		// A fresh array sized to the current track count, so after a delete, add or
            		// rename every row's statistics are recomputed on demand and indexes stay
            		// within the new list.
            		infos=new GpxTrkInfo[trackFile.trks.size()];
            }
            

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // используем созданные, но не используемые view
                View view = convertView;
                if (view == null) {
                    view = lInflater.inflate(R.layout.tracks_row, parent, false);
                }
                // заполняем View в пункте списка данными трека
                
                GpxTrk trk = trackFile.trks.get(position);
                    if(infos[position]==null){
                            infos[position]=GpxTrkInfo.getInfo(trk);
                    }                        
                String name,descr;
                // The row title falls back from the track name to its description, then to a fixed
                // text.
                if(trk.name!=null) name=trk.name;
                else if(trk.desc!=null) name=trk.desc;
                else name="no name";
                
                // Example: 2 segments, 150 points and a length of 12345 give Segs:2 Num:150
                // Length:12.345 km; Locale.US keeps the dot as the decimal separator.
                descr=String.format(Locale.US,"Segs:%d Num:%d Length:%.3f km", trk.segs.size(), infos[position].pointNum,infos[position].length/1000.0);
                ((TextView) view.findViewById(R.id.txtTrkRowName)).setText(name);
                ((TextView) view.findViewById(R.id.txtTrkRowDescr)).setText(descr);
                
                return view;
            }
     }    
}
