/*
 * Shows a bitmap in a dialog with a close button and a save button. Saving opens a FileSaveDialog
 * preset to the public Pictures directory with a timestamped default name, and writes the bitmap
 * there as PNG once a path is chosen. The bitmap is set only in newInstance and is read both when
 * the view is built and later inside the save callback.
 */
package com.melvato.GarminExchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import melvato.tools.AppLog;
import melvato.tools.ConfirmDialog;
import melvato.tools.FileChooserDialog;
import melvato.tools.FileSaveDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotDialog extends DialogFragment {

	/**
	 * Kept only in this field and not in the fragment arguments.
	 */
	Bitmap bitmap;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ViewGroup screenShotLayout = (ViewGroup)getActivity().
				getLayoutInflater().inflate(R.layout.screenshot_dlg, null);
		
		View bt = screenShotLayout.findViewById(R.id.btOkScreenShotDlgOk);
		bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		bt = screenShotLayout.findViewById(R.id.btSaveScreenshotDlg);
		bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				File rootDir = Environment.getExternalStoragePublicDirectory(
				        Environment.DIRECTORY_PICTURES);
				// The timestamp goes down to the second, so default names differ for saves made in
				// different seconds.
				String imageFileName = "garmin_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
				FileSaveDialog dlg = FileSaveDialog.newInstance(
					getActivity(), "IMAGE_PATH", 
					rootDir.getAbsolutePath(), imageFileName,
					new FileChooserDialog.FileSelectListener(){

						@Override
						public void onFileSelected(String path) {
							try{
								AppLog.debug("Save:" + path);
								// The stream is closed in finally, so a failing compress does not
								// leave the file open. IOExceptions from opening, writing or
								// closing are logged and shown as a message.
								OutputStream fOut = new FileOutputStream(path);
								try {
									// PNG is lossless, so the quality value 80 does not affect the
									// output.
									bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
								} finally {
									fOut.close();
								}
							}catch(IOException ex){
								AppLog.logException(ex);
								ConfirmDialog.showMessage(getActivity(), "Error", ex.getMessage(), null);
							}
						}
				});
				dlg.show(getFragmentManager(), "dlg");
			}
		});
		
		
		((ImageView)screenShotLayout.findViewById(R.id.imgScreenShotDlg)).setImageBitmap(bitmap);
		
		builder.setView(screenShotLayout);
		builder.setTitle("Screenshot");
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	static public ScreenshotDialog newInstance(Bitmap bitmap_){
		ScreenshotDialog dialog = new ScreenshotDialog();
		dialog.bitmap = bitmap_;
		return dialog;
	}

}
