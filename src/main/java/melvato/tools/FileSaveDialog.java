/*
 * A save-as dialog where the user types a file name and picks a folder through a nested
 * FileChooserDialog. The chooser reports back to onFileSelected, which fills the fields and, with
 * prefKey set, saves the folder; that same key supplies the starting folder when the dialog opens.
 * OK joins folder and name, asks for confirmation when the file exists, then hands the path to the
 * callback and closes with a positive result.
 */
package melvato.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import melvato.app.R;

import java.io.File;

public class FileSaveDialog extends ModalDialog implements View.OnClickListener,FileChooserDialog.FileSelectListener {
	private String defaultFolder;
	private String prefKey;
	private String defaultName;
	private String resultPath;
	private EditText fileNameField;
	private EditText folderField;
	private FileChooserDialog.FileSelectListener callback;
	
	public static FileSaveDialog newInstance(
			Context context,
			String prefKey,
			String defaultFolder,
			String defaultFile,
			FileChooserDialog.FileSelectListener callback			
	){
		FileSaveDialog d = new FileSaveDialog();
		d.prefKey = prefKey;
		d.defaultName = defaultFile;
		d.defaultFolder = defaultFolder;
		d.callback = callback;
		return d;		
	}
	void openFolderPicker(){
		// No preference key is passed here, so this dialog saves the folder itself; the OK button
		// lets a directory be chosen.
		FileChooserDialog dlg = FileChooserDialog.newInstance("Select files",null,folderField.getText().toString(),true, this);
		dlg.show(getFragmentManager(),"a");		
	}
	public String getResultPath(){
		return resultPath;
	}
	/**
	 * Joins the two fields, so folder /tracks and name run.gpx give /tracks/run.gpx.
	 */
	private String buildFilePath(){
		return new File(folderField.getText().toString(), fileNameField.getText().toString()).getAbsolutePath();		
	}
	/**
	 * Reached only after the existence check; the callback sees the path before the dialog closes.
	 */
	void finishSave(){
		resultPath = buildFilePath();
		AppLog.debug("DlgResult:"+resultPath+" "+callback);
		if(callback!=null)callback.onFileSelected(resultPath);
		setResult(true);
		dismiss();		
	}
	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.edSaveDlgFolder) openFolderPicker();
		if (view.getId()==R.id.btSaveDlgCancel) dismiss();
		if (view.getId()==R.id.btSaveDlgOk){
			File f = new File(buildFilePath());
			// When the file exists, only a yes answer saves; no leaves the dialog open for another
			// name.
			if(f.exists()){
				ConfirmDialog.confirm(getActivity(), "Warning", "File:\""+buildFilePath()+"\" exist.\nContinue?", new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm(boolean answ) {
						if(answ){
							finishSave();
						}
					}
				});
			}else finishSave();				
		}
	}
	@Override
	public void onFileSelected(String path) {
		AppLog.debug("Sel:"+path);
		File selectedFile = new File(path);
		String folder;
		if(selectedFile.isDirectory()){
			folder = selectedFile.getPath();
		}else {
			fileNameField.setText(selectedFile.getName());
			folder = selectedFile.getParent();
		}
		folderField.setText(folder);
		if(prefKey!=null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			AppLog.error("prefName:"+prefKey);
			prefs.edit().putString(prefKey, folder).commit();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.file_save_dialog, container,false);
        getDialog().setTitle("Save as");
        
        v.findViewById(R.id.btSaveDlgCancel).setOnClickListener(this);
        v.findViewById(R.id.btSaveDlgOk).setOnClickListener(this);
        fileNameField = ((EditText)v.findViewById(R.id.edSaveDlgFile));
        folderField = ((EditText)v.findViewById(R.id.edSaveDlgFolder));
        // the folder field opens a picker instead of taking typed input
        folderField.setInputType(0);
        folderField.setOnClickListener(this);
        // The saved folder overrides defaultFolder.
        if(prefKey!=null){
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		
        	defaultFolder = prefs.getString(prefKey, defaultFolder);
        }
		fileNameField.setText(defaultName);
		folderField.setText(defaultFolder);
        return v;
	}
}
