/*
 * Builds a scrolling grid of symbol buttons from SymbolTable.symbols, where String entries are
 * section headings and SymbolEntry entries are symbols. Only symbols with a non-negative code and
 * an existing drawable get a button. setEditor must be called before any click, because onClick
 * passes the chosen code to that editor and then dismisses.
 */
package com.melvato.GarminExchanger;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import melvato.garmin.SymbolEntry;
import melvato.garmin.SymbolTable;

/**
 * Grid of symbol buttons, six per row, grouped under heading rows. A click passes the button's
 * symbol code to the editor.
 */
public class SymbolPickerDialog extends DialogFragment implements View.OnClickListener 
{
	FormatChangeListener editor;

	void setEditor(FormatChangeListener editor)
	{
		this.editor = editor;
	}

	@Override
	public void onClick(View v) 
	{
		// Every click listener here is registered on an IconButton, so the cast matches each
		// click.
		IconButton button = (IconButton)v;

		if ( button != null )
			editor.setSymbolCode(button.symbolCode);

		dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		TableLayout table = new TableLayout(getActivity());
		table.setStretchAllColumns(false);
		table.setShrinkAllColumns(false);
		int col = 0;
		TableRow row = null;

		TableRow.LayoutParams wrapWrapTableRowParams = new TableRow.LayoutParams();
		// Heading text spans all six columns of the grid.
		wrapWrapTableRowParams.span = 6;

		for ( Object obj : SymbolTable.symbols )
		{
			if ( obj instanceof String )
			{				
				row = new TableRow(getActivity());
				TextView textView = new TextView(getActivity());
				textView.setText((String)obj);
				textView.setLayoutParams(wrapWrapTableRowParams);
				row.addView(textView);
				table.addView(row);
					
				// Resetting row and col makes the next symbol start a new row under the heading.
				row = null;
				col = 0;			
			}

			if ( obj instanceof SymbolEntry == false )
				continue;

			SymbolEntry entry = (SymbolEntry)obj;

			if ( row == null )
			{
				row = new TableRow(getActivity());
				table.addView(row);
			}

			// Skipped entries do not advance col, so they leave no gap in the row.
			if ( entry.code < 0 || SymbolResources.getSymbolResId(getActivity(), entry.code) == 0 ) 
				continue;

			ImageButton button = new IconButton(getActivity(), entry.code);
			button.setOnClickListener(this);
			
			row.addView(button);

			col++;
			// After the sixth button, row is dropped so that the next symbol opens a new row; the
			// seventh symbol after a heading lands in column 0 of the second row.
			if ( col >= 6 )
			{
				row = null;
				col = 0;
			}			
		}

		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(table);

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(scrollView);
		dialog.setCancelable(true);
		dialog.show();

		return dialog;
	}
}
