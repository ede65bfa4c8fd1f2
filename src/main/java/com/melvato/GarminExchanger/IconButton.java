/*
 * An image button that stores a symbol code and shows that symbol's drawable resource.
 */
package com.melvato.GarminExchanger;

import android.content.Context;
import android.widget.ImageButton;

class IconButton extends ImageButton {

	int symbolCode;
	
	public IconButton(Context context, int symbolCode_) {
		super(context);
		symbolCode = symbolCode_;
		setImageResource(SymbolResources.getSymbolResId(getContext(), symbolCode));			
	}


}
