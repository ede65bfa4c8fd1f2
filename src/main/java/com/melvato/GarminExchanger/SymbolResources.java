package com.melvato.GarminExchanger;

import android.content.Context;

import melvato.garmin.SymbolTable;

/**
 * Code 42 maps to drawable symb_00042. getIdentifier returns 0 when no drawable has that name.
 */
class SymbolResources 
{
	public static int getSymbolResId(Context context, int symCode)
	{
		// fall back to the default symbol when no symbol is set
		if ( symCode == 0 )
			symCode = SymbolTable.DEFAULT_SYMBOL_CODE;
		
		String resourceName = String.format("symb_%05d", symCode);
		return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
	}
}
