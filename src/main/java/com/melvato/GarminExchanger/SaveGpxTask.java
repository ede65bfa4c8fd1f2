/*
 * Saves the shared GpxFile to a path the user picks, offering only the data types the file
 * actually holds, and remembers the last file name for the next save.
 */
package com.melvato.GarminExchanger;

import android.content.Intent;
import android.os.Environment;

import melvato.geo.gpx.GpxFile;
import melvato.tools.AppLog;
import melvato.tools.ConfirmDialog;
import melvato.tools.FileSaveDialog;

import java.io.File;

class SaveGpxTask extends ProgressTask {
	
	/**
	 * This field is static, so the last saved name carries over to every later SaveGpxTask in the
	 * process.
	 */
	static String defaultFileName = "save.gpx";

	@Override
	protected Void doInBackground(Void... params) {
		return saveFileInBackground(params);
	}
	
	SaveGpxTask(MainActivity parentActivity_, GpxFile file_) {
		super(parentActivity_, file_);
	}

	protected Void saveFileInBackground(Object... params) {
		// Builds a bitmask of the non-empty collections. For example, waypoints and routes with no
		// tracks gives WPT | RTE, which limits the choices in the type dialog.
		int allowedGpxTypes =
			(file.wpts.size() == 0 ? 0 : GpxFile.WPT) |
			(file.trks.size() == 0 ? 0 : GpxFile.TRK )|
			(file.rtes.size() == 0 ? 0 : GpxFile.RTE);
		GpxTypeDialog typeDlg =
			GpxTypeDialog.create("What to save to file?", allowedGpxTypes);
		if (typeDlg.showModal(activity)){

			File rootDir = Environment.getExternalStorageDirectory();
			String initPath = rootDir.getPath();
			FileSaveDialog dlg = FileSaveDialog.newInstance(activity,
					"xsdpath", initPath, 
					defaultFileName, null);

			if (dlg.showModal(activity)){
				try{
					showProgress();
					File gpxFile = new File(dlg.getResultPath());
					file.save(gpxFile, typeDlg.getSelectedTypes());
					defaultFileName = gpxFile.getName();
					// The broadcast is sent only when save did not throw.
					activity.sendBroadcast(new Intent("ACTION_SYNC"));
				}catch(Exception ex){
					AppLog.logException(ex);
					ConfirmDialog.showError(activity, "Error", ex.getMessage());
				}
				// Follows the try/catch, so the progress display closes after both success and
				// failure.
				hideProgress();
			}
		}
		return null;
	}
}
