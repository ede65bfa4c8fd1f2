/*
 * A dialog that browses directories and reports a picked path. onCreateView wires the views,
 * resolves the start directory and lists it. Each tap on a directory or .. reloads the listing,
 * while a tap on a file, or OK on the current directory, passes the path to the listener, marks a
 * positive result and closes. When prefKey is set, each directory shown is saved under that key
 * and restored on the next open.
 */
package melvato.tools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import melvato.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileChooserDialog extends ModalDialog implements View.OnClickListener, AdapterView.OnItemClickListener{	
	
	private String prefKey;
	private String title;	
	private String selectedPath;	
	private String currentPath;
	private boolean okVisible;
	private FileEntryAdapter adapter;
	private TextView currentDirView;
	private ListView listView;
	private FileSelectListener listener;


	
	
	/**
	 * The same list instance is handed to the adapter, so it must be changed in place and followed
	 * by notifyDataSetChanged.
	 */
	private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
	private SharedPreferences prefs;
	
	
	
	public static FileChooserDialog newInstance(String title,String prefKey,String defaultPath,boolean okButton,FileSelectListener listener){
		FileChooserDialog d = new FileChooserDialog();
		d.title = title;
		d.currentPath = defaultPath;
		d.okVisible = okButton;
		d.listener = listener;
		d.prefKey = prefKey;
		return d;
	}	
	
	/**
	 * Needs the views and prefs set up in onCreateView. A missing directory falls back to external
	 * storage, and an unreadable one lists as empty.
	 */
	private void reloadEntries() {
			entries.clear();
			File dir = new File(currentPath);
			if(!dir.exists()){
				dir = new File(Environment.getExternalStorageDirectory().getPath());
				currentPath = dir.getAbsolutePath();
			}
			File[] files = dir.listFiles();
			if(files!=null) for(File file: files){
				entries.add(new FileEntry(file.getName(), file.isDirectory()));
			}
			// directories first, then by name
			Collections.sort(entries, 
					new Comparator<FileEntry>() {
						// Example: file b.gpx and directories Maps and a sort to a, Maps, b.gpx,
						// with case ignored.
						public int compare(FileEntry e1, FileEntry e2) {
							if (e1.directory != e2.directory){
								return e1.directory?-1:1;
							}
							return e1.name.compareToIgnoreCase(e2.name);
						}
					}
	        );
			// Added after sorting so it stays first, and not offered at the root.
			if(!dir.getAbsolutePath().equals("/")) entries.add(0,new FileEntry("..",true));
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
			currentDirView.setText(dir.getAbsolutePath());
			if(prefKey!=null){
				prefs.edit().putString(prefKey, dir.getAbsolutePath()).commit();
			}			
	}

	@Override
	public void onClick(View view) {
		// OK selects the directory being shown.
		if (view.getId()==R.id.btFileDialogCancel){
			dismiss();
		}else if (view.getId()==R.id.btFileDialogOk){			
			selectPath(currentPath);
			dismiss();	
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.file_list_dialog, container,false);
		if(title!=null)getDialog().setTitle(title);
		v.findViewById(R.id.btFileDialogCancel).setOnClickListener(this);
		View bt_ok = v.findViewById(R.id.btFileDialogOk);
		bt_ok.setOnClickListener(this);
		bt_ok.setVisibility(okVisible?View.VISIBLE:View.GONE);
		currentDirView = (TextView)v.findViewById(R.id.currentDir);
		listView = ((ListView)v.findViewById(R.id.fileList));		
		adapter =  new FileEntryAdapter(getActivity(), entries);
		AppLog.debug(""+entries);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		

		// Start directory: the saved preference wins, then defaultPath, then external storage.
		if(currentPath==null){
			currentPath = Environment.getExternalStorageDirectory().getPath();			
		}
		if(prefKey!=null) currentPath = prefs.getString(prefKey, currentPath);		
		reloadEntries();
		return v;
	}


	/**
	 * The listener runs before the result is set and the dialog dismissed.
	 */
	void selectPath(String p){
		selectedPath = p;
		if(listener!=null)listener.onFileSelected(selectedPath);
		setResult(true);
		dismiss();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileEntry ent = (FileEntry)parent.getItemAtPosition(position);
		if(ent.directory){
			if(ent.name.equals("..")){
				currentPath = new File(currentPath).getParentFile().getAbsolutePath();				
			}else currentPath = new File(currentPath,ent.name).getAbsolutePath();
			reloadEntries();
		}else{
			selectPath(new File(currentPath,ent.name).getAbsolutePath());
		}
	}
	
	public String getSelectedPath(){
		return selectedPath;
	}
	public interface FileSelectListener{
		void onFileSelected(String path);
	}
}
