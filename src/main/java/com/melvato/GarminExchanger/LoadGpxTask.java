/*
 * Loads a GPX file into the shared GpxFile through a chain of blocking modal dialogs. It
 * optionally clears the existing data, asks which types to load, asks for a file, then parses the
 * file and copies the result in.
 */
package com.melvato.GarminExchanger;

import android.content.Intent;

import melvato.geo.gpx.GpxFile;
import melvato.tools.ConfirmDialog;
import melvato.tools.FileChooserDialog;

import java.io.File;

class LoadGpxTask extends ProgressTask {

	@Override
	protected Void doInBackground(Void... params) {
		return loadFileInBackground(params);
	}
	
	LoadGpxTask(MainActivity parentActivity_, GpxFile file_) {
		super(parentActivity_, file_);
	}

	protected Void loadFileInBackground(Object... params) {
		String errorMessage = null;
		// The user is asked only when data is already loaded. Declining keeps the data and the
		// load still goes ahead.
		if (!file.isEmpty()){
			if (ConfirmDialog.confirm(activity, null,
				"Delete all loaded data?")){
				file.clear();
				activity.sendBroadcast(new Intent("ACTION_SYNC"));
			}
		}
		GpxTypeDialog typeDlg = GpxTypeDialog.create("What to load from file?", GpxFile.ALL);
		if (typeDlg.showModal(activity)){
			if (typeDlg.getSelectedTypes() != 0){
				//choose file 
				FileChooserDialog dlg = 
						FileChooserDialog.newInstance("Select files", "xsdpath", null, false, null);
				if (dlg.showModal(activity)){
					try{
						showProgress();
						GpxFile newFile = GpxFile.load(new File(dlg.getSelectedPath()), typeDlg.getSelectedTypes());
						hideProgress();
						// A null result means the file was not recognised, and the loaded data
						// stays as it was.
						if (newFile == null) {
							errorMessage = "Wrong file format";
						}else{
							file.copy(newFile);
						}
					}catch(Exception ex){
						errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
					}
					// hideProgress is called again here so the progress display also closes when
					// the load throws before the earlier call.
					hideProgress();
					if (errorMessage != null){
						ConfirmDialog.showError(activity, "Error", errorMessage);
					}
				}
			}
		}
		return null;
	}
}
