package com.melvato.GarminExchanger;

import android.content.Context;
import android.widget.ImageButton;

class IconButton extends ImageButton {

	int iconResId;
	
	public IconButton(Context context, int iconResId_) {
		super(context);
		iconResId = iconResId_;
		setImageResource(SymbolResources.getSymbolResId(getContext(), iconResId));			
	}


}
