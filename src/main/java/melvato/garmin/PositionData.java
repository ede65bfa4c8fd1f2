/*
 * Mutable bundle of a location, fix type, satellite data, and a status code with an optional
 * message.
 */
package melvato.garmin;

import android.location.Location;

import java.util.ArrayList;

public class PositionData {
	public Location location;
	public int fixType;
	public int satelliteCount;
	public ArrayList<GarminSatteliteData> satellites;	
	public int status = 0;
	public String message = null;
}
