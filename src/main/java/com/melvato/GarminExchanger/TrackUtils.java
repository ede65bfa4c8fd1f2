/*
 * Track helpers: picking a track name not yet used in a file, and mapping a GpxTrk colour index to
 * an Android colour.
 */
package com.melvato.GarminExchanger;

import android.graphics.Color;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxTrk;

class TrackUtils {
	
	/**
	 * Tries name, then name with numbers from start up to 99, comparing case-insensitively against
	 * every track name; with start 0 and Run and run1 taken, Run2 is returned. If every candidate
	 * is taken, the input name comes back unchanged.
	 */
	static String uniqueName(GpxFile file, String name,int start) {
		int n=start;
		while(n<100){
			String newName=name+(n==0?"":n);
			boolean notUnique=false;
		    for(GpxTrk trk:file.trks){
				if(trk.name.equalsIgnoreCase(newName)){
					notUnique=true;
					break;
				}
		    }
		    if(notUnique) n++;
		    else {
		    	name=newName;
		    	break;
		    }
		}
    	return name;
	}
	static int colorForIndex(int index){
		int col=Color.BLACK;
		// Dark and bright variants map to the same colour; any other index gives black.
		switch(index){
		case GpxTrk.clr_dark_red:col=Color.RED;break;
		case GpxTrk.clr_dark_green:col=Color.GREEN;break;
		case GpxTrk.clr_dark_yellow:col=Color.YELLOW;break;
		case GpxTrk.clr_dark_blue:col=Color.BLUE;break;
		case GpxTrk.clr_dark_magenta:col=Color.MAGENTA;break;
		case GpxTrk.clr_dark_cyan:col=Color.CYAN;break;
		case GpxTrk.clr_light_gray:col=Color.LTGRAY;break;
		case GpxTrk.clr_dark_gray:col=Color.DKGRAY;break;
		case GpxTrk.clr_red:col=Color.RED;break;
		case GpxTrk.clr_green:col=Color.GREEN;break;
		case GpxTrk.clr_yellow:col=Color.YELLOW;break;
		case GpxTrk.clr_blue:col=Color.BLUE;break;
		case GpxTrk.clr_magenta:col=Color.MAGENTA;break;
		case GpxTrk.clr_cyan:col=Color.CYAN;break;
		case GpxTrk.clr_white:col=Color.WHITE;break;
	    }
		return col;
	}
}
