/*
 * Receives fix records and satellite lists as they are delivered.
 */
package melvato.garmin;

import java.util.ArrayList;

public interface GarminCallback {
	void onRecord(GarminFix data);
	void onSatellites(ArrayList<GarminSatteliteData> sats);
}
