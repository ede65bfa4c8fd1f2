package com.melvato.GarminExchanger;

import android.content.Context;

/**
 * Code 42 maps to drawable symb_00042. getIdentifier returns 0 when no drawable has that name.
 */
class SymbolResources 
{
	public static int getSymbolResId(Context context, int symCode)
	{
		// fall back to symbol 18 when no symbol is set
		if ( symCode == 0 )
			symCode = 18;
		
		String resourceName = String.format("symb_%05d", symCode);
		return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
	}
}
