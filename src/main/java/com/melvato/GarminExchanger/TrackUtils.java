package com.melvato.GarminExchanger;

import android.graphics.Color;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxTrk;

class TrackUtils {
	
	/**
	 * Tries name, name1, name2 and so on up to 99, comparing case-insensitively. If all are taken,
	 * the name is returned unchanged. Every track here needs a non-null name.
	 */
	static String uniqueName(GpxFile file, String name,int start) {
		int n=start;
		while(n<100){
			// n of 0 adds no suffix, e.g. "run_new" then "run_new1".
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
	/**
	 * Indices 9 to 14 repeat the colors of 1 to 6. Index 15 is white, and 0 or any other value is
	 * black.
	 */
	static int colorForIndex(int index){
		int col=Color.BLACK;
		switch(index){
		case 1:col=Color.RED;break;
		case 2:col=Color.GREEN;break;
		case 3:col=Color.YELLOW;break;
		case 4:col=0xff0000ff;break; // blue
		case 5:col=0xffff00ff;break; // magenta
		case 6:col=0xff00ffff;break; // cyan
		case 7:col=Color.LTGRAY;break;
		case 8:col=Color.DKGRAY;break;
		case 9:col=Color.RED;break;
		case 10:col=Color.GREEN;break;
		case 11:col=Color.YELLOW;break;
		case 12:col=0xff0000ff;break; // blue
		case 13:col=0xffff00ff;break; // magenta
		case 14:col=0xff00ffff;break; // cyan
		case 15:col=Color.WHITE;break;
	    }
		return col;
	}
}
